/*
 * Fills item_food_video rows from a list of Integer values and shows each one inside the
 * view-count label. Child views are looked up once per inflated row and kept in a ViewHolder in
 * the view tag for reuse.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;

import java.util.List;

public class FoodVideoAdapter extends AdapterBase {

	public FoodVideoAdapter(Context context, List list) {
		super(context, list);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the root's XML layout parameters are not applied at this
			// point.
			convertView = inflater.inflate(R.layout.item_food_video, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.food_video_title);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.food_video_icon);
			holder.profession = (TextView) convertView
					.findViewById(R.id.food_video_profession);
			holder.watchCount = (TextView) convertView
					.findViewById(R.id.food_video_watch_count);
			holder.button = (ImageView) convertView
					.findViewById(R.id.food_video_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each element must be an Integer. For example, 12 yields the label "浏览次数: 12次" in the
		// watch-count field.
		int item = (Integer) items.get(pos);
		holder.watchCount.setText("浏览次数: " + item + "次");
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView profession;
		TextView watchCount;
		ImageView button;
	}
}
