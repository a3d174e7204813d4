/*
 * Keeps the inflated row and its looked-up child views together so a recycled row can be filled
 * again without searching the layout. The holder is stored as the tag of the row's root view, and
 * that is how get finds it again from a convertView. findView caches each lookup by id, and the
 * chainable setters use it to change single children.
 */
package com.calretec.action.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.util.ValueUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked cast")
public class CommonViewHolder {

    private Context context;
    private SparseArray<View> views;
    private View convertView;
    private int position;
    private int layoutId;
    private Map<Integer, Object> tags = new HashMap<>();

    private CommonViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        // A null context falls back to the application context, so the row can still be inflated.
        if (context == null) {
            context = App.getAppContext();
        }
        this.context = context;
        this.layoutId = layoutId;
        this.position = position;
        this.views = new SparseArray<>();
        convertView = View.inflate(context, layoutId, null);
        // get relies on this tag: every view it receives back must carry the holder set here.
        convertView.setTag(this);
    }

    public static CommonViewHolder get(Context context, ViewGroup parent, int layoutId, int position, View convertView) {
        if (convertView == null) {
            return new CommonViewHolder(context, parent, layoutId, position);
        } else {
            // The recycled view must have been made by this class, or this cast throws
            // ClassCastException.
            CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
            holder.position = position;
            return holder;
        }
    }

    public View getView() {
        return convertView;
    }

    public <T extends View> T findView(int viewId) {
        // A miss or a cached null calls findViewById again, so ids that are not in the layout are
        // looked up on every call.
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is not checked, so a wrong type shows up as a ClassCastException at the
        // caller's assignment.
        return (T) view;
    }

    public CommonViewHolder setTextColor2(int viewId, int textColorRes) {
        TextView view = findView(viewId);
        // The argument goes through ValueUtil.getColor before it is applied, so callers pass a
        // color resource id, not a color value.
        view.setTextColor(ValueUtil.getColor(textColorRes));
        return this;
    }

    public CommonViewHolder setOnClickListener2(int viewId, View.OnClickListener listener) {
        View view = findView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    public CommonViewHolder setText2(int viewId, String text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    public CommonViewHolder setVisibility2(int viewId, int visibility) {
        findView(viewId).setVisibility(visibility);
        return this;
    }
}
