/*
 * Drives an endlessly scrolling banner. The pager reports Integer.MAX_VALUE pages, and each page
 * maps to a banner entity by taking the position modulo the list size, so the banners repeat in
 * order. Each page inflates fragment_head_item, loads the banner through the shared
 * AsyncImageLoader at screen width by 200 dp, and forwards taps to the listener set with
 * setOnItemClickListener, passing the entity index.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.BinnerIconList;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.JListKit;

import java.util.ArrayList;
import java.util.List;

public class HeadImgAdapter extends PagerAdapter {

    private List<ImageView> views = new ArrayList<>();

    private LayoutInflater inflater = null;
    private OnItemClickListener clickListener;
    private Context context;
    private List<BinnerIconList.BinnerIconEntity> entities = JListKit.newList();

    public HeadImgAdapter(Context context, List<BinnerIconList.BinnerIconEntity> entities) {
        this.context = context;
        this.entities = entities;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reporting the largest int lets the pager keep advancing far past the end of the entity
        // list. Positions wrap back onto the list in instantiateItem.
        return Integer.MAX_VALUE;
    }

    // 利用instantiateItem()添加view，重写并且将自定义的view返回
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.fragment_head_item, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.viewPager_item_img);
        // With an empty list the page is still added to the pager, but it shows only the layout's
        // own content and gets no click listener.
        if (entities.size() > 0) {
            imageView.setTag(entities.get(position % entities.size()).bannerUrl);
            String url = entities.get(position % entities.size()).bannerUrl;
            // The loader is shared, so both placeholder images are set again before each banner
            // request.
            AsyncImageLoader.getInstance(context).setLoadingImage(R.mipmap.bg_default);
            AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.bg_default);
            AsyncImageLoader.getInstance(context).displayImage(view, imageView,url, EJYApplication.getInstance().screenWidth, DisplayTool.dpToPx(context, 200.0F), 2);
            // Example: with 3 banners, positions 1, 4 and 7 all give index 1, so the listener sees
            // the entity index and not the pager position.
            final int entityIndex = position % entities.size();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setOnItemClickListener must have been called before any banner is tapped,
                    // because this call goes straight to the stored listener.
                    clickListener.onItemClick(v, entityIndex);
                }
            });
        }
        ((ViewPager) container).addView(view); // 向容器添加view
        return view;
    }

    // 销毁对应位置中的对象。
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * 设置图片的点击事件
     *
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    // 判断instantiateItem()产生的view和current
    // view之间的对应关系。
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        // instantiateItem returns the page view itself as its key object, so identity comparison
        // is enough to match them.
        return arg0 == arg1;
    }

    /**
     * Tap callback for banner pages; ShopHeadImgAdapter reuses this same interface.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
