/*
 * Builds popup-menu rows from two parallel arrays. The constructor pairs each label with the icon
 * resource at the same index into a Name entry, and getView shows each entry as an icon-and-text
 * row of popup_window_item. The entries live in the adapter's own list, and every getCount,
 * getItem and getView call reads that list, not the arrays.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.R;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
    /**
     * Each GroupAdapter holds its own list, so building a new adapter leaves the rows of any
     * earlier instance untouched.
     */
    protected List<Name> names = new ArrayList<Name>();
    protected LayoutInflater inflater = null;
    protected Context context;
    protected String labels[] = null;
    protected int iconIds[] = null;

    /**
     * Both arrays must be non-null, and iconIds needs at least as many entries as labels, or
     * buildNames throws ArrayIndexOutOfBoundsException. Extra icons are ignored.
     */
    public GroupAdapter(Context context, String[] labels, int[] iconIds) {
        this.context = context;
        this.labels = labels;
        this.iconIds = iconIds;
        this.inflater = LayoutInflater.from(context);
        // Clearing before building leaves exactly one entry per label once construction ends.
        names.clear();
        buildNames();
    }

    /**
     * Appends one entry per label in array order. Calling this again adds a second copy of every
     * entry instead of replacing the existing ones.
     */
    public void buildNames() {
        Name name = null;
        for (int i = 0; i < labels.length; i++) {
            name = new Name();
            name.setLabel(labels[i]);
            name.setIconRes(iconIds[i]);
            names.add(name);
        }
    }

    @Override
    public int getCount() {
        return (names != null) ? names.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (names != null) ? names.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityHolder holder;
        // First use of a row inflates it and stores the two child views in the tag. Later uses
        // read them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_window_item, parent,
                    false);
            holder = new EntityHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.img_logo);
            holder.title = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (EntityHolder) convertView.getTag();
        }
        Name item = names.get(position);
        if (item != null) {
            holder.logo.setImageResource(item.getIconRes());
            holder.title.setText(item.getLabel());
        }
        return convertView;
    }

    /**
     * One menu row: a label paired with the drawable resource id shown beside it.
     */
    private class Name {
        private String label;
        private int iconRes;

        public String getLabel() {
            return label;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getIconRes() {
            return this.iconRes;
        }
    }

    private class EntityHolder {
        TextView title;
        ImageView logo;
    }
}
