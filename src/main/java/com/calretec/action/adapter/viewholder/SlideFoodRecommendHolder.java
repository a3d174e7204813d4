/*
 * Shows the home item's food recommendations in a horizontal RecyclerView and opens a recipe
 * detail screen when one is tapped. The ListView passed to the constructor is only handed on to
 * SlideFoodRecommendAdapter.
 */
package com.calretec.action.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.activity.WebCloudFoodDetailActivity;
import com.calretec.action.adapter.SlideFoodRecommendAdapter;
import com.calretec.action.entity.FoodRecommendList;
import com.calretec.action.entity.HomeItem;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;

import java.util.List;

public class SlideFoodRecommendHolder {
    Context context;
    RecyclerView recyclerView;
	ListView listView;
	SlideFoodRecommendAdapter adapter;

	public SlideFoodRecommendHolder(Context context, View v, ListView listView) {
		this.context = context;
		this.listView = listView;
		if (v != null) {
            recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_slide);
		}
	}

	/**
	 * Every bind builds a fresh adapter and layout manager, replacing the previous ones; the click
	 * listener captures the same list the adapter received, so a position indexes it consistently.
	 */
	public void bind(HomeItem homeItem) {
		final List<FoodRecommendList.FoodRecommend> recommends = homeItem.getRecommends();
        adapter = new SlideFoodRecommendAdapter(context, recommends, listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

		adapter.setOnItemClickListener(new SlideFoodRecommendAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				FoodRecommendList.FoodRecommend recommend = recommends.get(position);
				// Logged in, the recommendation's id opens WebCloudFoodDetailActivity; otherwise a
				// debug line is logged and LoginActivity opens instead.
				if (LoginResult.getInstance(context).isLoggedIn()) {
					WebCloudFoodDetailActivity.startNativeFood(context, recommend.id);
				} else {
					LogUtil.debug("HttpUtil", "调试为什么会跳转到登录界面?");
					LoginActivity.start(context);
				}
			}
		});
	}
}
