/*
 * Pages a fixed list of ready-made views in a ViewPager. Each position adds the view at that index
 * to the pager and removes the same view when destroyed, so the list's order and size define the
 * pages.
 */
package com.calretec.action.adapter.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ExpressionPagerAdapter extends PagerAdapter {

	private List<View> views;

	public ExpressionPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison is enough because instantiateItem returns the exact view it added.
		return view == object;
	}

	@Override
	public int getCount() {
		return views.size();
	}
}
