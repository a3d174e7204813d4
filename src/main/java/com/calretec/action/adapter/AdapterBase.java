/*
 * Holds the shared list plumbing for list adapters: the context, an inflater built from it and the
 * backing list, so subclasses only write getView. A null list counts as empty: zero rows, and
 * getItem returns null.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AdapterBase<T> extends BaseAdapter {

	protected LayoutInflater inflater = null;
	protected List<T> items = null;
	protected Context context;
	/**
	 * Optional view set through setView; HistoryAdapter hands it to the image loader, and it stays
	 * null until setView is called.
	 */
	protected View view = null;

	public AdapterBase(Context context, List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}
	
	public void setView(View view){
		this.view = view;
	}
	/**
	 * Swapping the list also calls notifyDataSetChanged, so the attached list view redraws from
	 * the new rows.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	public Object getItem(int position) {
		return (items != null) ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}
}
