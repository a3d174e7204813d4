/*
 * Base adapter for list views. Subclasses supply convert() to fill one row. getView gets a
 * recycled or new CommonViewHolder for the row layout, hands it the item at that position, and
 * returns the holder's root view. The item list is held by reference, so changes to the caller's
 * list show here after notifyDataSetChanged.
 */
package com.calretec.action.common.listviewbaseadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * <p>
 * 供Adapter继承的基类
 * </p>
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private List<T> items;
    private Context context;
    private int layoutId;

    public CommonAdapter(Context context, List<T> items, int layoutId) {
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Called on every getView with the row's holder and item. It must set every view it uses,
     * because a recycled holder still shows the previous row's values.
     */
    public abstract void convert(CommonViewHolder holder, T t);

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list draws no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder holder = CommonViewHolder.get(context, parent, layoutId,
                position, convertView);
        convert(holder, items.get(position));
        return holder.getConvertView();
    }
}
