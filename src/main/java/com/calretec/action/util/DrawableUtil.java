/*
 * Builds pressed/normal StateListDrawable backgrounds from GradientDrawables. A Builder collects
 * the shape, colors and dp corner radii into an Attr. createSelector turns the Attr into two
 * GradientDrawables through createDrawable, one for each state's stroke and fill colors.
 * createDefaultDrawable is a preset: a rectangle with a primary-color border, 24 dp corners and
 * the builder's default pressed colors.
 */
package com.calretec.action.util;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.calretec.action.R;

import java.util.Arrays;

public class DrawableUtil {

    /**
     * @param attr        样式属性
     * @param strokeColor 边框颜色，为-1时不绘制边框
     * @param solidColor  填充颜色，为-1时不填充
     */
    private static GradientDrawable createDrawable(Attr attr, int strokeColor, int solidColor) {
        GradientDrawable drawable = new GradientDrawable();
        // 设置形状：rectangle 矩形、oval 椭圆、line 线、ring 圆环
        drawable.setShape(attr.shape);
        //添加边框的粗细和颜色
        if (strokeColor != -1 && attr.strokeWidth > 0) {
            //当边框颜色有设定 且 当边框大小有设定时
            drawable.setStroke(attr.strokeWidth, strokeColor);
        }
        //设置纯色填充（Solid）---没有渐变色
        if (solidColor != -1) {
            drawable.setColor(solidColor);
        }

        //设置圆角,单个值 4个角 统一
        if (attr.cornerRadii != null && attr.cornerRadii.length > 0) {
            float[] cornerRadius = new float[attr.cornerRadii.length];
            for (int i = 0; i < attr.cornerRadii.length; i++) {
                // dp 转换为像素
                cornerRadius[i] = DimenUtil.dpToPx(attr.cornerRadii[i]);
            }
            if (attr.cornerRadii.length == 1) {
                // 四个角使用统一圆角
                drawable.setCornerRadius(cornerRadius[0]);
            } else if (attr.cornerRadii.length < 8) {
                throw new RuntimeException("cornerRadius 的最少长度为8位,而参数的数组长度为" + attr.cornerRadii.length + ",值为\n" + Arrays.toString(attr.cornerRadii));
            } else {
                //设置四个角
                drawable.setCornerRadii(cornerRadius);
            }
        }
        return drawable;
    }

    public static StateListDrawable createDefaultDrawable() {
        Attr attr = new Builder()
                .setShape(GradientDrawable.RECTANGLE)
                .setNormalStrokeColor(ValueUtil.getColor(R.color.colorPrimary))
                .setNormalFillColor(0xffffffff)
                .cornerRadius(24)
                .build();
        return createSelector(attr);
    }

    /**
     * Order matters: StateListDrawable uses the first entry whose state set matches. The pressed
     * entry must therefore come before the enabled one, and the empty set comes last to catch
     * disabled views.
     */
    public static StateListDrawable createSelector(Attr attr) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normalDrawable = createNormalDrawable(attr);
        GradientDrawable pressedDrawable = createPressedDrawable(attr);
        //press
        // View.PRESSED_ENABLED_STATE_SET  = {R.attr.state_enabled, R.attr.state_pressed};
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedDrawable);
        //normal
        // View.ENABLED_STATE_SET = {R.attr.state_enabled};
        drawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        //default
        // View.EMPTY_STATE_SET = new int[0];
        drawable.addState(new int[]{}, normalDrawable);
        return drawable;
    }

    private static GradientDrawable createNormalDrawable(Attr attr) {
        return createDrawable(attr, attr.normalStrokeColor, attr.normalFillColor);
    }

    private static GradientDrawable createPressedDrawable(Attr attr) {
        return createDrawable(attr, attr.pressedStrokeColor, attr.pressedFillColor);
    }

    /**
     * Snapshot of the Builder's values. The cornerRadii array is shared with the builder, not
     * copied.
     */
    private static class Attr {

        int shape;
        int normalFillColor;
        int pressedFillColor;
        int normalStrokeColor;
        int pressedStrokeColor;
        float[] cornerRadii;
        int strokeWidth;

        private Attr(Builder builder) {
            shape = builder.shape;
            strokeWidth = builder.strokeWidth;
            cornerRadii = builder.cornerRadii;
            normalFillColor = builder.normalFillColor;
            pressedFillColor = builder.pressedFillColor;
            normalStrokeColor = builder.normalStrokeColor;
            pressedStrokeColor = builder.pressedStrokeColor;
        }
    }

    public static final class Builder {

        /**
         * Defaults: oval shape, normal fill and stroke unset (-1), a fixed pressed fill and stroke
         * color, and a 1 dp stroke width. No setters are shown for the pressed colors or the
         * width.
         */
        int shape = GradientDrawable.OVAL;
        int normalFillColor = -1;
        int pressedFillColor = 0xffD9D9D9;

        int normalStrokeColor = -1;

        int pressedStrokeColor = 0xffD9D9D9;
        // 默认1dp，换算为像素
        int strokeWidth = DimenUtil.dpToPx(1);
        float[] cornerRadii;

        public Builder() {
        }

        public Attr build() {
            return new Attr(this);
        }

        /**
         * 设置圆角 dp值，四个角统一
         */
        public Builder cornerRadius(float radius) {
            // Replaces any earlier radii with one value, which createDrawable applies to all four
            // corners.
            this.cornerRadii = new float[]{radius};
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        public Builder setNormalFillColor(int fillColor) {
            this.normalFillColor = fillColor;
            return this;
        }

        public Builder setNormalStrokeColor(int strokeColor) {
            this.normalStrokeColor = strokeColor;
            return this;
        }
    }

}
