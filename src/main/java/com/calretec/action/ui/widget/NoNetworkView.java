/*
 * A LinearLayout that fills itself with the no_network layout at construction, attached directly
 * as its children.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.calretec.action.R;

public class NoNetworkView extends LinearLayout {

    public NoNetworkView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.no_network, this);
    }

}
