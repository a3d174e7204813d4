/*
 * Base list adapter that shows each item of a list in a row inflated from a single layout id.
 * getView gets a CommonViewHolder from CommonViewHolder.get, which makes a new one or reuses the
 * one on the recycled view, and then hands it to the subclass's convert to fill the row. setItems
 * replaces the list and refreshes the view.
 */
package com.calretec.action.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter{

    private Context context;
    private List<T> items;
    private int layoutId;

    public CommonAdapter(Context context, List<T> items, int layoutId) {
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
    }

    public abstract void convert(CommonViewHolder viewHolder, int position, T item);

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows and getView is never called.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order and are not stable for an item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder viewHolder = CommonViewHolder.get(context, parent, layoutId, position, convertView);
        convert(viewHolder, position, items.get(position));
        return viewHolder.getView();
    }
}
