/*
 * Drives an auto-advancing banner carousel. bind builds one indicator dot per banner icon and
 * attaches HeadImgAdapter to the ViewPager. It also posts Message_Switch, which the handler
 * answers by bumping currentPage, moving the pager and reposting itself 3000 ms later.
 * Page-selected callbacks feed the pager's position back into currentPage and map it, modulo the
 * icon count, to the dot to highlight. Attaching and detaching the pager restart or clear the
 * timer, and banner taps open WebShopGoodsDetailActivity for HTTP targets.
 */
package com.calretec.action.adapter.viewholder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretec.action.R;
import com.calretec.action.activity.WebShopGoodsDetailActivity;
import com.calretec.action.adapter.HeadImgAdapter;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.BinnerIconList;
import com.calretec.action.entity.HomeItem;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;

import java.util.List;

public class HeadShowHolder {

	// Handler message codes for the auto-scrolling banner
	private static final int Message_Switch = 1;
	private static final int Message_State_Dragging = 2;
	private static final int Message_State_Idle = 3;
	private static final int Message_Change_Position = 4;

	Context context;
	RelativeLayout itemLayout;
	ViewPager viewPager;
	LinearLayout dotsLayout;

	HeadImgAdapter adapter;
	int currentPage = 0;
	private int lastPosition = 0;
	/**
	 * Each message first drops pending switches unless currentPage is 0, so the case below that
	 * reposts keeps at most one switch queued. A drag therefore halts auto-advance until the idle
	 * state posts a new one.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (currentPage != 0 && handler.hasMessages(Message_Switch)) {
				handler.removeMessages(Message_Switch);
			}
			switch (msg.what) {
				case Message_Switch: {
					currentPage++;
					if (currentPage == 0) {
						currentPage = 1;
					}
					viewPager.setCurrentItem(currentPage);
					handler.sendEmptyMessageDelayed(Message_Switch, 3000);
				}
				break;
				case Message_Change_Position: {
					// Syncs currentPage with the page actually shown, so after a swipe the next
					// auto-advance continues from there.
					currentPage = msg.arg1;
				}
				break;
				case Message_State_Dragging: {
				}
				break;
				case Message_State_Idle: {
					handler.sendEmptyMessageDelayed(Message_Switch, 3000);
				}
				break;
			}
		}
	};

    DisplayTool displayTool;
	public HeadShowHolder(Context context, View v) {
		this.context = context;
        this.displayTool = new DisplayTool(context);
		if (v != null) {
			itemLayout = (RelativeLayout) v.findViewById(R.id.rl_head_show_item);

			viewPager = (ViewPager) v.findViewById(R.id.viewpager_head_show);
			dotsLayout = (LinearLayout) v.findViewById(R.id.ll_head_show_dots);
		}
	}

	public void bind(HomeItem homeItem) {
		final List<BinnerIconList.BinnerIconEntity> icons = homeItem.getBinnerIcons();

		// The adapter null check means dots and listeners are built once per holder; later binds
		// leave the first set untouched, and an empty icon list builds nothing.
		if (adapter == null && !JListKit.isEmpty(icons)) {
			for (int i = 0; i < icons.size(); i++) {
				View view = new View(context);
				view.setBackgroundResource(R.drawable.dot_bg_selector);
                // Dots are 5 dp squares with an 8 dp left margin, converted by DisplayTool, and
                // start disabled; enabled marks the current one.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayTool.toPx(5.0), displayTool.toPx(5.0));
                layoutParams.leftMargin = displayTool.toPx(8.0);
                view.setEnabled(false);
                view.setLayoutParams(layoutParams);
				dotsLayout.addView(view);
			}
			
			adapter = new HeadImgAdapter(context, icons);
			viewPager.setAdapter(adapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					switch (state) {
						case ViewPager.SCROLL_STATE_IDLE: {
							handler.sendEmptyMessageDelayed(Message_Switch, 3000);
						}
						break;
						case ViewPager.SCROLL_STATE_DRAGGING: {
							handler.sendEmptyMessage(Message_State_Dragging);
						}
						break;
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// The raw pager index goes to the handler, while the reduced index picks the
					// dot, e.g. with 3 icons position 3001 lights dot 1 after dimming the previous
					// dot.
					handler.sendMessage(Message.obtain(handler, Message_Change_Position, position, 0));
					position = (position) % icons.size();
					BinnerIconList.BinnerIconEntity entity = icons.get(position);

					dotsLayout.getChildAt(lastPosition).setEnabled(false);
					dotsLayout.getChildAt(position).setEnabled(true);
					lastPosition = position;
				}
			});
			// The start index is a multiple of the icon count, so it maps to dot 0, the dot
			// enabled just below; with 4 icons it is 4000 and 4000 % 4 is 0.
			viewPager.setCurrentItem(icons.size() * 1000);
			final BinnerIconList.BinnerIconEntity entity = icons.get(0);
			dotsLayout.getChildAt(0).setEnabled(true);
			handler.sendEmptyMessageDelayed(Message_Switch, 3000);
			// Attaching restarts a single delayed switch, and detaching clears every pending
			// message so the banner stops advancing while off-screen.
			viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					handler.removeMessages(Message_Switch);
					handler.sendEmptyMessageDelayed(Message_Switch, 3000);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					handler.removeCallbacksAndMessages(null);
				}
			});
			adapter.setOnItemClickListener(new HeadImgAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// The tap position indexes icons directly; only when StringUtil.isHttpUrl
					// accepts bannerLocation is it stored in the shared
					// EJYApplication.Intent_data.deviceModel slot before the detail activity
					// starts, otherwise a toast is shown.
					if(context != null && ListUtil.isNotEmpty(icons)
							&& StringUtil.isHttpUrl(icons.get(position).bannerLocation)) {
						EJYApplication.Intent_data.deviceModel = icons.get(position).bannerLocation;
						WebShopGoodsDetailActivity.start(context);
					} else {
						ToastUtil.showToast("跳转地址错误,无法跳转");
					}
				}
			});
		}
	}
}
