/*
 * Binds history entries to item_history rows. Each row shows a thumbnail loaded through the shared
 * AsyncImageLoader, the menu name, a date and a formatted time taken from the two parts of the
 * creation timestamp, a share label coloured by the share flag, and a fixed rating text. Rows are
 * recycled through a ViewHolder kept in the view tag. Unlike CollectionAdapter, no tap handling is
 * attached to the share label.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.entity.HistoryEntityList;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.DisplayTool;

import java.util.List;

public class HistoryAdapter extends AdapterBase {

    public HistoryAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated into the parent without attaching it, and its six children are
        // looked up once. Recycled rows take them from the tag.
        if (convertView == null) {
            convertView = getInflater()
                    .inflate(R.layout.item_history, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.iv_history_icon);
            holder.info = (TextView) convertView
                    .findViewById(R.id.tv_history_info);
            holder.time = (TextView) convertView
                    .findViewById(R.id.tv_history_time);
            holder.comment = (TextView) convertView
                    .findViewById(R.id.tv_history_comment);
            holder.date = (TextView) convertView
                    .findViewById(R.id.tv_history_date);
            holder.share = (TextView) convertView
                    .findViewById(R.id.tv_history_share);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The raw list must hold HistoryEntity objects, or this cast throws ClassCastException.
        final HistoryEntityList.HistoryEntity entity = (HistoryEntityList.HistoryEntity) items
                .get(position);
        // Loading and error images are set again on the shared loader before each request, because
        // other adapters change them too.
        AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.load_fail);
        AsyncImageLoader.getInstance(context).setLoadingImage(R.drawable.empty_photo);
        // The first argument is the view stored through AdapterBase.setView, which stays null
        // unless a caller sets it. The thumbnail size is 120 by 80 dp.
        AsyncImageLoader.getInstance(context).displayImage(view, holder.icon, entity.pictureUrl, DisplayTool.dpToPx(context, 120.0F), DisplayTool.dpToPx(context, 80.0F), 3);
        holder.info.setText(entity.menuName);
        // splitDateTime is run on the creation time twice. Element 0 fills the date field, and
        // element 1, passed through formatTime, fills the time label.
        holder.date.setText(DateTimeUtil.splitDateTime(entity.createDate)[0]);
        String time = DateTimeUtil.splitDateTime(entity.createDate)[1];
        holder.time
                .setText("制作时间：" + DateTimeUtil.formatTime(time));
        // A share flag outside 0 and 1 changes nothing, so a recycled row keeps the colour from
        // its previous entry.
        if (entity.share == 0) {
            holder.share.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
            holder.share.setText("分享");
        } else if (entity.share == 1) {
            holder.share.setBackgroundColor(context.getResources().getColor(R.color.holo_orange_dark));
            holder.share.setText("分享");
        }
        // The rating text is the same for every row and does not read the entity.
        holder.comment.setText("评价 ★★★★★");
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView info;
        TextView time;
        TextView comment;
        TextView date;
        TextView share;
    }
}
