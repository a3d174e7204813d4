/*
 * Fills item_food_msg rows from a list of Integer values, writing each value as text into both the
 * watch-count and the collection fields. Rows are recycled through a ViewHolder kept in the view
 * tag, so the child lookups run only when a row is first inflated.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;

import java.util.List;

public class FoodMsgAdapter extends AdapterBase{

	public FoodMsgAdapter(Context context, List list) {
		super(context, list);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// Inflated with no parent, so layout parameters on the XML root are not applied when
			// the row is created.
			convertView = inflater.inflate(R.layout.item_food_msg, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.food_msg_icon);
			holder.info = (TextView) convertView.findViewById(R.id.food_msg_info);
			holder.time = (TextView) convertView.findViewById(R.id.food_msg_time);
			holder.watchCount = (TextView) convertView.findViewById(R.id.food_msg_watch_count);
			holder.collection = (TextView) convertView.findViewById(R.id.food_msg_collection);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Every list element must be an Integer, or this cast fails. For example, a value of 7
		// shows "7" in both fields.
		int item = (Integer) items.get(pos);
		holder.watchCount.setText(""+item);
		holder.collection.setText(""+item);
		return convertView;
	}

	class ViewHolder{
		ImageView icon;
		TextView info;
		TextView time;
		TextView watchCount;
		TextView collection;
	}
}
