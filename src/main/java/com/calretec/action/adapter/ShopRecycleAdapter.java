/*
 * Builds a shop page as a RecyclerView list of 15 rows in a staggered grid. Row 0 is an image
 * carousel, rows 1 and 8 are section titles, rows 2–7 are product cells and rows 9–14 are sale
 * cells. getItemViewType maps each position to a view-type code. onCreateViewHolder picks a layout
 * from that code, and onBindViewHolder sets the row's span and then fills it from the item at the
 * same index in items. The carousel holder stores its ViewPager and dots layout in adapter fields,
 * and bannerHandler reads the pager when it steps the carousel on a timer.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.entity.RecycleItem;
import com.calretec.action.entity.ShopHeadImgTag;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.JListKit;
import com.loonggg.rvbanner.lib.RecyclerViewBanner;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.widget.StaggeredGridLayoutManager;
import org.lucasr.twowayview.widget.TwoWayView;

public class ShopRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;//上下文
    /**
     * Set by HolderSlider's constructor, so it stays null until a carousel row has been created.
     * bannerHandler dereferences it on message 1.
     */
    public ViewPager bannerPager;//轮播图
    public LinearLayout bannerDotsLayout;//轮播点
    private List<Object> placeholderObjects = JListKit.newList();
    List<String> bannerImageUrls = JListKit.newList();
    /**
     * The constructor replaces this list with the caller's list, so the two share changes. Row i
     * reads items.get(i).
     */
    List<RecycleItem> items = JListKit.newList();//显示内容的容器
    public class HolderSlider extends RecyclerView.ViewHolder {
        //轮播图
        public RecyclerViewBanner banner;


        /**
         * Writes the adapter-level bannerPager and bannerDotsLayout rather than holder fields. If
         * a second carousel holder is ever created, the last one created wins.
         */
        public HolderSlider(View itemView) {
            super(itemView);
            /** 轮播图 */
            bannerPager = (ViewPager) itemView.findViewById(R.id.viewpager_head_show);
            bannerDotsLayout = (LinearLayout) itemView.findViewById(R.id.ll_head_show_dots);
            banner = (RecyclerViewBanner) itemView.findViewById(R.id.rv_banner);


        }

    }

    //    类型2
    public class HolderType2 extends RecyclerView.ViewHolder {
        //品牌图片
        public ImageView image;
        //设备名
        public TextView deviceName;
        //详情
        public TextView info;
        //型号
        public TextView model;
        //打折价格
        public TextView salePrice;
        //品牌价格
        public TextView price;


        public HolderType2(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.item_img_type2);
            /** 设备名 */
            deviceName = (TextView) itemView.findViewById(R.id.item_tv_type2_device);
            info = (TextView) itemView.findViewById(R.id.item_tv_type2_info);
            model = (TextView) itemView.findViewById(R.id.item_tv_type2_model);
            /** 打折价格 */
            salePrice= (TextView) itemView.findViewById(R.id.item_tv_type2_sale_price);
            /** 品牌价格 */
            price = (TextView) itemView.findViewById(R.id.item_tv_type2_price);
            // Strike-through is added to the existing paint flags of this text.
            price.getPaint().setFlags(price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    /**
     * Used for both title rows (positions 1 and 8); it shows only the item's title.
     */
    public class HolderType2Head extends RecyclerView.ViewHolder {
        public TextView tagText;

        public HolderType2Head(View itemView) {
            super(itemView);
            tagText = (TextView) itemView.findViewById(R.id.tv_tag_txt);
        }
    }

    //    类型3
    public class HolderType3 extends RecyclerView.ViewHolder {
        //品牌图片
        public ImageView image;
        //设备名
        public TextView deviceName;
        //详情
        public TextView info;
        //打折价格
        public TextView salePrice;
        //品牌价格
        public TextView price;


        public HolderType3(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.item_img_type2);
            /** 设备名 */
            deviceName = (TextView) itemView.findViewById(R.id.item_tv_type2_device);
            info = (TextView) itemView.findViewById(R.id.item_tv_type2_info);
            /** 打折价格 */
            salePrice= (TextView) itemView.findViewById(R.id.item_tv_type2_sale_price);
            /** 品牌价格 */
            price = (TextView) itemView.findViewById(R.id.item_tv_type2_price);
            // As in HolderType2, strike-through is added to the other paint flags.
            price.getPaint().setFlags(price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    /**
     * The page index that message 1 moves the pager to. It only grows on each tick, and message 4
     * can overwrite it with msg.arg1.
     */
    int currentBannerPosition = 0;
    private int count = 0;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * adapter, so handleMessage runs on that thread.
     */
    Handler bannerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //                用于轮播图
            if(bannerHandler.hasMessages(1)) {
                bannerHandler.removeMessages(1);
            }
            switch(msg.what){
                case 1:
                    // Advances the pager one page, then reschedules itself. For example, with the
                    // position at 4, the pager goes to page 5 and the next tick comes 3000 ms
                    // later.
                    currentBannerPosition++;
                    bannerPager.setCurrentItem(currentBannerPosition);
                    bannerHandler.sendEmptyMessageDelayed(1, 3000);
                    break;

                // Restarts the timer without moving the pager. The first advance happens 3000 ms
                // later.
                case 3:
                    bannerHandler.sendEmptyMessageDelayed(1, 3000);
                    break;

                // Records an externally chosen page from arg1 without scheduling a tick. The
                // pending tick was already removed above, so the carousel stays paused until
                // message 1 or 3 arrives.
                case 4:
                    currentBannerPosition = msg.arg1;
                    break;
            }

        }
    };
    private TwoWayView twoWayView;




    /**
     * twoWayView is kept only to be handed to AsyncImageLoader when product images are displayed.
     */
    public ShopRecycleAdapter(Context c, List<RecycleItem> items,TwoWayView twoWayView){
        this.context = c;
        this.items = items;
        this.twoWayView=twoWayView;
    }
//调整span（占单元格的多少）
    private void adjustSpan(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // The cast requires the row to be laid out by the twoway StaggeredGridLayoutManager; any
        // other layout manager's params would throw ClassCastException here.
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        int viewType = getItemViewType(position);
        switch (viewType) {
            // The carousel, the title rows and the sale rows take span 6. Only product cells
            // (positions 2–7) take span 3, so they sit at a smaller width than the other rows.
            case 65281:
                params.span = 6;
                break;
            case 65282:
            case 65284:
            case 65286:
                params.span = 6;
                break;
            case 65283:
                params.span = 3;
                break;
            default:
                break;
        }

        view.setLayoutParams(params);
    }

    private class Banner {
        /**  轮播图 */
        String url;

        public Banner(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at 15 whatever the size of items. Each bind method catches the
        // IndexOutOfBoundsException when items is shorter, so such rows keep whatever the view
        // held before.
        return 15;
    }

    ShopHeadImgAdapter headImgAdapter = null;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The span is set before the content is bound, on every bind, because a recycled view may
        // carry params from its earlier position.
        adjustSpan(holder, position);
        if (holder instanceof HolderSlider) {
            bindSlider((HolderSlider) holder, position);
        } else if (holder instanceof HolderType2Head) {
            bindType2Head((HolderType2Head) holder, position);
        }else if (holder instanceof HolderType2) {
            bindType2((HolderType2) holder, position);
        }else if (holder instanceof HolderType3) {
            bindType3((HolderType3) holder, position);
        }
    }

    private void bindType3(HolderType3 holder, int position) {
        // Any exception, such as a missing item, is only printed. On a recycled holder the old
        // image and text stay visible.
        try {
            //设置标签
            holder.image.setTag(items.get(position).getImageUrl());
            /** 图片 */
            AsyncImageLoader.getInstance(context).setErrorImage(R.drawable.empty_photo);
            AsyncImageLoader.getInstance(context).displayImage(twoWayView, holder.image,items.get(position).getImageUrl(), DisplayTool.dpToPx(context, 180), DisplayTool.dpToPx(context, 180), 2);
            // Item fields go to the views as written: price text → device name, original price →
            // info, badge → struck-through price, tag → sale price.
            holder.deviceName.setText(items.get(position).getPriceText());
            holder.info.setText(items.get(position).getOriginalPrice());
            holder.price.setText(items.get(position).getBadge());
            holder.salePrice.setText(items.get(position).getTag());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bindType2(HolderType2 holder, int position) {
        Log.i("posistion", "position:" + position);
        try {
            //设置标签
            holder.image.setTag(items.get(position).getImageUrl());
            /** 图片 */
            AsyncImageLoader.getInstance(context).setErrorImage(R.drawable.empty_photo);
            // Images load at 180 dp squared, converted to pixels for this device.
            AsyncImageLoader.getInstance(context).displayImage(twoWayView, holder.image,items.get(position).getImageUrl(), DisplayTool.dpToPx(context, 180), DisplayTool.dpToPx(context, 180), 0);
            /** 设备名 */
            holder.deviceName.setText(items.get(position).getPriceText());
            holder.info.setText(items.get(position).getOriginalPrice());
            // Product cells also fill the model view, from the item's detail URL.
            holder.model.setText(items.get(position).getDetailUrl());
            holder.salePrice.setText(items.get(position).getTag());
            holder.price.setText(items.get(position).getBadge());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bindType2Head(HolderType2Head holder, int position) {
        try {
            holder.tagText.setText(items.get(position).getTitle());
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void bindSlider(HolderSlider holder, final int position) {
        try {
            // One Banner is built per head-image tag, using that tag's getTag() string as the
            // image URL.
            List<ShopHeadImgTag> tags = items.get(position).getHeadImgTags();
            final List<Banner> banners = new ArrayList<>();
            for(int i=0;i<tags.size();i++){
                banners.add(new Banner(tags.get(i).getTag()));
            }

            holder.banner.isShowIndicator(true);
            holder.banner.setRvBannerDatas(banners);
            // The banner library may pass positions beyond the list size, so the index wraps with
            // modulo. For example, position 7 with 3 banners loads banners.get(1). The URL goes
            // through Switcher.host before Glide loads it, with empty_photo shown while loading.
            holder.banner.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
                @Override
                public void switchBanner(int position, ImageView imageView) {
                    Glide
                            .with(imageView.getContext())
                            .load(Switcher.host(banners.get(position%banners.size()).getUrl()))
                            .placeholder(R.drawable.empty_photo)
                            .into(imageView);
                }
            });
            holder.banner.setOnRvBannerClickListener(new RecyclerViewBanner.OnRvBannerClickListener() {
                @Override
                public void onClick(int position) {

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // 0: 轮播图, 1 和 8: 标题, 2-7: 类型2, 9-14: 类型3
    @Override
    public int getItemViewType(int position) {
        // Positions 0–14 map to the codes used by adjustSpan and onCreateViewHolder. Any position
        // from 15 up gets 65287, which creates a product-cell holder.
        if (position == 0)
            return 65281;
        if (position == 1)
            return 65282;
        if(2<=position&&position<=7)
            return 65283;
        if(position == 8)
            return 65284;
        if(9<=position&&position<=14)
            return 65286;
        return 65287;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Both title codes share one layout, and 65285 and 65286 both build sale holders. The
        // span, though, is chosen separately in adjustSpan.
        switch (viewType) {
            case 65281:{
                holder = new HolderSlider(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_slider, viewGroup, false));
                break;}
            case 65283:{
                holder = new HolderType2(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2, viewGroup, false));
                break;}
            case 65285:{
                holder = new HolderType3(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2_sale, viewGroup, false));
                break;}
            case 65286:{
                holder = new HolderType3(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2_sale, viewGroup, false));
                break;}
            case 65282:{
                holder = new HolderType2Head(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2_head, viewGroup, false));
            break;}

          case 65284:{
              holder = new HolderType2Head(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2_head, viewGroup, false));
              break;}
          case 65287:{
                holder = new HolderType2(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_recycle_item_type2, viewGroup, false));
              break;}
            // An unknown code returns null, which RecyclerView rejects when it creates a holder.
            default: {
                // just return null
                Log.d("error", "viewholder is null");
                break;
            }
        };

        return holder;
    }
}
