/*
 * A title bar that inflates widget_top_bar_web into itself. Through it, callers set the title, the
 * left controls, and a right container holding either text or up to two icons. Taps on the five
 * controls reach onClick, which forwards them to the registered TopBarClickListener or, for the
 * left controls, finishes the hosting Activity. Setters toggle visibility, swap images, and adjust
 * widths, margins and padding given in dp through DisplayTool. Views are found once at
 * construction and skipped in the layout editor, where every setter would hit null fields.
 */
package com.calretec.action.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.ValueUtil;

/**
 * android中自定义topber类
 *
 **/
public class TopBarWeb extends RelativeLayout implements View.OnClickListener {
    private Context context;
    /**
     * Null until setTopBarClickListener is called. While null, right-side taps do nothing and the
     * left icon finishes the Activity.
     */
    TopBarClickListener clickListener;

    private RelativeLayout barLayout;
    private TextView titleView;
    private ImageView leftIcon;
    public TextView leftText;
    public RelativeLayout rightContainer;
    public TextView rightText;
    public ImageView rightOneIcon, rightTwoIcon;

    private View grayLine;

    public TopBarWeb(Context context) {
        this(context, null);
    }

    public TopBarWeb(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBarWeb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // In the layout editor nothing is inflated or bound, so all view fields stay null there.
        if (!isInEditMode()) {
            initViews();
            bindClickListeners();
        }
    }

    /**
     * Generic lookup so each field assignment needs no cast. A view of the wrong type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T findView(int id) {
        @SuppressWarnings("unchecked")
        T t = (T) findViewById(id);
        return t;
    }

    private void initViews() {
        // Inflates with this view as root, so the layout's views become its children and the
        // lookups below find them.
        View.inflate(context, R.layout.widget_top_bar_web, this);
        barLayout = findView(R.id.rl_bop_bar);
        rightContainer = findView(R.id.rl_top_bar_right);
        titleView = findView(R.id.tv_top_title);
        leftIcon = findView(R.id.iv_top_bar_left);
        leftText = findView(R.id.tv_top_bar_left);
        rightText = findView(R.id.tv_top_bar_right);
        rightOneIcon = findView(R.id.iv_top_bar_right_one);
        rightTwoIcon = findView(R.id.iv_top_bar_right_two);

        grayLine = findView(R.id.gray_line);
    }

    private void bindClickListeners() {
        leftIcon.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightOneIcon.setOnClickListener(this);
        rightTwoIcon.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    /**
     * Restores a white bar, black title and side texts, and the gray divider, undoing
     * setTopBarBackgroundColor and setTopBarTextColor.
     */
    public void resetColors() {
        barLayout.setBackgroundColor(Color.WHITE);
        titleView.setTextColor(Color.BLACK);
        leftText.setTextColor(Color.BLACK);
        rightText.setTextColor(Color.BLACK);
        grayLine.setBackgroundColor(getResources().getColor(R.color.gray));
    }

    /**
     * Returns the first right icon to 48 dp wide, a 16 dp right margin, no padding and FIT_CENTER,
     * and clears the right container's right margin.
     */
    public void resetDefaults() {
        setTopBarRightTwoIconMarginRight(0);
        setTopBarRightOneWidth(48);
        setTopBarRightOneIconMarginRight(16);
        setTopBarRightOneIconPadding(0);
        setTopBarRightOneScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // With a listener set, the left icon defers to it. Otherwise it finishes the context,
            // which must then be an Activity or the cast throws.
            case R.id.iv_top_bar_left:
                if (clickListener != null) {
                    clickListener.onLeftClicked();
                } else {
                    ((Activity) context).finish();
                }
                break;
            case R.id.tv_top_bar_right:
                if (clickListener != null) {
                    clickListener.onRightClicked();
                }
                break;
            // The left text finishes the Activity even when a listener is registered.
            case R.id.tv_top_bar_left:
                ((Activity) context).finish();
                break;
            case R.id.iv_top_bar_right_one:
                if (clickListener != null) {
                    clickListener.onRightOneClicked();
                }
                break;
            case R.id.iv_top_bar_right_two:
                if (clickListener != null) {
                    clickListener.onRightTwoClicked(view);
                }
                break;
        }
    }

    /**
     * The value goes to TextView.setTextSize, which reads it as scaled sp. setTitleSizeReset uses
     * 20.
     */
    public void setTitleSize(int dpi) {
        titleView.setTextSize(dpi);
    }

    public void setTitleSizeReset() {
        titleView.setTextSize(20);
    }

    /**
     * The divider takes the bar color so it no longer shows as a separate line. resetColors brings
     * back the gray.
     */
    public void setTopBarBackgroundColor(int color) {
        barLayout.setBackgroundColor(color);
        grayLine.setBackgroundColor(color);
    }

    public void setTopBarClickListener(TopBarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTopBarLeftGone() {
        leftIcon.setVisibility(View.GONE);
    }

    public void setTopBarLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
        leftIcon.setVisibility(View.VISIBLE);
    }

    public void setTopBarLeftShow() {
        leftIcon.setVisibility(View.VISIBLE);
    }

    public void setTopBarLeftText(String text) {
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(text);
    }

    public void setTopBarLeftTwoGone() {
        leftText.setVisibility(View.GONE);
    }

    public void setTopBarLeftTwoShow() {
        leftText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the right container, hides the right text and shows the second icon. The first icon
     * keeps its current visibility.
     */
    public void setTopBarRighTwotIcon(int resId) {
        setTopBarRightVisible();
        rightText.setVisibility(View.GONE);
        rightTwoIcon.setVisibility(View.VISIBLE);
        rightTwoIcon.setImageResource(resId);
    }

    public void setTopBarRightGone() {
        rightContainer.setVisibility(View.GONE);
    }

    /**
     * Replaces the listener set in bindClickListeners, so onClick and onRightOneClicked stop
     * firing for this icon.
     */
    public void setTopBarRightOneClickListener(OnClickListener listener) {
        rightOneIcon.setOnClickListener(listener);
    }

    public void setTopBarRightOneGone() {
        rightOneIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the container and hides the text before showing the first icon. The second icon is
     * left as it is.
     */
    public void setTopBarRightOneIcon(int resId) {
        setTopBarRightVisible();
        rightText.setVisibility(View.GONE);
        rightOneIcon.setVisibility(View.VISIBLE);
        rightOneIcon.setImageResource(resId);
        rightOneIcon.invalidate();
    }

    /**
     * Sets only the right margin from dp and zeroes the others. The cast relies on the icon
     * sitting in a RelativeLayout.
     */
    public void setTopBarRightOneIconMarginRight(int dpi) {
        LayoutParams rlParams = (LayoutParams) rightOneIcon.getLayoutParams();
        rlParams.setMargins(0, 0, DisplayTool.dpToPx(context, dpi), 0);
        rightOneIcon.setLayoutParams(rlParams);
    }

    public void setTopBarRightOneIconPadding(int dpi) {
        rightOneIcon.setPadding(DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi));
    }

    public void setTopBarRightOneScaleType(ImageView.ScaleType scaleType) {
        rightOneIcon.setScaleType(scaleType);
    }

    /**
     * Replaces the width and keeps the height from the layout. requestLayout makes the new width
     * take effect.
     */
    public void setTopBarRightOneWidth(int dpi) {
        LayoutParams rlParams = (LayoutParams) rightOneIcon.getLayoutParams();
        rlParams.width = DisplayTool.dpToPx(context, dpi);
        rightOneIcon.setLayoutParams(rlParams);
        rightOneIcon.requestLayout();
    }

    /**
     * Text and icons exclude each other here: both icons are hidden before the text is shown.
     */
    public void setTopBarRightText(String text) {
        setTopBarRightVisible();
        rightOneIcon.setVisibility(View.GONE);
        rightTwoIcon.setVisibility(View.GONE);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
    }

    public void setTopBarRightTextGone() {
        rightText.setVisibility(View.GONE);
    }

    public void setTopBarRightTextMargin(int dpi) {
    }

    public void setTopBarRightTwoGone() {
        rightTwoIcon.setVisibility(View.GONE);
    }

    /**
     * Unlike setTopBarRighTwotIcon, this neither shows the right container nor hides the right
     * text.
     */
    public void setTopBarRightTwoIcon(int resid) {
        rightTwoIcon.setImageResource(resid);
        rightTwoIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The margin goes on the right container, so it moves the text and both icons together.
     */
    public void setTopBarRightTwoIconMarginRight(int dpi) {
        LayoutParams rlParams = (LayoutParams) rightContainer.getLayoutParams();
        rlParams.setMargins(0, 0, DisplayTool.dpToPx(context, dpi), 0);
        rightContainer.setLayoutParams(rlParams);
    }

    public void setTopBarRightTwoIconPadding(int dpi) {
        rightTwoIcon.setPadding(DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi),
                DisplayTool.dpToPx(context, dpi));
    }

    public void setTopBarRightTwoScaleType(ImageView.ScaleType scaleType) {
        rightTwoIcon.setScaleType(scaleType);
    }

    public void setTopBarRightVisible() {
        rightContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 设置topbar的所有文字颜色,不包括分割线
     *
     * @param color
     */
    public void setTopBarTextColor(int color) {
        titleView.setTextColor(color);
        leftText.setTextColor(color);
        rightText.setTextColor(color);
    }

    /**
     * Resolves the string resource through ValueUtil, then applies the same length rule as the
     * String overload.
     */
    public void setTopBarTitle(int titleId) {
        setTopBarTitle(ValueUtil.getString(titleId));
    }

    public void setTopBarTitle(String title) {
        // Titles over 10 characters get an end ellipsis and a width cap of 80% of the screen; a
        // 1080 px screen gives 864 px. Shorter titles leave any earlier cap and ellipsis in place.
        if (title != null && title.length() > 10) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setMaxWidth(EJYApplication.getInstance().screenWidth * 80 / 100);
        }
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    /**
     * Callbacks for the bar controls. The left text has none and always finishes the Activity.
     */
    public interface TopBarClickListener {
        /** 左按钮点击事件回调 */
        public void onLeftClicked();

        /** 最右文字按钮 */
        public void onRightClicked();

        /** 右侧第一个图标按钮点击事件回调 */
        public void onRightOneClicked();

        /** 右侧第二个图标按钮点击事件回调 */
        public void onRightTwoClicked(View param);
    }
}
