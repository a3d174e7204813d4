/*
 * Binds collection entries to rows of item_collection: a thumbnail loaded through the shared
 * AsyncImageLoader, the menu name, the date part of the creation time, the collection count and a
 * share label. The entry's share flag picks the label colour and what a tap does. An unshared
 * entry is handed to ShareUtil with its picture URL, and a shared one only shows a toast. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.activity.CollectionActivity;
import com.calretec.action.entity.search.CollectionEntityList;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.ShareUtil;
import com.calretec.action.util.ToastUtil;

import java.util.List;

public class CollectionAdapter extends AdapterBase {
    private ShareUtil shareUtil = null;
    private RelativeLayout parentLayout;

    /**
     * The context must be a CollectionActivity, because ShareUtil is built from it by cast. The
     * layout is passed to the image loader as the parent for every thumbnail.
     */
    public CollectionAdapter(Context context, List list, RelativeLayout layout) {
        super(context, list);
        shareUtil = new ShareUtil((CollectionActivity) context);
        this.parentLayout = layout;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A fresh row is inflated and its children looked up once. A recycled row returns the
        // holder stored in its tag, so findViewById is not repeated on every scroll.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_collection, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.iv_collection_icon);
            holder.info = (TextView) convertView
                    .findViewById(R.id.tv_collection_info);
            holder.count = (TextView) convertView
                    .findViewById(R.id.tv_collection_count);
            holder.date = (TextView) convertView
                    .findViewById(R.id.tv_collection_date);
            holder.share = (TextView) convertView
                    .findViewById(R.id.tv_collection_share);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The raw list must hold CollectionEntity objects, or this cast throws ClassCastException.
        final CollectionEntityList.CollectionEntity entity = (CollectionEntityList.CollectionEntity) items
                .get(position);
        // The loader is a shared instance, so its loading and error images are set again before
        // each request and do not depend on what another adapter left there.
        AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.load_fail);
        AsyncImageLoader.getInstance(context).setLoadingImage(R.drawable.empty_photo);
        // Thumbnail requested at 120 by 80 dp, converted to pixels for the current screen density.
        AsyncImageLoader.getInstance(context).displayImage(parentLayout, holder.icon, entity.pictureUrl, DisplayTool.dpToPx(context, 120.0F), DisplayTool.dpToPx(context, 80.0F), 3);
        holder.info.setText(entity.menuName);
        holder.date.setText(DateTimeUtil.splitDateTime(entity.createDate)[0]);
        holder.count.setText("收藏数:  " + entity.collectionNum);
        // A flag other than 0 or 1 changes neither colour nor text, so a recycled row keeps
        // whatever the previous entry set.
        if (entity.share == 0) {
            holder.share.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
            holder.share.setText("分享");
        } else if (entity.share == 1) {
            holder.share.setBackgroundColor(context.getResources().getColor(R.color.holo_orange_dark));
            holder.share.setText("分享");
        }
        // A new listener is attached on every bind, so a tap acts on the entity at this position
        // and not on the one the recycled row showed before.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entity.share == 1) {
                    ToastUtil.showToast("已经分享");
                } else if (entity.share == 0) {
                    shareUtil.share(entity.pictureUrl, "");
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView info;
        TextView count;
        TextView date;
        TextView share;
    }
}
