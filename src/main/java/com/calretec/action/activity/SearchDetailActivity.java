/*
 * Results screen for a search keyword. initViews fills the input from SharedVariable.qrCodeText,
 * which SearchActivity sets before starting this screen, and puts a single FragmentCloudMenu page
 * under a ViewPagerIndicator tab. search records the keyword in the same "search_word_history" set
 * that SearchActivity uses, updates the shared text and asks the current page to reload. The
 * handler dismisses the progress dialog for every message it processes.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.fragment.search.FragmentCloudMenu;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.ui.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchDetailActivity extends BaseActivity implements View.OnClickListener {
    public EditText searchInput;
    public ViewPagerIndicator viewPagerIndicator;
    public List<Fragment> fragments;
    private Handler handler = new BaseHandler(this) {

        @Override
        public void processMessage(Message msg, int what) {
            // The switch has no cases, so what has no effect; every message only dismisses the
            // progress dialog.
            SearchDetailActivity.super.dismissProgress();

            switch (what) {
            }
        }

    };
    private int currentIndex = 0;
    public String keyword = "";
    public static void start(Context context) {
        Intent intent = new Intent(context, SearchDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_detail;
    }

    @Override
    protected void initViews() {
        searchInput = ViewUtil.findView(this, R.id.etContent);
        searchInput.setText(SharedVariable.qrCodeText);
        // Puts the cursor at the end of the prefilled keyword; this requires qrCodeText to be
        // non-null when the screen opens.
        searchInput.setSelection(SharedVariable.qrCodeText.length());
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(searchInput.getText().toString().trim());
                return true;
            }
        });
        //默认不弹出键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ViewUtil.findView(this, R.id.ivLeft).setOnClickListener(this);
        ViewUtil.findView(this, R.id.tvSearch).setOnClickListener(this);
        viewPagerIndicator = ViewUtil.findView(this, R.id.viewPager);
        fragments = new ArrayList<>();
        List<ViewPagerIndicator.IndicatorEntity> indicatorEntities = new ArrayList<ViewPagerIndicator.IndicatorEntity>() {
        };
        // fragments and indicatorEntities must stay in step, one fragment per tab title. search
        // casts the current fragment to FragmentCloudMenu, which holds while this is the only
        // page.
        fragments.add(new FragmentCloudMenu());
        indicatorEntities.add(new ViewPagerIndicator.IndicatorEntity("云食谱"));
        viewPagerIndicator.setFragments(fragments, indicatorEntities);
    }

    public void search(String searchKeyword) {

        // History is updated the same way as in SearchActivity.search: only non-blank words that
        // are not already stored are added.
        HashSet<String> stringSet2 = SPUtil.getStringSet2("search_word_history");
        if(stringSet2==null){
            stringSet2 = new HashSet<>();
        }
        if(!StringUtil.isBlank(searchKeyword) && !stringSet2.contains(searchKeyword)){
            stringSet2.add(searchKeyword);
            SPUtil.putStringSet("search_word_history",stringSet2);
        }
        // The shared text is set before loadPage(true), so it already holds the new keyword when
        // the current page reloads.
        SharedVariable.qrCodeText = searchKeyword;
        currentIndex = viewPagerIndicator.getCurrentItemIndex();
        super.showDefaultProgress();
        ((FragmentCloudMenu) fragments.get(currentIndex)).loadPage(true);
        // Hides the keyboard after submitting and keeps the window from reopening it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ivLeft:
                finish();
                break;
            case R.id.tvSearch:
                search(searchInput.getText().toString().trim());
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds this screen to the application's activities list; onDestroy removes it.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
