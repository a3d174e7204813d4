// Stand-in for SlideAndDragListView (com.yydcdut.sdlv.DragListView): a ListView whose rows can be
// dragged to a new place after a long press, reordering the data list it was given.
package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

public class DragListView<T> extends ListView {

    public interface OnDragListener {
        void onDragViewStart(int position);

        void onDragViewMoving(int position);

        void onDragViewDown(int position);
    }

    private OnDragListener onDragListener;
    private List<T> dataSet;
    private ListAdapter rawAdapter;
    private int dragPosition = AdapterView.INVALID_POSITION;

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param dataSet the list the adapter shows; a drag swaps its entries as the row moves
     */
    public void setOnDragListener(OnDragListener listener, List<T> dataSet) {
        this.onDragListener = listener;
        this.dataSet = dataSet;
    }

    /** Keeps the caller's adapter so a drag can tell it that the data moved. */
    protected void setRawAdapter(ListAdapter adapter) {
        this.rawAdapter = adapter;
    }

    protected boolean isDragging() {
        return dragPosition != AdapterView.INVALID_POSITION;
    }

    /** Starts dragging the row at a list position; does nothing without a drag listener. */
    protected void startDrag(int position) {
        if (onDragListener == null || dataSet == null || dataIndex(position) < 0) {
            return;
        }
        dragPosition = position;
        onDragListener.onDragViewStart(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != dragPosition && dataIndex(position) >= 0) {
                    Collections.swap(dataSet, dataIndex(dragPosition), dataIndex(position));
                    if (rawAdapter instanceof BaseAdapter) {
                        ((BaseAdapter) rawAdapter).notifyDataSetChanged();
                    }
                    dragPosition = position;
                    onDragListener.onDragViewMoving(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dropped = dragPosition;
                dragPosition = AdapterView.INVALID_POSITION;
                onDragListener.onDragViewDown(dropped);
                return true;
            default:
                return true;
        }
    }

    /** Index into the data list of a list position (which counts header rows), or -1. */
    private int dataIndex(int position) {
        if (position == AdapterView.INVALID_POSITION || dataSet == null) {
            return -1;
        }
        int index = position - getHeaderViewsCount();
        return index >= 0 && index < dataSet.size() ? index : -1;
    }
}
