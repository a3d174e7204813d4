// Stand-in for TwoWayView (org.lucasr.twowayview.widget.TwoWayView): a RecyclerView whose layout
// manager is named by the twowayview_layoutManager attribute.
package org.lucasr.twowayview.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Attributes, read by name: twowayview_layoutManager ("ListLayoutManager" for a list, anything
 * else or nothing for StaggeredGridLayoutManager), twowayview_numColumns (default 2) and
 * android:orientation (vertical unless "horizontal"/0).
 */
public class TwoWayView extends RecyclerView {

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String manager = attribute(attrs, "twowayview_layoutManager");
        String orientationValue = attribute(attrs, "orientation");
        int orientation = "0".equals(orientationValue) || "horizontal".equals(orientationValue)
                ? HORIZONTAL : VERTICAL;
        if (manager != null && manager.endsWith("ListLayoutManager")) {
            setLayoutManager(new LinearLayoutManager(context, orientation, false));
        } else {
            String columns = attribute(attrs, "twowayview_numColumns");
            int lanes = columns == null ? 2 : Integer.parseInt(columns);
            setLayoutManager(new StaggeredGridLayoutManager(context, lanes, orientation));
        }
    }

    private static String attribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }
}
