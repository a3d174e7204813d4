/*
 * Lists saved accounts in a ListView, one row per Account. Each row shows the user name and has a
 * delete button. Pressing delete removes that user's stored entry through AppPreferences and then
 * tells clickListener, which must be set before any delete is pressed. The list, inflater and
 * context all come from AdapterBase.
 */
package com.calretec.action.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.entity.Account;
import com.calretec.action.util.AppPreferences;

public class UserPwdAdaper extends AdapterBase {

    public UserPwdAdapterClick clickListener;
    public interface UserPwdAdapterClick {
        public void userPwdAdapterClick(View view);
    }
    public class ViewHolder {
        public TextView nameText;
        public ImageButton deleteButton;
    }

    /**
     * Passes null context and list to the base. A subclass or other setup must provide inflater
     * and items before getView runs.
     */
    protected UserPwdAdaper() {
        super(null, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            // Inflated with a null parent, so the root view's layout_* attributes from the XML are
            // not applied.
            convertView = inflater.inflate(R.layout.item_list_account, null);

            holder = new ViewHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.name);
            holder.deleteButton = (ImageButton) convertView
                    .findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The Account is captured as final per bind, so a recycled row's button always deletes the
        // account it currently shows.
        final Account account = (Account) items.get(position);
        holder.nameText.setText(account.userName);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored entry is removed before the listener is called, so the listener can
                // rebuild the list from the updated preferences. A null clickListener throws here,
                // after the removal is already done.
                AppPreferences.getInstance().remove2(account.userName);
                clickListener.userPwdAdapterClick(v);
            }
        });
        return convertView;
    }
}
