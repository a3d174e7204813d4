/*
 * Lets the user search accounts by an alphanumeric pattern and invite a found user into the login
 * user's family. Text from the keyboard action or the search button goes to searchFamily, and a
 * successful reply replaces both searchResults and the adapter's items. Each row's invite button
 * sends the invite directly. Tapping a row stores that entity in SharedVariable.familySearchResult
 * and opens AccountSearchedUserInfoActivity, which reads it.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.FamilySearchList;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText searchEdit;

    private ListView resultListView;

    /**
     * Holds the list the adapter currently shows, so onItemClick positions index into the same
     * data.
     */
    private List<FamilySearchList.FamilySearchEntity> searchResults = new ArrayList<>();

    /**
     * Binds icon, name and phone for each result. Appending an empty string turns each value into
     * text and shows "null" for a null value.
     */
    private CommonAdapter resultAdapter = new CommonAdapter<FamilySearchList.FamilySearchEntity>(this, searchResults, R.layout.item_account_search_list_view) {
        @Override
        public void convert(CommonViewHolder helper, final FamilySearchList.FamilySearchEntity item) {
            helper.setImageUrl2(R.id.ivLeft, item.userIcon);
            helper.setText2(R.id.tvTitle, item.name + "");
            helper.setText2(R.id.tvContent, item.phone + "");
            helper.setOnClickListener2(R.id.tvInvite, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's listener captures its own item, so the invite goes to that row's
                    // uid.
                    inviteUser(item.uid + "");
                }
            });

        }
    };
    private HttpService httpService;

    /**
     * 启动 AccountSearchActivity
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountSearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * The pattern is sent even when empty. The progress indicator is dismissed in the callback on
     * every outcome.
     */
    private void searchAccount(String pattern) {
        showDefaultProgress();
        httpService.searchFamily(EJYApplication.getInstance().getLoginUserId(), pattern, new HttpUtil.ResponseResultHandler<FamilySearchList>() {
            @Override
            public void onResult(boolean result, FamilySearchList obj) {
                dismissProgress();
                if (null == obj) {
                    LogUtil.debug("HttpUtil", "null == obj");
                } else {
                    switch (obj.resultCode) {
                        case 1:
                            // The list is reassigned and passed to setItems so the adapter and
                            // onItemClick stay in step. A non-1 resultCode leaves the previous
                            // results shown.
                            searchResults = obj.data;
                            resultAdapter.setItems(searchResults);
                            break;
                        default:
                            LogUtil.debug("HttpUtil", "获取数据失败");
                            break;
                    }
                }
            }
        });
    }

    /**
     * The invite names the logged-in user's family id as a string.
     */
    private void inviteUser(String uid) {
        httpService.sendInvite(this, uid, "" + EJYApplication.getInstance().getLoginUser().egFamilyId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_search;
    }

    @Override
    protected void initViews() {
        searchEdit = (EditText) ViewUtil.findView(this, R.id.etContent);
        searchEdit.setHint(R.string.account_search_hint);
        // Any editor action, not only a search key, triggers a search, and returning true consumes
        // the event.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String pattern = searchEdit.getText().toString().trim();
                searchAccount(pattern);
                return true;
            }
        });
        // The keyboard is hidden now, and the soft input mode keeps it from opening automatically
        // when the window shows.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏输入框
        // The digits listener limits typed characters to ASCII letters and digits.
        searchEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));//只能输入字母和数字

        ViewUtil.findView(this, R.id.ivLeft).setOnClickListener(this);
        ViewUtil.findView(this, R.id.tvSearch).setOnClickListener(this);

        resultListView = (ListView) ViewUtil.findView(this, R.id.lvAccountSearch);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(this);

        // httpService is created here, so searches and invites work only after initViews has run.
        httpService = new HttpService(this);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                finish();
                break;
            case R.id.tvSearch:
                String searchContent = searchEdit.getText().toString().trim();
                searchAccount(searchContent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is added to the application's activities list here and removed in
        // onDestroy.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected entity is passed through a static shared field instead of Intent extras.
        SharedVariable.familySearchResult = searchResults.get(position);
        AccountSearchedUserInfoActivity.start(this);
    }
}
