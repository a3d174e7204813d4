/*
 * Auto-advancing image pager with a row of indicator dots, one per image. The image list comes
 * either through setDatas or before inflation. initView inflates the layout once, and the first
 * time a non-empty list is present it builds the dots, the adapter and the page listener, then
 * posts the first advance. The listener and slideHandler share currentPosition: page selections
 * feed it through message 4, drags cancel the pending advance, and returning to idle schedules a
 * new one three seconds out.
 */
package com.calretec.action.adapter.viewholder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calretec.action.R;
import com.calretec.action.adapter.HeadImgAdapter;
import com.calretec.action.adapter.ShopHeadImgAdapter;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.ToastUtil;

import java.util.List;

public class SlideShowView extends FrameLayout {

	ViewPager viewPager;
	LinearLayout dotsLayout;
	/**
	 * Page index that the next automatic advance increments; kept in step with manual swipes
	 * through message 4.
	 */
	int currentPosition = 0;
	ShopHeadImgAdapter adapter = null;
	/**
	 * Index of the dot currently enabled, so onPageSelected can disable it before enabling the new
	 * one.
	 */
	private int selectedDot = 0;
	private List<String> datas = null;
	Context context;;
	DisplayTool displayTool;
	public void setDatas(List<String> datas) {
		this.datas = datas;
		// Building happens at most once: initView is skipped when no context was stored or an
		// adapter already exists.
		if (context != null && adapter == null) {
			initView(context);
		}
	}

	public SlideShowView(Context context) {
		super(context, null);

	}

	/**
	 * This constructor chains to the three-argument one, which sets context, displayTool and the
	 * inflated views.
	 */
	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		if(!isInEditMode()) {
			this.context = context;
			displayTool = new DisplayTool(context);
			initView(context);
		}
	}

	private void initView(Context context) {
		if (viewPager == null) {
			LayoutInflater.from(context).inflate(R.layout.view_home_head_show, this, true);
			viewPager = (ViewPager)findViewById(R.id.viewpager_head_show);
			dotsLayout = (LinearLayout) findViewById(R.id.ll_head_show_dots);
		}
		// Dots are cleared on every call and rebuilt below only when a new adapter is made.
		dotsLayout.removeAllViews();

		if(datas!=null && datas.size()!=0 && adapter==null) {
			addDots(context, datas);
			adapter = new ShopHeadImgAdapter(context, datas);
			viewPager.setAdapter(adapter);
			viewPager.addOnPageChangeListener(new MyViewPagerChangeListener());
			viewPager.setCurrentItem(0);
			dotsLayout.getChildAt(0).setEnabled(true);
			// Starts the cycle; each message 1 then schedules the next one itself.
			slideHandler.sendEmptyMessageDelayed(1, 3000);

			adapter.setOnItemClickListener(new HeadImgAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					ToastUtil.showToast("i am head "+position);
				}
			});
		}
	}

	private class MyViewPagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			slideHandler.sendMessage(Message.obtain(slideHandler, 4, position, 0));

			// Maps the page to a dot by modulo; for example, page 7 with 3 images selects dot 1.
			int dot = position % datas.size();
			dotsLayout.getChildAt(selectedDot).setEnabled(false);
			dotsLayout.getChildAt(dot).setEnabled(true);
			selectedDot = dot;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					// Case 2 does nothing in the handler, but handleMessage first removes any
					// queued advance, so dragging pauses the cycle.
					slideHandler.sendEmptyMessage(2);
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					slideHandler.sendEmptyMessageDelayed(1, 3000);
					break;
				default:
					break;
			}
		}
	}

	// 1: advance to the next page, 2: touched, 3: resume auto cycling, 4: sync the current position
	Handler slideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Dropping queued advances before every message keeps at most one advance pending, so
			// idle, drag and resume cannot stack timers.
			if (slideHandler.hasMessages(1))
				slideHandler.removeMessages(1);

			switch (msg.what) {
				case 1:
					currentPosition++;
					viewPager.setCurrentItem(currentPosition);
					slideHandler.sendEmptyMessageDelayed(1, 3000);
					break;
				case 2:
					break;
				case 3:
					slideHandler.sendEmptyMessageDelayed(1, 3000);
					break;
				case 4:
					currentPosition = msg.arg1;
					break;
			}
		}
	};

	/**
	 * Adds one disabled 5-by-5 view per image with a left margin of 8, each size passed through
	 * displayTool.toPx.
	 */
	private void addDots(Context context, List<String> imgs) {
		for (int i=0; i<imgs.size(); i++) {
			View v = new View(context);
			v.setBackgroundResource(R.drawable.dot_bg_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayTool.toPx(5.0), displayTool.toPx(5.0));
			params.leftMargin = displayTool.toPx(8.0);
			v.setEnabled(false);
			v.setLayoutParams(params);
			dotsLayout.addView(v);
		}
	}
}
