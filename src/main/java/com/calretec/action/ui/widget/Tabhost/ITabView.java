/*
 * Describes the look of one vertical tab through immutable value objects made by builders: a
 * numeric badge and a title, each with a selected and a normal color, plus an empty icon type.
 * Each builder starts from defaults, and its setters return the builder so calls can be chained.
 * build() copies the current values into package-private final fields, which TabView reads when it
 * renders and recolors the tab.
 */
package com.calretec.action.ui.widget.Tabhost;

/**
 * 竖直标签页一项的外观描述：角标、图标、标题。颜色都是“选中, 未选中”成对给出。
 */
public interface ITabView {

    /**
     * Only Builder can create a badge because the constructor is private. A badge built without
     * setBadgeNumber keeps the number 0, which TabView treats as no badge.
     */
    class TabBadge {
        final int badgeNumber;
        final int selectedBackgroundColor;
        final int normalBackgroundColor;
        final int gravity;

        private TabBadge(Builder builder) {
            badgeNumber = builder.badgeNumber;
            selectedBackgroundColor = builder.selectedBackgroundColor;
            normalBackgroundColor = builder.normalBackgroundColor;
            gravity = builder.gravity;
        }

        public static class Builder {
            private int badgeNumber;
            /**
             * Selected and normal start as the same color, so the badge looks the same whether or
             * not its tab is selected until setBackgroundColor is given two different values.
             */
            private int selectedBackgroundColor = 0xffe84e40;
            private int normalBackgroundColor = 0xffe84e40;
            private int gravity = android.view.Gravity.END | android.view.Gravity.TOP;

            /** 角标数字，0 或更小时不显示角标。 */
            public Builder setBadgeNumber(int badgeNumber) {
                this.badgeNumber = badgeNumber;
                return this;
            }

            public Builder setBackgroundColor(int selectedColor, int normalColor) {
                this.selectedBackgroundColor = selectedColor;
                this.normalBackgroundColor = normalColor;
                return this;
            }

            /** 角标在标签里的位置，取 {@link android.view.Gravity} 的值。 */
            public Builder setGravity(int gravity) {
                this.gravity = gravity;
                return this;
            }

            /**
             * Each call returns a new badge holding the builder's values at that moment, so one
             * builder can be changed and built again without affecting badges built earlier.
             */
            public TabBadge build() {
                return new TabBadge(this);
            }
        }
    }

    /** 标签图标；目前的调用方都不带图标。 */
    class TabIcon {
    }

    class TabTitle {
        final String content;
        final int selectedColor;
        final int normalColor;
        final int textSize;

        private TabTitle(Builder builder) {
            content = builder.content;
            selectedColor = builder.selectedColor;
            normalColor = builder.normalColor;
            textSize = builder.textSize;
        }

        public static class Builder {
            /**
             * Content is empty by default, so a title built without setContent shows no text.
             */
            private String content = "";
            private int selectedColor = 0xff333333;
            private int normalColor = 0xff333333;
            private int textSize = 14;

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public Builder setTextColor(int selectedColor, int normalColor) {
                this.selectedColor = selectedColor;
                this.normalColor = normalColor;
                return this;
            }

            /** 文字大小，单位 sp。 */
            public Builder setTextSize(int textSize) {
                this.textSize = textSize;
                return this;
            }

            public TabTitle build() {
                return new TabTitle(this);
            }
        }
    }
}
