/*
 * Renders one tab as a FrameLayout with a centered title TextView and a small badge TextView laid
 * over it. setTitle and setBadge apply text and layout once. setTitle, setBadge and setChecked
 * each end in refresh(), which repaints the title color and the badge background from the current
 * checked flag, so the three can be called in any order.
 */
package com.calretec.action.ui.widget.Tabhost;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 竖直标签栏中的一个标签：居中的标题和可选的数字角标，选中与否决定两者的颜色。
 */
public class TabView extends FrameLayout {

    private final TextView titleView;
    private final TextView badgeView;
    /**
     * One drawable is kept and recolored in refresh() rather than replaced, so a change of
     * selection only changes its color.
     */
    private final GradientDrawable badgeBackground = new GradientDrawable();
    private ITabView.TabTitle title;
    private ITabView.TabBadge badge;
    private boolean checked;

    public TabView(Context context) {
        super(context);
        int padding = dp(12);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        badgeView = new TextView(context);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setTextColor(0xffffffff);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth(dp(16));
        badgeView.setPadding(dp(4), 0, dp(4), 0);
        // A badge 16dp high with an 8dp corner radius is fully rounded. A single digit, kept at
        // least 16dp wide, gives a circle, and longer numbers give a pill.
        badgeBackground.setCornerRadius(dp(8));
        badgeView.setBackground(badgeBackground);
        badgeView.setVisibility(GONE);
        addView(badgeView);
    }

    private int dp(float value) {
        // Converts dp to px, rounded to the nearest pixel: at density 1.5, dp(12) is 12 * 1.5 +
        // 0.5 = 18.5, which truncates to 18.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    void setTitle(ITabView.TabTitle title) {
        this.title = title;
        if (title != null) {
            titleView.setText(title.content);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title.textSize);
        }
        refresh();
    }

    void setBadge(ITabView.TabBadge badge) {
        this.badge = badge;
        if (badge != null && badge.badgeNumber > 0) {
            // Counts over 99 are capped, so 150 shows as "99+" while 99 shows as "99".
            badgeView.setText(badge.badgeNumber > 99 ? "99+" : String.valueOf(badge.badgeNumber));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), badge.gravity);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            badgeView.setLayoutParams(params);
            badgeView.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
        }
        refresh();
    }

    public boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    private void refresh() {
        if (title != null) {
            titleView.setTextColor(checked ? title.selectedColor : title.normalColor);
        }
        if (badge != null) {
            badgeBackground.setColor(checked ? badge.selectedBackgroundColor : badge.normalBackgroundColor);
        }
    }
}
