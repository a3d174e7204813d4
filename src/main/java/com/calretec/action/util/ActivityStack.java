/*
 * Holds one lazily created, process-wide stack of Activity objects; addActivity pushes onto the
 * top, and removeActivity drops the first equal entry wherever it sits in the stack.
 */
package com.calretec.action.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

    private Stack<Activity> activities = new Stack<>();
    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.push(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
