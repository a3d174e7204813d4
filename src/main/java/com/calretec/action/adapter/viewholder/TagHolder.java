/*
 * Binds a section header's title and wires its "more" text. A click compares the trimmed title
 * with three fixed labels and passes the matching HomeActivity tab to its tabClickListener, so the
 * header behaves like tapping that tab.
 */
package com.calretec.action.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.entity.HomeItem;

public class TagHolder {
    public TextView titleText;
    public TextView moreText;
    public TagHolder(View parent, final HomeActivity activity) {
        // With a null parent, no views are looked up and both fields stay null.
        if(parent!=null) {
            titleText = (TextView) parent.findViewById(R.id.tv_tag_txt);
            moreText = (TextView) parent.findViewById(R.id.tv_tag_more);
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        // The title is read at click time, so it reflects whatever bind set last;
                        // a title matching none of the labels does nothing.
                        if ("智能控制".equals(titleText.getText().toString().trim())) {
                            activity.tabClickListener.onClick(activity.robotTab);
                        } else if ("食谱推荐".equals(titleText.getText().toString().trim())) {
                            activity.tabClickListener.onClick(activity.foodTab);
                        } else if ("商城".equals(titleText.getText().toString().trim())) {
                            activity.tabClickListener.onClick(activity.shopTab);
                        }
                    }
                }
            });

        }
    }

    public void bind(HomeItem homeItem) {
        titleText.setText(homeItem.getTitle());
    }
}
