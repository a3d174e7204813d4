/*
 * Fills each ListView row with a robot's icon, name and state, taken from the RobotEntity at that
 * position in the base adapter's list. A row view is inflated once with a ViewHolder stored in its
 * tag; when the list hands back a convertView, that holder is reused, so the lookups are skipped.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.entity.RobotEntity;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DisplayTool;

import java.util.List;

public class SlideAndTragAdapter extends AdapterBase {


    public SlideAndTragAdapter(Context context, List list) {
        super(context, list);
    }



    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }





    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder;
        View view = null;
        // With no view to reuse, the row is inflated against parent without attaching it, so the
        // parent's layout params apply. The holder is then cached as the view's tag.
        if (convertView == null) {
            view = getInflater().inflate(R.layout.noopsyche_slide_trag_item, parent, false);
            holder = new ViewHolder();
            //图片
            holder.image = (ImageView) view.findViewById(R.id.iv_item_noopsyche_img);
            //文字头部
            holder.title = (TextView) view.findViewById(R.id.tv_item_noopsyche_title);
            //右边前面的状态
            holder.state = (TextView) view.findViewById(R.id.tv_item_noopsyche_state);
            view.setTag(holder);
        } else {
            // A reused row must have come from this method, because the tag is cast back to
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }


        // Every item in the base list must be a RobotEntity, or this cast throws.
        RobotEntity robotEntity = (RobotEntity) items.get(position);
        AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.load_fail);
        // The icon is requested at 120×100 dp, converted to pixels, and load_fail is shown if
        // loading fails.
        AsyncImageLoader.getInstance(context).displayImage(view,
                holder.image, robotEntity.iconUrl, DisplayTool.dpToPx(context, 120),
                DisplayTool.dpToPx(context,100), 2);
        holder.title.setText(robotEntity.name);
        holder.state.setText(robotEntity.state);

        return view;
    }


    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    class ViewHolder {
        ImageView image;
        TextView title;
        TextView state;
    }



}
