/*
 * Shows the users bound to one device, lets a user whose relation type is "1" remove non-admin
 * members, and lets any user unbind the device. The device id and relation type come from the
 * launching intent in initContent. loadMembers refetches the whole list on every resume and on
 * either pull direction. Each fetch replaces the members list that the adapter, the count text and
 * deleteMember all read, so a delete acts on the list as last loaded. The swipe menu for each row
 * is chosen while the adapter binds it, using the creators built in initContent.
 */
package com.calretec.action.ui.activity.family;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.BindDeviceMemberEntity;
import com.calretec.action.ui.activity.DeviceInfoActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.ui.widget.swipemenu.SwipeMenu;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuCreator;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuItem;
import com.calretec.action.ui.widget.swipemenu.SwipeMenuListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class BindDeviceMemberActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bind_device_member;
	}

	private PullToRefreshScrollView refreshLayout;
	private TextView countView;
	private SwipeMenuListView swipeListView;
	/**
	 * Shared by the adapter, the count text and deleteMember. loadMembers may swap it for the list
	 * parsed from the server, so the adapter only follows after setItems is called.
	 */
	private List<BindDeviceMemberEntity.DataBean> members = new ArrayList<>();

	private String deviceDid;// 设备的did
	/**
	 * Raw value of the "RELATION_SHIP_TYPE" extra. Only the string "1" turns on the delete swipe,
	 * and a missing extra leaves it null, which keeps the swipe off.
	 */
	private String relationType;

	@Override
	protected void onResume() {
		super.onResume();
		loadMembers();
	}

	/**
	 * Fills one row with the icon (or a default head image), the name, and a divider that is
	 * hidden for the first row only. A relationshipType of 1 shows the label on the right in both
	 * branches below.
	 */
	private CommonAdapter<BindDeviceMemberEntity.DataBean> memberAdapter = new CommonAdapter<BindDeviceMemberEntity.DataBean>(currentActivity, members, R.layout.activity_bind_device_member_list) {
		@Override
		public void convert(CommonViewHolder holder, int position, BindDeviceMemberEntity.DataBean item) {
			ViewUtil.loadImage(item.icon, R.mipmap.personal_icon_head, true, ViewUtil.findView(holder.getView(), R.id.imageLeft));
			holder.setText2(R.id.memberName, item.name);
			holder.setVisibility2(R.id.viewLine, position == 0 ? View.GONE : View.VISIBLE);
			// 只有 relationType 为 "1" 时普通成员才可侧滑删除
			if ("1".equals(relationType)) {
				if (item.relationshipType == 1) {//1 管理员
					holder.setText2(R.id.tvRight, "管理员");
					holder.setVisibility2(R.id.tvRight, View.VISIBLE);
					// The list view reads its creator as each row is bound: an admin row gets one
					// that adds no item, so it cannot be swiped while the other rows still can.
					swipeListView.setMenuCreator(noMenuCreator);
				} else {
					swipeListView.setMenuCreator(menuCreator);
					holder.setVisibility2(R.id.tvRight, View.GONE);
				}
			} else {
				if (item.relationshipType == 1) {//1 管理员
					holder.setText2(R.id.tvRight, "管理员");
					holder.setVisibility2(R.id.tvRight, View.VISIBLE);
					// In this branch every row gets a null creator, so no row has a swipe menu
					// when relationType is not "1".
					swipeListView.setMenuCreator(null);
				} else {
					swipeListView.setMenuCreator(null);
					holder.setVisibility2(R.id.tvRight, View.GONE);
				}
			}
		}
	};

	@Override
	protected void initContent(Bundle savedInstanceState) {
		if (getIntent() != null && getIntent().getExtras() != null) {
			deviceDid = getIntent().getStringExtra("DEVICE_DID");
			relationType = getIntent().getStringExtra("RELATION_SHIP_TYPE");
		}

		((TopBar) ViewUtil.findView(currentActivity, R.id.topBar)).setTitle("设备绑定成员");

		countView = (TextView) ViewUtil.findView(currentActivity, R.id.tvCount);
		swipeListView = (SwipeMenuListView) ViewUtil.findView(currentActivity, R.id.listView);

		refreshLayout = (PullToRefreshScrollView) ViewUtil.findView(currentActivity, R.id.pullToRefreshScrollView);
		// Both pull directions call the same full reload, so pulling up refreshes the list again
		// rather than loading more.
		refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMembers();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMembers();
			}
		});

		// Assigned before setAdapter below, so it is already set by the time convert hands it to
		// the list view for non-admin rows. It adds one red delete item 70 dp wide.
		menuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(App.getAppContext());
				deleteItem.setBackground(new ColorDrawable(0xFFFE3824));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setWidth(DimenUtil.dpToPx(70));
				menu.addMenuItem(deleteItem);
			}
		};

		swipeListView.setAdapter(memberAdapter);

		// The menu holds only the delete item, so the index is ignored and any click deletes the
		// row at position.
		swipeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				deleteMember(position);
			}
		});
	}

	SwipeMenuCreator menuCreator;
	/** Adds no menu item, so a row bound with it has no menu to swipe open. */
	private final SwipeMenuCreator noMenuCreator = new SwipeMenuCreator() {
		@Override
		public void create(SwipeMenu menu) {
		}
	};

	/**
	 * Asks for confirmation first, and nothing is sent on cancel. On success the entry is removed
	 * locally instead of reloading the list; on failure the list stays as it was.
	 */
	private void deleteMember(final int position) {
		DialogUtil.showConfirmDialog(currentActivity, "删除成员后，该成员不再与设备有关联，是否删除？", new DialogUtil.ConfirmCancelInterface() {
			@Override
			public void onConfirm() {
				showDefaultLoading();
				// The entry is read when the user confirms and is reused after the response to
				// drop the same entry locally.
				final BindDeviceMemberEntity.DataBean member = members.get(position);
				// The server finds the member by the device did plus the member's numeric userId
				// turned into a string.
				HttpService.deleteBindDeviceMember(deviceDid, member.userId + "", new HttpUtil.ResponseCallBack() {

					@Override
					public void onSuccess(String response) {
						ToastUtil.showToast("删除成功");
						// Removing by object keeps a reloaded list from losing a different entry.
						members.remove(member);
						memberAdapter.setItems(members);
						updateCountText();
						hideLoading();
					}

					@Override
					public void onFailure2(String msg) {
						ToastUtil.showToast("删除失败");
						hideLoading();
					}
				});
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Hides the count line when the list is empty; otherwise it reads, for example, "该设备已经共享给3个人"
	 * for three members.
	 */
	private void updateCountText() {
		countView.setVisibility(CollectionUtil.isEmpty(members) ? View.GONE : View.VISIBLE);
		String countText = CollectionUtil.isEmpty(members) ? "" : "该设备已经共享给" + members.size() + "个人";
		countView.setText(countText);
	}

	/**
	 * Both callbacks end the loading indicator and the pull-to-refresh state. A response that
	 * parses but is not successful goes to onFailure2 with its "data" field as the toast text,
	 * which also empties the list.
	 */
	private void loadMembers() {
		showDefaultLoading();
		HttpService.getBindDeviceMembers(deviceDid, new HttpUtil.ResponseCallBack() {
			@Override
			public void onSuccess(String response) {
				hideLoading();
				refreshLayout.onRefreshComplete();
				BindDeviceMemberEntity entity = JsonUtil.parseObject(response, BindDeviceMemberEntity.class);
				if (entity != null && entity.isSuccess()) {
					if (CollectionUtil.isNotEmpty(entity.data)) {
						// The field now points at the parsed list. setItems below hands that list
						// to the adapter, because the adapter was built with the previous one.
						members = entity.data;
					} else {
						members.clear();
					}
					memberAdapter.setItems(members);
					updateCountText();
				} else {
					onFailure2("" + JsonUtil.getString(response, "data"));
				}
			}

			@Override
			public void onFailure2(String msg) {
				ToastUtil.showToast(msg);
				hideLoading();
				refreshLayout.onRefreshComplete();
				members.clear();
				memberAdapter.setItems(members);
				updateCountText();
			}

		});
	}

	/**
	 * Acts only when the view id is cancelBind. After a confirmed unbind succeeds, it closes the
	 * DeviceInfoActivity instance if one is set and then closes this screen, so no screen for the
	 * unbound device stays open.
	 */
	public void CancelBind(View v) {
		if (v.getId() == R.id.cancelBind) {
			DialogUtil.showConfirmDialog(currentActivity, "确认解除绑定设备？", new DialogUtil.ConfirmCancelInterface() {
				@Override
				public void onConfirm() {
					showDefaultLoading();
					HttpService.unbindDevice(deviceDid, new HttpUtil.ResponseCallBack() {
						@Override
						public void onSuccess(String response) {
							LogUtil.debug("HTTP_TAG", "++++++++++++++" + response);
							ToastUtil.showToast("解绑成功");
							if (DeviceInfoActivity.instance != null) {
								DeviceInfoActivity.instance.finish();
							}
							finish();
							hideLoading();
						}

						@Override
						public void onFailure2(String msg) {
							ToastUtil.showToast("解绑失败");
							hideLoading();
						}
					});
				}

				@Override
				public void onCancel() {

				}
			});
		}
	}

}
