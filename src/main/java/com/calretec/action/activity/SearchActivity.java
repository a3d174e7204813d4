/*
 * Search entry screen. onResume rebuilds the history list from the "search_word_history" string
 * set in SPUtil and fetches hot words from the server, each shown in its own grid. Tapping a grid
 * item highlights it, clears the other grid's highlight, copies the word into the input and
 * searches immediately; the search button and the keyboard action search the typed text instead.
 * search records new non-blank words in the stored set, passes the text through
 * SharedVariable.qrCodeText and opens SearchDetailActivity. The delete button removes the
 * highlighted history word from both the set and the list.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.search.HotSearchEntityList;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private List<String> historyWords;
    private List<HotSearchEntityList.HotSearchEntity> hotWords;
    private EditText searchInput;
    private GridView hotGridView;
    private GridView historyGridView;

    /**
     * -1 means no item is highlighted; the adapters compare these indexes with each row's
     * position.
     */
    private int selectedHotIndex = -1;
    private int selectedHistoryIndex = -1;

    /**
     * The rows shown come from the setItems calls in onResume. Only the row at selectedHotIndex
     * gets the blue style and text colour; every other row is drawn gray.
     */
    private CommonAdapter<HotSearchEntityList.HotSearchEntity> hotAdapter = new CommonAdapter<HotSearchEntityList.HotSearchEntity>(this, hotWords, R.layout.item_search_grid_view) {
        @Override
        public void convert(CommonViewHolder holder, HotSearchEntityList.HotSearchEntity entity) {
            //建议使用Drawable的StateListDrawable来实现类似功能.
            if (selectedHotIndex == holder.getPosition()) {
                //selected
                holder.setTextWithStyle(R.id.tvContent, R.color.self_top_bg, entity.hotSearchName, R.drawable.shape_corner_blue);
            } else {
                //normal
                holder.setTextWithStyle(R.id.tvContent, R.color.gray, entity.hotSearchName, R.drawable.shape_corner_gray);
            }
        }
    };
    /**
     * Same selection styling as hotAdapter, keyed on selectedHistoryIndex; the string itself is
     * the label.
     */
    private CommonAdapter<String> historyAdapter = new CommonAdapter<String>(this, historyWords, R.layout.item_search_grid_view) {
        @Override
        public void convert(CommonViewHolder holder, String entity) {
            holder.setText2(R.id.tvContent, entity);
            if (selectedHistoryIndex == holder.getPosition()) {
                //selected
                holder.setTextWithStyle(R.id.tvContent, R.color.self_top_bg, entity, R.drawable.shape_corner_blue);
            } else {
                //normal
                holder.setTextWithStyle(R.id.tvContent, R.color.gray, entity, R.drawable.shape_corner_gray);
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_hot;
    }

    @Override
    protected void initViews() {
        searchInput = ViewUtil.findView(this, R.id.etContent);
        // Every editor action, whatever its actionId, searches the trimmed text and is reported as
        // handled.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(searchInput.getText().toString().trim());
                return true;
            }
        });
        //默认不弹出键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard now and sets the window to keep it hidden, so it does not open when
        // the screen appears.
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hotGridView = ViewUtil.findView(this, R.id.hotGridView);
        historyGridView = ViewUtil.findView(this, R.id.historyGridView);
        hotGridView.setAdapter(hotAdapter);
        historyGridView.setAdapter(historyAdapter);
        ViewUtil.findView(this, R.id.ivLeft).setOnClickListener(this);
        ViewUtil.findView(this, R.id.tvSearch).setOnClickListener(this);
        ViewUtil.findView(this, R.id.ivDelete).setOnClickListener(this);
        hotGridView.setOnItemClickListener(this);
        historyGridView.setOnItemClickListener(this);
    }

    private void search(String searchText) {
        // If no set is stored yet, a fresh one is used. A word is written back only when it is
        // non-blank and not already present, so searching "tea" twice stores it once. Blank text
        // is not stored but still opens the detail screen.
        HashSet<String> stringSet2 = SPUtil.getStringSet2("search_word_history");
        if(stringSet2==null){
            stringSet2 = new HashSet<>();
        }
        if(!StringUtil.isBlank(searchText) && !stringSet2.contains(searchText)){
            stringSet2.add(searchText);
            SPUtil.putStringSet("search_word_history",stringSet2);
        }
        // SearchDetailActivity reads its starting keyword from this shared field.
        SharedVariable.qrCodeText = searchText;
        SearchDetailActivity.start(this);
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
            case R.id.ivDelete:
                deleteSelectedHistory();
                break;
            case R.id.tvSearch:
                search(searchInput.getText().toString().trim());
                break;
        }
    }

    private void deleteSelectedHistory() {
        // Nothing happens unless a history item is selected, meaning the index is valid for
        // historyWords; -1 fails this check.
        if (ListUtil.isValidIndex(historyWords, selectedHistoryIndex)) {
            HashSet<String> stringSet2 = SPUtil.getStringSet2("search_word_history");
            // The stored set is updated before the list entry is removed, because both lookups use
            // selectedHistoryIndex and removing from the list shifts the later items.
            if(stringSet2!=null && stringSet2.contains(historyWords.get(selectedHistoryIndex))){
                stringSet2.remove(historyWords.get(selectedHistoryIndex));
                SPUtil.putStringSet("search_word_history",stringSet2);
            }
            historyWords.remove(selectedHistoryIndex);
            // Resetting the selection and clearing the input stop the deleted word from staying
            // highlighted or being searched again.
            selectedHistoryIndex = -1;
            searchInput.setText("");
            historyAdapter.setItems(historyWords);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // Selecting in one grid clears the other grid's selection, so at most one word is
        // highlighted, and both adapters redraw. The cursor goes to the end of the copied word,
        // and the search call after the switch runs for either grid, so one tap both fills and
        // submits.
        switch (parent.getId()) {
            case R.id.hotGridView:
                selectedHotIndex = position;
                hotAdapter.notifyDataSetChanged();
                searchInput.setText(hotWords.get(position).hotSearchName);
                searchInput.setSelection(hotWords.get(position).hotSearchName.length());
                selectedHistoryIndex = -1;
                historyAdapter.notifyDataSetChanged();
                break;
            case R.id.historyGridView:
                selectedHistoryIndex = position;
                historyAdapter.notifyDataSetChanged();
                searchInput.setText(historyWords.get(position));
                searchInput.setSelection(historyWords.get(position).length());
                selectedHotIndex = -1;
                hotAdapter.notifyDataSetChanged();
                break;
        }
        search(searchInput.getText().toString().trim());
    }

    @Override
    protected void onResume() {
        // New lists are made on every resume, so coming back from the detail screen does not
        // append the stored history a second time.
        historyWords = new ArrayList<>();
        hotWords = new ArrayList<>();
        super.onResume();

        super.showDefaultProgress();

        HashSet<String> stringSet2 = SPUtil.getStringSet2("search_word_history");
        if(stringSet2!=null && stringSet2.size()>0){
            for (String str : stringSet2) {
                // Each word is inserted at index 0, so the grid shows the reverse of the set's
                // iteration order, which a HashSet does not tie to when words were added.
                historyWords.add(0,str);
            }
            historyAdapter.setItems(historyWords);
        }

        // The progress dialog shown above is dismissed on every reply. Hot words replace the list
        // only when the reply is non-null, has resultCode 1 and carries data; otherwise a toast
        // and a log line report the failure.
        HttpService.getInstance(this).getHotSearch(new HttpUtil.ResponseResultHandler<HotSearchEntityList>() {
            @Override
            public void onResult(boolean success, final HotSearchEntityList object) {
                SearchActivity.super.dismissProgress();
                if (object != null&&object.resultCode == 1 && object.data!=null) {
                    hotWords = object.data;
                    hotAdapter.setItems(hotWords);
                } else {
                    ToastUtil.showToast("获取热词失败.");
                    LogUtil.debug("HttpUtil","获取热词失败.");
                }

            }
        });

    }
}
