/*
 * Builds a title bar in code as a RelativeLayout. It holds a 48dp left back button with an
 * optional close label beside it, a single-line centered title, a right container that shows
 * either text or an icon, and a 1px divider under the row. Clicks on the left button and on either
 * right view go to a single TopBarClickListener field. With no listener set, the left button
 * finishes the host Activity and the right views do nothing. initStyle() runs at the end of
 * construction, and calling it again restores the default colors, back arrow and divider. Several
 * setters return the bar so calls can be chained.
 */
package com.calretec.action.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;

/**
 * 标题栏：左侧返回按钮（可带“关闭”文字），居中标题，右侧文字或图标，底部分割线。
 * 左右点击交给 {@link TopBarClickListener}；没有监听时左侧按钮关闭所在的 Activity。
 */
public class TopBar extends RelativeLayout {

    /**
     * Default color for the title, the close label and the right text; the drawn back arrow also
     * uses it.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xff333333;
    private static final int DIVIDER_COLOR = 0xffe5e5e5;

    public final TextView titleText;
    /** 右侧图标按钮。 */
    public final ImageView rightButton;
    private final ImageView leftButton;
    private final TextView closeText;
    private final TextView rightText;
    private final View divider;

    private TopBarClickListener clickListener;

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is at least one 48dp row tall, matching the left button and the right container.
        setMinimumHeight(dp(48));

        leftButton = new ImageView(context);
        // The ids let closeText and divider place themselves relative to the left button through
        // RIGHT_OF and BELOW.
        leftButton.setId(R.id.iv_top_bar_left);
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams leftParams = new LayoutParams(dp(48), dp(48));
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftButton, leftParams);

        closeText = new TextView(context);
        closeText.setText("关闭");
        closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeText.setGravity(Gravity.CENTER_VERTICAL);
        closeText.setPadding(0, 0, dp(8), 0);
        closeText.setVisibility(GONE);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
        closeParams.addRule(RIGHT_OF, R.id.iv_top_bar_left);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeText, closeParams);

        titleText = new TextView(context);
        titleText.setId(R.id.tv_top_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        // Equal 96dp side margins keep the title centered. They leave room for the 48dp left
        // button and close label on one side and the right text or icon on the other. A longer
        // title is cut with an ellipsis.
        titleParams.leftMargin = dp(96);
        titleParams.rightMargin = dp(96);
        addView(titleText, titleParams);

        // A LinearLayout is horizontal by default, so rightText sits to the left of rightButton.
        // The right-side setters make only one of the two visible at a time.
        LinearLayout rightContainer = new LinearLayout(context);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightContainer, rightParams);

        rightText = new TextView(context);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightText.setGravity(Gravity.CENTER);
        rightText.setPadding(dp(12), 0, dp(12), 0);
        rightText.setVisibility(GONE);
        rightContainer.addView(rightText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        rightButton = new ImageView(context);
        rightButton.setId(R.id.iv_top_bar_right);
        rightButton.setScaleType(ImageView.ScaleType.CENTER);
        rightButton.setVisibility(GONE);
        rightContainer.addView(rightButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        divider = new View(context);
        // The height is 1 px, not 1dp, so the divider stays one pixel thick on every density.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // Below the 48dp left button, not at the parent's bottom: a wrap_content RelativeLayout with a
        // child aligned to its bottom takes all the height it is offered.
        dividerParams.addRule(BELOW, R.id.iv_top_bar_left);
        addView(divider, dividerParams);

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener, once set, takes over the back button completely. The Activity is
                // finished only when there is no listener and the context itself is an Activity,
                // so a wrapped context leaves the click doing nothing.
                if (clickListener != null) {
                    clickListener.onLeftClick();
                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        // One handler serves both right views, so the listener cannot tell whether the text or the
        // icon was tapped.
        OnClickListener rightClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onRightClick();
                }
            }
        };
        rightText.setOnClickListener(rightClick);
        rightButton.setOnClickListener(rightClick);

        // Called last because it touches every child view, and all of them must exist by then.
        initStyle();
    }

    /** A wrap_content bar is one row high plus the divider placed below that row. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 恢复默认样式：白底、深色文字、默认返回箭头、显示分割线。
     */
    public void initStyle() {
        setBackgroundColor(Color.WHITE);
        titleText.setTextColor(DEFAULT_TEXT_COLOR);
        closeText.setTextColor(DEFAULT_TEXT_COLOR);
        rightText.setTextColor(DEFAULT_TEXT_COLOR);
        // A new 10dp arrow with a 2dp stroke replaces any image set through setLeftImage.
        leftButton.setImageDrawable(new BackArrowDrawable(DEFAULT_TEXT_COLOR, dp(10), dp(2)));
        // The divider is shown again even after hideDivider().
        divider.setBackgroundColor(DIVIDER_COLOR);
        divider.setVisibility(VISIBLE);
    }

    public TopBar setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    public TopBar setTitle(int titleResId) {
        titleText.setText(titleResId);
        return this;
    }

    public TopBar setTitleColor(int color) {
        titleText.setTextColor(color);
        return this;
    }

    public TopBar setBarColor(int color) {
        setBackgroundColor(color);
        return this;
    }

    public TopBar setLeftImage(int resId) {
        leftButton.setImageResource(resId);
        return this;
    }

    public TopBar hideDivider() {
        divider.setVisibility(GONE);
        return this;
    }

    public void setTitleClickListener(OnClickListener listener) {
        titleText.setOnClickListener(listener);
        // Clearing the listener also makes the title non-clickable again, so it stops taking taps.
        titleText.setClickable(listener != null);
    }

    public void setTopBarClickListener(TopBarClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 返回按钮旁的“关闭”：传入监听时显示并由它处理点击，传 null 时隐藏。
     */
    public void setCloseListener(OnClickListener listener) {
        closeText.setOnClickListener(listener);
        closeText.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void setTopBarLeftGone() {
        leftButton.setVisibility(GONE);
    }

    public void setTopBarLeftVisible() {
        leftButton.setVisibility(VISIBLE);
    }

    /** 右侧显示图标（替换右侧文字）。 */
    public void setTopBarRightIcon(int resId) {
        rightButton.setImageResource(resId);
        rightButton.setVisibility(VISIBLE);
        rightText.setVisibility(GONE);
    }

    /** 右侧显示文字（替换右侧图标）。 */
    public void setTopBarRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(VISIBLE);
        rightButton.setVisibility(GONE);
    }

    public void setTopBarRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    /** 隐藏右侧文字和图标。 */
    public void setTopBarRightGone() {
        rightText.setVisibility(GONE);
        rightButton.setVisibility(GONE);
    }

    public void showTopBar() {
        setVisibility(VISIBLE);
    }

    public interface TopBarClickListener {
        void onLeftClick();

        void onRightClick();

        /**
         * 只需覆盖关心的回调：左侧点击转到 {@link #onBackClick()}，其余不做任何事。
         */
        class Null implements TopBarClickListener {
            @Override
            public void onLeftClick() {
                // Left clicks always arrive at onBackClick, so a subclass can override onBackClick
                // to handle the back button.
                onBackClick();
            }

            @Override
            public void onRightClick() {
            }

            public void onBackClick() {
            }
        }
    }

    /** 代码绘制的返回箭头“<”。 */
    private static class BackArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Edge length in px of the square the arrow fits in. Both intrinsic sizes report it, so an
         * ImageView with scale type CENTER shows the arrow unscaled in the middle of the 48dp
         * button.
         */
        private final int size;

        BackArrowDrawable(int color, int size, int stroke) {
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Round caps and a round join soften the two ends of the arrow and its tip.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // The chevron is centered in the bounds. Its tip lies size/4 left of center, and its
            // two ends lie size/4 right of center, size/2 above and below. With size 20 and center
            // (24, 24), the points are (29, 14), (19, 24) and (29, 34), a shape 10 px wide and 20
            // px tall.
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            Path path = new Path();
            path.moveTo(cx + size / 4f, cy - size / 2f);
            path.lineTo(cx - size / 4f, cy);
            path.lineTo(cx + size / 4f, cy + size / 2f);
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the antialiased stroke is painted and the rest
            // of the bounds stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
