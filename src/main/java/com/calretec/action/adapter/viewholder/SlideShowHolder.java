/*
 * Shows the home item's shop goods in a horizontal RecyclerView and opens a goods detail screen on
 * tap. The constructor looks up the RecyclerView only when v is non-null, and bind relies on it
 * being found.
 */
package com.calretec.action.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.activity.WebShopGoodsDetailActivity;
import com.calretec.action.adapter.SlideShowAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.HomeItem;
import com.calretec.action.entity.ShopDeviceEntityList;

import java.util.List;

public class SlideShowHolder {


	Context context;
	RecyclerView recyclerView;
	ListView listView;
	SlideShowAdapter adapter;
	public SlideShowHolder(Context context, View v, ListView listView) {
		this.context = context;
		this.listView = listView;
		if (v != null) {
            recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_slide);
		}
	}

	/**
	 * Each bind replaces the adapter and layout manager, and the click listener captures this
	 * bind's goods list.
	 */
	public void bind(HomeItem homeItem) {
		final List<ShopDeviceEntityList.ShopGoods.ListGoods> goods = homeItem.getGoods();

        adapter = new SlideShowAdapter(context, goods, listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

		adapter.setOnItemClickListener(new SlideShowAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// The goods name goes into the shared static
				// EJYApplication.Intent_data.deviceModel slot, the same one HeadShowHolder fills
				// with a banner URL, just before the activity starts.
				EJYApplication.Intent_data.deviceModel = goods.get(position).goodsName;
				WebShopGoodsDetailActivity.start(context);
			}
		});
		
	}

}
