// Stand-in for SlideAndDragListView (com.yydcdut.sdlv): one menu button and its builder.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {
    /** Shown on the left, when the item is slid to the right. */
    public static final int DIRECTION_LEFT = 1;
    /** Shown on the right, when the item is slid to the left. */
    public static final int DIRECTION_RIGHT = -1;

    public final int width;
    public final String text;
    public final int textSize;
    public final int textColor;
    public final Drawable background;
    public final int direction;

    MenuItem(int width, String text, int textSize, int textColor, Drawable background, int direction) {
        this.width = width;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.background = background;
        this.direction = direction;
    }

    public static class Builder {
        private int width;
        private String text;
        private int textSize = 14;
        private int textColor;
        private Drawable background;
        private int direction = DIRECTION_LEFT;

        /** In pixels. */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /** In sp. */
        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        /** {@link #DIRECTION_LEFT} or {@link #DIRECTION_RIGHT}. */
        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(width, text, textSize, textColor, background, direction);
        }
    }
}
