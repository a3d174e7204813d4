/*
 * Renders a home-screen row of up to three device tiles plus an add tile, and routes taps on them.
 * The constructor looks up the views and wires the add button. bind(homeItem) wires the three tile
 * handlers to the item's device list, fills icon and name for the first three devices at most, and
 * shows the add tile only when fewer than three exist. A tile tap, when logged in, asks
 * HttpService for plug info by the device's uuid. On status 1 it records the plug and opens
 * WebDeviceDetailActivity with a URL carrying token, topic, uuid and did.
 */
package com.calretec.action.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.R;
import com.calretec.action.activity.DistributionStepActivity;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.activity.WebDeviceDetailActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.HomeItem;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.JListKit;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;

import java.util.List;

public class DeviceHolder {

	Context context;

	NetworkImageView oneIcon;
	NetworkImageView twoIcon;
	NetworkImageView threeIcon;
	ImageView addIcon;
	LinearLayout oneLayout;
	LinearLayout twoLayout;
	LinearLayout threeLayout;
	LinearLayout addLayout;
	TextView oneName;
	TextView twoName;
	TextView threeName;

	/**
	 * Views are looked up only when v is non-null, but bindAddClick dereferences addIcon
	 * unconditionally, so a non-null v is effectively required.
	 */
	public DeviceHolder(Context context, View v) {
		this.context = context;
		if (v != null) {

			oneIcon = ((NetworkImageView) v.findViewById(R.id.device_one_icon));
			twoIcon = ((NetworkImageView) v.findViewById(R.id.device_two_icon));
			threeIcon = ((NetworkImageView) v.findViewById(R.id.device_three_icon));

			addIcon = (ImageView) v.findViewById(R.id.device_add);
			oneLayout = (LinearLayout) v.findViewById(R.id.device_one);
			twoLayout = (LinearLayout) v.findViewById(R.id.device_two);
			threeLayout = (LinearLayout) v.findViewById(R.id.device_three);
			addLayout = (LinearLayout) v.findViewById(R.id.device_add_layout);
			oneName = (TextView) v.findViewById(R.id.device_one_name);
			twoName = (TextView) v.findViewById(R.id.device_two_name);
			threeName = (TextView) v.findViewById(R.id.device_three_name);
		}
		bindAddClick();
	}
	/**
	 * Maps a type/brand pair to a relative HTML page under plug/ by exact, case-sensitive equals,
	 * returning null when nothing matches; for example type 电烤箱 with brand BrJugz yields
	 * plug/IOTOven/html/IOTMyOven.html, and a null plugType throws on the first equals.
	 */
	private String getPlugPage(String plugType,String brand) {
		String plugPage = null;

		if(plugType.equals("牛排机") && brand.equals("XBNPJ")) {
			plugPage = "plug/IOTSteak/html/IOTSteakHome.html";
		} else if(plugType.equals("面包机") && brand.equals("XBMBJA")) {
			plugPage = "plug/IOTBread/html/IOTBreadMain.html";
		} else if(plugType.equals("面包机") && brand.equals("POOvcN")) {
			plugPage = "plug/IOTBreadSecond/html/IOTBreadSecondMainNew.html";
		} else if(plugType.equals("电开关") && brand.equals("KR6v6n")) {
			plugPage = "plug/IOTCCDSwitch/html/IOTSwitchMain.html";
		} else if(plugType.equals("电水壶") && brand.equals("XBSHUA")) {
			plugPage = "plug/IOTKettle/html/IOTKettleMain.html";
		} else if(plugType.equals("壁挂炉") && brand.equals("3YbwyU")) {
			plugPage = "plug/IOTWallHangingFurnace/html/IOTWallHangingFurnaceHome.html";
		} else if(plugType.equals("牛排机") && brand.equals("ogN1u7")) {
			plugPage = "plug/IOTSteakSecond/html/IOTSteakSecondMySteak.html";
		} else if(plugType=="电烤箱" && brand=="BrJugz") {
			plugPage = "plug/IOTOven/html/IOTMyOven.html";
		} else if(plugType.equals("电烤箱") && brand.equals("BrJugz")) {
			plugPage = "plug/IOTOven/html/IOTMyOven.html";
		}
		return plugPage;
	}

	/**
	 * The add tap chooses between DistributionStepActivity and LoginActivity from the
	 * application's loggedIn flag; any exception from starting either is caught and printed so the
	 * tap cannot crash the list.
	 */
	private void bindAddClick() {
		addIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (EJYApplication.getInstance().loggedIn) {
						DistributionStepActivity.start(context);
					} else {
						LoginActivity.start(context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Works only when context is a HomeActivity, because the progress dialog methods belong to it;
	 * any other context just logs. The progress shown here is dismissed first thing in the
	 * callback, whatever the outcome.
	 */
	private void openPlugDetail(final String image, final String did,final String uuid) {
		if (context != null && context instanceof HomeActivity) {
			((HomeActivity) context).showProgress("加载中...");
			new HttpService(context).getPlugInfo(uuid, new HttpUtil.ResponseResultHandler<PlugEntity>() {
				@Override
				public void onResult(boolean success, PlugEntity plug) {
					((HomeActivity) context).dismissProgress();
					// The success flag is not consulted; a null plug or a status string that
					// parses to anything but 1 shows the toast, and a non-numeric status throws
					// NumberFormatException.
					if (plug == null || Integer.parseInt(plug.getStatus())!=1) {
						ToastUtil.showToast("插件不存在...");
					} else {
						Intent intent = new Intent((HomeActivity) context, WebDeviceDetailActivity.class);
						intent.setAction("device native to web");
						intent.putExtra("did",Integer.parseInt(did));
						intent.putExtra("url", plug.data.url + "?token=" + EJYApplication.getInstance().getLoginUser().getToken() + "&topic=" + AppUtil.getOrCreateTopic() + "&uuid=" + uuid+"&did="+did);
						// The plug is stored through PlugManagerDao with the device icon as its
						// image before the detail activity starts.
						PlugManagerDao.getInstance().insertPlug(plug.data.plugId,image,plug.data.plugName,plug.data.plugVersion, 0,plug.data.plugPath);
						context.startActivity(intent);
					}
				}
			});
		} else {
			LogUtil.debug("context 错误,必须不为空并且为 HomeActivity 实例");
		}
	}

	/**
	 * Each tile reads its fixed index 0, 1 or 2 at tap time, not at bind time; bind hides tiles
	 * past the list's size, so visible tiles always have an entry. Taps do nothing while
	 * LoginResult reports logged out.
	 */
	private void bindItemClicks(final List<DeviceEntityList.DeviceEntity> entities) {
		oneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pType = entities.get(0).type;
				String cUuid = entities.get(0).uuid;
				String cDid = entities.get(0).did;
				if(LoginResult.getInstance(context).isLoggedIn()) {
					getPlugPage(pType,cUuid);
					openPlugDetail(entities.get(0).icon,cDid,cUuid);
				}
			}
		});
		twoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pType = entities.get(1).type;
				String cUuid = entities.get(1).uuid;
				String cDid = entities.get(1).did;
				if(LoginResult.getInstance(context).isLoggedIn()) {
					getPlugPage(pType,cUuid);
					openPlugDetail(entities.get(1).icon,cDid,cUuid);
				}
			}
		});
		threeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pType = entities.get(2).type;
				String cUuid = entities.get(2).uuid;
				String cDid = entities.get(2).did;
				if(LoginResult.getInstance(context).isLoggedIn()) {
					getPlugPage(pType,cUuid);
					openPlugDetail(entities.get(2).icon,cDid,cUuid);
				}
			}
		});
	}

	/**
	 * Example: five devices give length 3, all three tiles filled and the add tile hidden; two
	 * devices give length 2, tiles one and two shown, tile three gone, add tile shown. When
	 * JListKit reports the list empty, all three tiles hide and only the add tile shows.
	 */
	public void bind(HomeItem homeItem) {
		List<DeviceEntityList.DeviceEntity> devices = homeItem.getDevices();
			bindItemClicks(devices);
			// -1 means there is no tile to fill, so the loop below is skipped.
			int length = -1;

			if (JListKit.isEmpty(devices)) {
				addLayout.setVisibility(View.VISIBLE);
				oneLayout.setVisibility(View.GONE);
				twoLayout.setVisibility(View.GONE);
				threeLayout.setVisibility(View.GONE);
			} else {
				if (devices.size() <= 3 && devices.size() > 0) {
					length = devices.size();
				} else if (devices.size() == 0) {
					length = -1;
				} else if (devices.size() > 3) {
					length = 3;
				} else {
					addLayout.setVisibility(View.VISIBLE);
				}
			}
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					// Hiding later tiles at i == 0 and i == 1 clears visibility left from an
					// earlier bind; later iterations show them again only if the list reaches that
					// index.
					if (i == 0) {
						oneLayout.setVisibility(View.VISIBLE);
						twoLayout.setVisibility(View.GONE);
						threeLayout.setVisibility(View.GONE);
							// An empty icon URL falls back to bg_default; otherwise the
							// NetworkImageView loads it through the application's shared
							// imageLoader.
							if (TextUtils.isEmpty(devices.get(i).icon)) {
								oneIcon.setImageResource(R.mipmap.bg_default);
							} else {
								oneIcon.setImageUrl(devices.get(i).icon, EJYApplication.getInstance().imageLoader);
							}
						// Without a nickname, the label is brand and type joined with no
						// separator.
						if (StringUtil.isBlank(devices.get(i).nickName)) {
							oneName.setText(devices.get(i).brand+devices.get(i).type);
						} else {
							oneName.setText(devices.get(i).nickName);
						}
					} else if (i == 1) {
						twoLayout.setVisibility(View.VISIBLE);
						threeLayout.setVisibility(View.GONE);
							if (TextUtils.isEmpty(devices.get(i).icon)) {
								twoIcon.setImageResource(R.mipmap.bg_default);
							} else {
								twoIcon.setImageUrl(devices.get(i).icon, EJYApplication.getInstance().imageLoader);
							}
						if (StringUtil.isBlank(devices.get(i).nickName)) {
							twoName.setText(devices.get(i).brand+devices.get(i).type);
						} else {
							twoName.setText(devices.get(i).nickName);
						}
					} else if (i == 2) {
						threeLayout.setVisibility(View.VISIBLE);
							if (TextUtils.isEmpty(devices.get(i).icon)) {
								threeIcon.setImageResource(R.mipmap.bg_default);
							} else {
								threeIcon.setImageUrl(devices.get(i).icon, EJYApplication.getInstance().imageLoader);
							}
						if (StringUtil.isBlank(devices.get(i).nickName)) {
							threeName.setText(devices.get(i).brand+devices.get(i).type);
						} else {
							threeName.setText(devices.get(i).nickName);
						}
					}
				}
			}
			// Decides the add tile's final visibility, overriding anything set above: it shows
			// only below three devices.
			if (devices.size()>=3) {
				addLayout.setVisibility(View.GONE);
			} else {
				addLayout.setVisibility(View.VISIBLE);
			}
	}


}
