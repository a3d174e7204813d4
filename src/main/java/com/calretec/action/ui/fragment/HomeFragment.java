/*
 * Builds a home screen with a banner pager and its dot indicators, plus three horizontal rows for
 * devices, shop products and recipes, all filled from HTTP responses. initViews wires the views
 * and stores each row's HorizontalScrollView through bindSection. loadAllData then sends the
 * banner, device, food and shop requests, and each callback rebuilds its own part, with the rows
 * going through fillScrollView and createItemView. The row fields and pullRefreshScrollView are
 * only set in initViews, so the loading methods need initViews to have run first. A full reload
 * happens on pull and whenever the fragment becomes visible; showing a hidden fragment reloads
 * only the device row.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.entity.BannerResponseEntity;
import com.calretec.action.entity.BoundDeviceEntity;
import com.calretec.action.entity.FoodRecommendResponseEntity;
import com.calretec.action.entity.HomeFragmentHorizontalScrollViewEntity;
import com.calretec.action.entity.ShopRecommendResponseEntity;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.ui.activity.AddDevicesActivity;
import com.calretec.action.ui.activity.MainActivity;
import com.calretec.action.ui.activity.MessageActivity;
import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.activity.SearchActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.ImageViewPager;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.DrawableUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    /**
     * The pager shows one banner per page, and dotParentLayout holds one dot view per banner in
     * the same order, so page indexes and child indexes line up.
     */
    ImageViewPager viewPager;
    LinearLayout dotParentLayout;
    private PullToRefreshScrollView pullRefreshScrollView;

    /**
     * Starts empty, so the page listeners find nothing before the first banner response;
     * setBanners replaces it with the response list.
     */
    private List<BannerResponseEntity.DataEntity> bannerList = new ArrayList<>(4);
    /**
     * Set in initViews; fillScrollView and createItemView compare a row against deviceScrollView
     * by reference to tell the device row from the others.
     */
    private HorizontalScrollView deviceScrollView, shopScrollView, foodScrollView;

    /**
     * Devices use the common layout and other entities use the food/shop layout; the image is
     * capped at 64dp. A device with a did gets 8dp padding, its loaded image and a title. A device
     * without one gets 16dp padding, the add icon and no title. The background follows the parent
     * row, not the entity type.
     */
    private View createItemView(HorizontalScrollView parentScrollView, final HomeFragmentHorizontalScrollViewEntity entity) {
        View itemView;
        if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Device) {
            itemView = View.inflate(getActivity(), R.layout.adapter_horizontal_scroll_view_home_fragment_common, null);
        } else {
            itemView = View.inflate(getActivity(), R.layout.adapter_horizontal_scroll_view_home_fragment_food_shop, null);
        }

        ImageView iv = (ImageView) ViewUtil.findView(itemView, R.id.iv);
        iv.setMaxWidth(DimenUtil.dpToPx(64));
        iv.setMaxHeight(DimenUtil.dpToPx(64));
        TextView tvTitle = (TextView) ViewUtil.findView(itemView, R.id.tvTitle);
        TextView tvPrice = (TextView) ViewUtil.findView(itemView, R.id.tvPrice);
        if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Device) {
            if (StringUtil.isNotEmpty(((HomeFragmentHorizontalScrollViewEntity.Device) entity).did)) {
                int padding = DimenUtil.dpToPx(8);
                iv.setPadding(padding, padding, padding, padding);
                ViewUtil.loadImage(entity.image, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, iv);
                tvTitle.setText(entity.title);
            } else {
                int padding = DimenUtil.dpToPx(16);
                iv.setPadding(padding, padding, padding, padding);
                iv.setImageResource(R.mipmap.ic_add_gray);
            }
        } else {
            ViewUtil.loadImage(entity.image, false, R.mipmap.image_loading_bg, R.mipmap.ic_no_device, iv);
            tvTitle.setText(entity.title);
        }
        iv.setBackgroundResource(parentScrollView == deviceScrollView ? R.drawable.shape_circle_big_black_home : R.drawable.selector_press_on_transparent_bg);

        // Only Shop items show the price view, in red, so food and device items keep the layout's
        // default visibility for it.
        if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Shop) {
            tvPrice.setTextColor(0xFFFE3824);
            tvTitle.setText(((HomeFragmentHorizontalScrollViewEntity.Shop) entity).title);
            tvPrice.setText(((HomeFragmentHorizontalScrollViewEntity.Shop) entity).price);
            tvPrice.setVisibility(View.VISIBLE);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Device) {
                    // A device without a did, such as the placeholder, leads to adding a device
                    // instead of opening a device page.
                    if (StringUtil.isNotEmpty(((HomeFragmentHorizontalScrollViewEntity.Device) entity).did)) {
                        DeviceUtil.openDeviceHome(getActivity(), ((HomeFragmentHorizontalScrollViewEntity.Device) entity).uuid, ((HomeFragmentHorizontalScrollViewEntity.Device) entity).did);
                    } else {
                        gotoAddDevices();
                    }
                } else if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Food) {
                    // For example, an id of "42" gives FOOD_DETAIL + "42?rootType=2", which is
                    // opened in the web view activity.
                    String url = Constant.Url.FOOD_DETAIL + ((HomeFragmentHorizontalScrollViewEntity.Food) entity).id + "?rootType=2";
                    openActivityWithExtras2(WebViewDeviceHomePagerActivity.class, "DEVICE_URL", url);
                } else if (entity instanceof HomeFragmentHorizontalScrollViewEntity.Shop) {
                    // The product URL stored in the Shop entity is handed to ShopActivity under
                    // "SHOP_URL".
                    openActivityWithExtras2(ShopActivity.class, "SHOP_URL", ((HomeFragmentHorizontalScrollViewEntity.Shop) entity).url);
                }
            }
        });

        return itemView;
    }

    /**
     * Each section is found by layoutId, because all sections reuse the same tvTitle, tvMore and
     * horizontalScrollView ids. tabIndex is the MainActivity tab that "more" switches to; hosted by the
     * older HomeActivity (首页 智能 美食 商城 我的), "more" switches to its tab of the same name.
     */
    private HorizontalScrollView bindSection(int layoutId, String title, final int tabIndex) {
        // The container is looked up by layoutId, and the title and "more" view are then searched
        // only inside it.
        LinearLayout ll = (LinearLayout) ViewUtil.findView(rootView, layoutId);
        ViewUtil.setText(ll, R.id.tvTitle, title);
        // The device section (tabIndex 1) hides "more"; its listener is still set but the view
        // cannot be tapped.
        if (tabIndex == 1) {
            ViewUtil.findView(ll, R.id.tvMore).setVisibility(View.GONE);
        }
        ViewUtil.findView(ll, R.id.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof HomeActivity) {
                    HomeActivity home = (HomeActivity) getActivity();
                    // Maps 1 to robotTab, 2 to shopTab and any other value to foodTab; initViews
                    // passes 3 for the food section.
                    home.tabClickListener.onClick(tabIndex == 1 ? home.robotTab : tabIndex == 2 ? home.shopTab : home.foodTab);
                } else {
                    ((MainActivity) getActivity()).selectTab(tabIndex);
                }
            }
        });
        // The scroll view id is shared by all sections, so it is resolved inside layoutId.
        return (HorizontalScrollView) ViewUtil.findView(rootView, R.id.horizontalScrollView, layoutId);
    }

    /**
     * A null list means no devices or a failed device request, and it shows a single "添加设备"
     * button. A non-null list builds one item per entry. The row is cleared first so that repeated
     * loads replace the items instead of adding to them.
     */
    private void fillScrollView(HorizontalScrollView parentScrollView, List<HomeFragmentHorizontalScrollViewEntity> list) {
        LinearLayout ll = (LinearLayout) ViewUtil.findView(parentScrollView, R.id.llHorizontalScrollView);
        ll.removeAllViews();
        if (list == null) {
            TextView textView = new TextView(getContext());
            // The button is one third of the screen wide with a one-third left margin, which
            // centres it horizontally; its top margin is a quarter of its 48dp height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(App.getInstance().screenWidth / 3, DimenUtil.dpToPx(48));
            layoutParams.setMargins(App.getInstance().screenWidth / 3, DimenUtil.dpToPx(48) / 4, 0, 0);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(ValueUtil.getColor(R.color.colorPrimary));
            textView.setBackground(DrawableUtil.createDefaultDrawable());
            textView.setText("添加设备");
            // 17 is Gravity.CENTER, the value of CENTER_VERTICAL (16) combined with
            // CENTER_HORIZONTAL (1).
            textView.setGravity(17);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoAddDevices();
                }
            });
            ll.addView(textView);
        } else {
            // spacing that lets four items share the screen width evenly
            double margin = (App.getInstance().screenWidth - ValueUtil.getDimension(R.dimen.horizontal_scroll_view_home_fragment_item_size) * 4.0) / (Math.floor(4d) + 1);
            if (CollectionUtil.isNotEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    View itemView = createItemView(parentScrollView, list.get(i));
                    // Every item gets left padding. In the shop and food rows the last item also
                    // gets right padding, so it does not touch the screen edge.
                    if (i == list.size() - 1 && parentScrollView != deviceScrollView)
                        itemView.setPadding((int) margin, itemView.getPaddingTop(), (int) margin, itemView.getPaddingBottom());
                    else
                        itemView.setPadding((int) margin, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
                    ll.addView(itemView);
                }
            }
            // The device row always ends with an add placeholder, a Device with no did, even when
            // the list is empty. Shop and food rows with an empty list stay blank.
            if (parentScrollView == deviceScrollView)
                ll.addView(createItemView(parentScrollView, new HomeFragmentHorizontalScrollViewEntity.Device()));
        }
    }


    /**
     * Expects a non-null list; both callers pass a non-empty one. One dot is built per banner with
     * 15px side margins, the first dot is focused, and the pager gets the banner URLs in the same
     * order.
     */
    private void setBanners(List<BannerResponseEntity.DataEntity> bannerList) {
        this.bannerList = bannerList;
        dotParentLayout.removeAllViews();
        List<String> imgUrlList = new ArrayList<>(bannerList.size());
        int dotSize = DimenUtil.dpToPx(8);
        LinearLayout.LayoutParams dotLayoutParams;
        for (int i = 0; i < bannerList.size(); i++) {
            View dotImg = new View(getContext());
            dotLayoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);//背景图片大小
            dotLayoutParams.setMargins(15, 0, 15, 0);//底部点的间距
            dotImg.setLayoutParams(dotLayoutParams);
            dotImg.setBackgroundResource(i == 0 ? R.drawable.point_bg_focus : R.drawable.point_bg_normal);
            dotParentLayout.addView(dotImg);
            imgUrlList.add(bannerList.get(i).bannerUrl);
        }
        viewPager.setBitmapList(imgUrlList);
    }

    /**
     * On a failed request, an unsuccessful parse or an empty device list, the row falls back to
     * the add-device button through fillScrollView(null).
     */
    private void loadDeviceList() {
        LogUtil.debug("HTTP_TAG", "--------------------------------------------HomeFragment 页面的列表");
        HttpService.getMyDevices(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseStr) {
                LogUtil.debug("HTTP_TAG", "--------------------------------------------HomeFragment 页面的列表");
                if (HttpService.isFailed(responseStr)) {
                    onFailure2(HttpService.getErrorMessage(responseStr));
                    fillScrollView(deviceScrollView, null);
                } else {
                    BoundDeviceEntity entity = JsonUtil.fromJson(responseStr, BoundDeviceEntity.class);
                    if (entity != null && entity.isSuccess() && CollectionUtil.isNotEmpty(entity.deviceList)) {
                        List list = new ArrayList(entity.deviceList.size());
                        for (BoundDeviceEntity.DeviceEntity deviceEntity : entity.deviceList) {
                            // The name falls back to brand followed by type when it is empty, so
                            // brand "A" and type "B" give the title "AB".
                            list.add(new HomeFragmentHorizontalScrollViewEntity.Device(deviceEntity.image, StringUtil.defaultIfEmpty(deviceEntity.name, deviceEntity.brand + deviceEntity.type), deviceEntity.uuid, deviceEntity.did));
                        }
                        fillScrollView(deviceScrollView, list);
                    } else {
                        fillScrollView(deviceScrollView, null);
                    }
                }
            }
        });
    }

    /**
     * Sends four requests at once, and each callback fills its own section. The refresh indicator
     * is closed as soon as the requests are sent, without waiting for the responses.
     */
    private void loadAllData() {
        HttpService.getBanners(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseStr) {
                if (HttpService.isFailed(responseStr)) {
                    onFailure2(HttpService.getErrorMessage(responseStr));
                } else {
                    BannerResponseEntity entity = JsonUtil.fromJson(responseStr, BannerResponseEntity.class);
                    if (entity != null && entity.isSuccess() && CollectionUtil.isNotEmpty(entity.data))
                        setBanners(entity.data);
                }
            }
        });

        // Without a token, the device list is requested anyway after a 500 ms delay, whether or
        // not a token exists by then.
        if (StringUtil.isNotEmpty(App.Intent_data.token))
            loadDeviceList();
        else
            pullRefreshScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDeviceList();
                }
            }, 500);


        HttpService.getOrderList(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseStr) {
                // A blank or unsuccessful response returns early, so the food row keeps whatever
                // it showed before.
                if (StringUtil.isBlank(responseStr))
                    return;
                FoodRecommendResponseEntity entity = JsonUtil.fromJson(responseStr, FoodRecommendResponseEntity.class);
                if (entity != null && entity.isSuccess() && entity.data != null && CollectionUtil.isNotEmpty(entity.data.list)) {
                    List<HomeFragmentHorizontalScrollViewEntity> list = new ArrayList<>(entity.data.list.size());
                    for (FoodRecommendResponseEntity.DataEntity.ListEntity listEntity : entity.data.list) {
                        // The id is turned into a string by concatenating it with an empty string.
                        list.add(new HomeFragmentHorizontalScrollViewEntity.Food(listEntity.coverImg, listEntity.title, listEntity.id + ""));
                    }
                    fillScrollView(foodScrollView, list);
                }
            }
        });

        HttpService.getAllCategories(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String responseStr) {
                // the response is a bare array, so it is wrapped into an object before parsing
                ShopRecommendResponseEntity entity = JsonUtil.fromJson("{\"data\":" + responseStr + "}", ShopRecommendResponseEntity.class);
                // Unlike the other callbacks, this one checks no success flag, only that the
                // wrapped array parsed into a non-empty list.
                if (entity != null && CollectionUtil.isNotEmpty(entity.data)) {
                    List<HomeFragmentHorizontalScrollViewEntity> list = new ArrayList<>(entity.data.size());
                    for (ShopRecommendResponseEntity.DataEntity dataEntity : entity.data) {
                        // The product field becomes the Shop entity's URL, which the item click
                        // later opens.
                        list.add(new HomeFragmentHorizontalScrollViewEntity.Shop(dataEntity.image, dataEntity.productName, dataEntity.saleprice, dataEntity.product));
                    }
                    fillScrollView(shopScrollView, list);
                }
            }
        });
        pullRefreshScrollView.onRefreshComplete();
    }

    private void gotoAddDevices() {
        openActivityIfLoggedIn(AddDevicesActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The no-double-click listener is shared by the search box, scan and message views. Scan
        // starts the QR scanner for request code 100.
        OnNoDoubleClickListener onNoDoubleClickListener = new OnNoDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.vgSearch:
                    case R.id.etSearch:
                        openActivity(SearchActivity.class);
                        break;
                    case R.id.ivScan:
                        intent.setClass(getContext(), QRCodeScannerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 100);
                        break;
                    case R.id.vgMessage:
                        openActivity(MessageActivity.class);
                        break;
                }
            }
        };

        ViewUtil.setOnClickListeners(rootView, onNoDoubleClickListener, R.id.vgSearch, R.id.etSearch, R.id.ivScan, R.id.vgMessage);

        viewPager = (ImageViewPager) ViewUtil.findView(rootView, R.id.viewPager);
        dotParentLayout = (LinearLayout) ViewUtil.findView(rootView, R.id.llDotParent);
        // Every dot is reset, then the dot at viewPager.getCurrentItem() is focused instead of
        // currentPageIndex. This depends on dot count matching bannerList size, which setBanners
        // keeps in step.
        viewPager.setOnPageChangedListener(new ImageViewPager.onPageChangedListener() {
            @Override
            public void onPageChanged(int currentPageIndex) {
                for (int i = 0; i < bannerList.size(); i++) {
                    dotParentLayout.getChildAt(i).setBackgroundResource(R.drawable.point_bg_normal);
                }
                dotParentLayout.getChildAt(viewPager.getCurrentItem()).setBackgroundResource(R.drawable.point_bg_focus);
            }
        });
        viewPager.setOnPageClickListener(new ImageViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {
                // The banner position indexes bannerList directly, and its bannerLocation is
                // opened in ShopActivity.
                openActivityWithExtras2(ShopActivity.class, "SHOP_URL", bannerList.get(position).bannerLocation);
            }
        });
        viewPager.setEnabledAutoScroll(3000);
        viewPager.setRecyclable(true);


        pullRefreshScrollView = (PullToRefreshScrollView) ViewUtil.findView(rootView, R.id.pull_refresh_scrollview);
        // A pull reloads banners and all three rows.
        pullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadAllData();
            }
        });


        // The tab indexes 1, 2 and 3 decide both the hidden "more" view and which tab "more"
        // switches to.
        deviceScrollView = bindSection(R.id.llTitleAndHorizontalScrollViewDevice, "智能设备", 1);
        shopScrollView = bindSection(R.id.llTitleAndHorizontalScrollViewShop, "商城", 2);
        foodScrollView = bindSection(R.id.llTitleAndHorizontalScrollViewFood, "食谱推荐", 3);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the device row is reloaded when the fragment is shown again. Banners and
        // recommendations reload only on pull or in onVisibilityChanged.
        if (!hidden) {
            // Uses the same token check and 500 ms delay as loadAllData.
            if (StringUtil.isNotEmpty(App.Intent_data.token))
                loadDeviceList();
            else
                pullRefreshScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDeviceList();
                    }
                }, 500);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (pullRefreshScrollView.isRefreshing()) {
            pullRefreshScrollView.onRefreshComplete();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) loadAllData();
    }

}
