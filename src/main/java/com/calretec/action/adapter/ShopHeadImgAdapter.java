/*
 * Drives an endless banner of plain image URLs. Like HeadImgAdapter, it reports Integer.MAX_VALUE
 * pages and picks the URL at the position modulo the list size. It loads each image with Glide
 * after passing the URL through Switcher.host. Taps go to a HeadImgAdapter.OnItemClickListener set
 * through setOnItemClickListener.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calretec.action.R;
import com.calretec.action.common.Switcher;
import com.calretec.action.util.JListKit;

import java.util.ArrayList;
import java.util.List;

public class ShopHeadImgAdapter extends PagerAdapter {

    private List<ImageView> views = new ArrayList<>();

    private LayoutInflater inflater = null;
    private HeadImgAdapter.OnItemClickListener clickListener;
    private Context context;
    private List<String> urls = JListKit.newList();

    public ShopHeadImgAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The largest int lets the pager keep going well past the URL list, which instantiateItem
        // wraps with the modulo.
        return Integer.MAX_VALUE;
    }

    // 利用instantiateItem()添加view，重写并且将自定义的view返回
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.fragment_head_item, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.viewPager_item_img);
        // With no URLs the page is still added to the pager, but without an image request or a
        // click listener.
        if (urls.size() > 0) {
            // Example: with 4 URLs, page 9 uses the URL at index 1, which is also stored as the
            // image's tag.
            imageView.setTag(urls.get(position % urls.size()));
            String url = urls.get(position % urls.size());
            Glide.with(context).load(Switcher.host(url)).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the pager position as given, which can be far larger
                    // than the URL count. It must be set before any image is tapped.
                    clickListener.onItemClick(v, position);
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
    public void setOnItemClickListener(HeadImgAdapter.OnItemClickListener listener) {
        clickListener = listener;
    }

    // 判断instantiateItem()产生的view和current
    // view之间的对应关系。
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        // The key object from instantiateItem is the page view itself, so identity comparison
        // matches them.
        return arg0 == arg1;
    }


}
