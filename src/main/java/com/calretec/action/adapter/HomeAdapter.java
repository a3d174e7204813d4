/*
 * Feeds the home screen list, where each HomeItem's type value picks a row layout and a matching
 * holder class that binds the item. getItemViewType reports that same value, so the ListView hands
 * a recycled row back only to a position of the same type. This keeps the holder in each row's tag
 * of the class its case expects. The holders for the two sliding rows also get the ListView
 * itself.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calretec.action.R;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.adapter.viewholder.DeviceHolder;
import com.calretec.action.adapter.viewholder.HeadShowHolder;
import com.calretec.action.adapter.viewholder.SlideFoodRecommendHolder;
import com.calretec.action.adapter.viewholder.SlideShowHolder;
import com.calretec.action.adapter.viewholder.TagHolder;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.HomeItem;

import java.util.List;

public class HomeAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private List<HomeItem> items;
    private LayoutInflater inflater = null;

    public HomeAdapter(Context context, List<HomeItem> items, ListView listView) {
        // A null context falls back to the application instance, so the inflater below can always
        // be built.
        this.context = context == null ? EJYApplication.getInstance() : context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();

    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ListView needs every value from getItemViewType to lie between 0 and this count minus one.
     * The switch uses values up to 5, so 6 covers them all.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }


    @Override
    public int getItemViewType(int position) {
        // With no list, or a position past its end, the BaseAdapter default is returned. Otherwise
        // the type value is returned, so a type-2 row, for example, only ever receives a recycled
        // slide-show row.
        return items == null || position >= items.size() ? super.getItemViewType(position) : items.get(position).getType().getValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView calls this only for positions below getCount, so the list is non-null and the
        // position in range when the type is read.
        HomeItem item = (HomeItem) getItem(position);
        // the type value selects the row layout; value 3 has no view
        switch (item.getType().getValue()) {
            case 0:
                DeviceHolder holderAdd;
                // First use inflates the layout with no parent and stores a new holder in the tag.
                // A recycled row came from the same type, so the cast finds the holder class this
                // case created.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_home_device_add, null);
                    holderAdd = new DeviceHolder(context, convertView);
                    convertView.setTag(holderAdd);
                } else {
                    holderAdd = (DeviceHolder) convertView.getTag();
                }
                holderAdd.bind(item);
                return convertView;
            case 1:
                TagHolder holderIcon;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_home_tag, null);
                    // TagHolder needs the context to be a HomeActivity. If the constructor fell
                    // back to the application instance, this cast throws ClassCastException.
                    holderIcon = new TagHolder(convertView, (HomeActivity) context);
                    convertView.setTag(holderIcon);
                } else {
                    holderIcon = (TagHolder) convertView.getTag();
                }
                holderIcon.bind(item);
                return convertView;
            case 2:
                SlideShowHolder holderSmartShop;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_home_shop_slide, null);
                    // The slide-show holder also receives the ListView, as does the recommendation
                    // holder in case 5.
                    holderSmartShop = new SlideShowHolder(context, convertView, listView);
                    convertView.setTag(holderSmartShop);
                } else {
                    holderSmartShop = (SlideShowHolder) convertView.getTag();
                }
                holderSmartShop.bind(item);
                return convertView;
            case 4:
                HeadShowHolder holderSmartHead;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_home_head_show, null);
                    holderSmartHead = new HeadShowHolder(context, convertView);
                    convertView.setTag(holderSmartHead);
                } else {
                    holderSmartHead = (HeadShowHolder) convertView.getTag();
                }
                holderSmartHead.bind(item);
                return convertView;
            case 5:
                SlideFoodRecommendHolder holderSmartRecommend;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_home_slide, null);
                    holderSmartRecommend = new SlideFoodRecommendHolder(context, convertView, listView);
                    convertView.setTag(holderSmartRecommend);
                } else {
                    holderSmartRecommend = (SlideFoodRecommendHolder) convertView.getTag();
                }
                holderSmartRecommend.bind(item);
                return convertView;
            // Any value without a case, 3 included, returns convertView as passed in, which is
            // null when nothing was recycled.
            default:
                break;
        }
        return convertView;
    }
}
