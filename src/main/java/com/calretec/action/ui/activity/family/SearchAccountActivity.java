/*
 * Lets the user search accounts by a typed key and invite a found account into the selected
 * household. A search starts from the keyboard action or the search button, and both go through
 * searchAccounts, whose server response replaces the rows shown by accountAdapter. Each row's
 * invite button calls sendInvite for that row's account. accountList is shared between the search
 * callbacks and the adapter, so every change to it is followed by setItems.
 */
package com.calretec.action.ui.activity.family;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.SearchAccountResponseEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchAccountActivity extends BaseActivity {

    /**
     * Handed to the adapter when it is built; a successful search replaces this reference, and a
     * failed search clears whatever list it then points to.
     */
    private List<SearchAccountResponseEntity.DataEntity> accountList = new ArrayList<>();

    private EditText searchEditText;
    private PullToRefreshListView resultListView;
    /**
     * Attached as the list's empty view only after a failed or empty search, so before the first
     * search nothing marks an empty list.
     */
    private ViewGroup emptyView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_search_account;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ViewUtil.setOnClickListeners(currentActivity, toolbarClickListener,
                R.id.ivClear,
                R.id.ivTopBarLeft,
                R.id.tvSearch);

        emptyView = (ViewGroup) ViewUtil.findView(currentActivity, R.id.vgNoData);

        resultListView = (PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView);

        searchEditText = (EditText) ViewUtil.findView(currentActivity, R.id.etSearch);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); //强制隐藏键盘

        // Besides the one-time hide above, this keeps the keyboard from opening by itself when the
        // window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View clearButton = ViewUtil.findView(currentActivity, R.id.ivClear);

        searchEditText.setHint("搜索Acme帐号");

        ViewUtil.initEditText(searchEditText);

        searchEditText.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button only while the field holds text; the watcher runs on
                // every change, including the clearing done by the clear button.
                clearButton.setVisibility(StringUtil.isEmpty(ViewUtil.getText(searchEditText)) ? View.GONE : View.VISIBLE);
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its actionId or key event, starts a search and is
                // reported as handled by returning true.
                searchAccounts(ViewUtil.getText(searchEditText));
                return true;
            }
        });

        resultListView.setAdapter(accountAdapter);
        // Pull-to-refresh is turned off, so searches come only from the keyboard action or the
        // search button.
        resultListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    private void searchAccounts(String key) {
        // An empty key shows a prompt and sends no request, so the list keeps its previous
        // results.
        if (StringUtil.isEmpty(key)) {
            ToastUtil.showToast("请输入搜索内容!");
            return;
        }
        showDefaultLoading();
        HttpService.searchAccount(key, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                hideLoading();
                // A response the service marks as failed goes to the same failure path, which
                // clears the list.
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                    return;
                }
                SearchAccountResponseEntity result = JsonUtil.fromJson(response, SearchAccountResponseEntity.class);
                // resultCode is compared as text, so the check holds whatever type the field has.
                // A null result, a code other than 1, or an empty data list all count as failure,
                // so a search with no matches shows the empty view.
                if (result == null || !"1".equals(result.resultCode + "") || !CollectionUtil.isNotEmpty(result.data)) {
                    onFailure2(response);
                    return;
                }
                accountList = result.data;
                accountAdapter.setItems(accountList);
            }

            @Override
            public void onFailure2(String error) {
                hideLoading();
                // The error text is not shown here; failure only empties the list and then reveals
                // the empty view.
                accountList.clear();
                accountAdapter.setItems(accountList);
                resultListView.setEmptyView(emptyView);
            }
        });
    }

    private void sendInvite(String userId) {
        showDefaultLoading();
        // Reads selectedHousehold when the invite is sent, so it must be set before this screen's
        // invite is used.
        HttpService.inviteFamilyMember(userId, App.Intent_data.selectedHousehold.egFamilyId, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                hideLoading();
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                    return;
                }
                BaseResponseEntity entity = JsonUtil.fromJson(response, BaseResponseEntity.class);
                // A null parse result or an entity that does not report success goes to the
                // failure toast, with its remarks or with no text when parsing returned null.
                if (entity == null || !entity.isSuccess()) {
                    onFailure2(entity == null ? "" : entity.remarks);
                    return;
                }
                ToastUtil.showToast("发送邀请成功");
            }

            @Override
            public void onFailure2(String error) {
                hideLoading();
                ToastUtil.showToast("发送邀请失败 " + error);
            }
        });
    }

    /**
     * Rows are built from the list given to setItems. Every position reports disabled, so rows do
     * not respond as list items and only the invite button in each row acts.
     */
    private CommonAdapter<SearchAccountResponseEntity.DataEntity> accountAdapter = new CommonAdapter<SearchAccountResponseEntity.DataEntity>(currentActivity, accountList, R.layout.adapter_list_view_family_search_account) {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void convert(CommonViewHolder holder, int position, final SearchAccountResponseEntity.DataEntity item) {
            holder.setText2(R.id.tvTitle, item.name);
            holder.setText2(R.id.tvContent, "账号:" + item.phone);
            holder.setOnClickListener2(R.id.tvInvite, new OnNoDoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // uid is turned into a string for the request; item is final, so the listener
                    // keeps this row's own entry.
                    sendInvite(item.uid + "");
                }
            });
            // Members of level 1 or 2 already belong to the family and cannot be invited again
            if (1 == item.egFamilyUserLevel || 2 == item.egFamilyUserLevel) {
                // Both views are set in each branch, so a holder that is used again for another
                // entry does not keep the previous entry's state.
                holder.setVisibility2(R.id.tvHasBeenInvited, View.VISIBLE);
                holder.setVisibility2(R.id.tvInvite, View.GONE);
            } else {
                holder.setVisibility2(R.id.tvHasBeenInvited, View.GONE);
                holder.setVisibility2(R.id.tvInvite, View.VISIBLE);
            }
            ViewUtil.loadImage(item.uicon, R.mipmap.ic_avatar_not_login, true, ViewUtil.findView(holder.getView(), R.id.imageViewLeft));
        }
    };

    private OnNoDoubleClickListener toolbarClickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // One listener serves the three views registered in initContent; any other id does
            // nothing.
            switch (view.getId()) {
                case R.id.ivClear:
                    // Clearing the text also hides the clear button through the text watcher.
                    searchEditText.setText("");
                    break;
                case R.id.tvSearch:
                    searchAccounts(ViewUtil.getText(searchEditText));
                    break;
                case R.id.ivTopBarLeft:
                    finish();
                    break;
            }
        }
    };

}
