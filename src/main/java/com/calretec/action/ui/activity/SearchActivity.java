/*
 * Provides a search screen that switches between a list of earlier search words and a three-tab
 * result pager. A search can start from the search button, the keyboard action or a tapped history
 * label, and each of these goes through performSearch. performSearch saves new words in the
 * persisted set under search_word_history_set and in the in-memory historyWords list shown by
 * LabelAdapter. It then hides the history area and asks the selected result fragment to load.
 * initContent must run first because it creates the views, adapter, list and fragments the
 * handlers use. While resumed, the screen also reacts to forced-logout MQTT broadcasts.
 */
package com.calretec.action.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.fragment.SearchDetailCloudMenuFragment;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.ui.widget.ViewPagerIndicator;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * History labels in display order. The same list object is handed to LabelAdapter.setData, so
     * each change here needs another setData call before it is redrawn.
     */
    private List<String> historyWords;
    private LabelAdapter labelAdapter;
    private RecyclerView historyRecyclerView;

    /**
     * Number of rows in the horizontal staggered grid. It is static, so its value carries over to
     * later instances of this screen; clearHistory resets it to 1.
     */
    private static int spanCount = 1;
    private StaggeredGridLayoutManager layoutManager;
    private ViewGroup historyLayout;


    public EditText searchEditText;

    /**
     * Routes the back button, search button, clear-text icon and delete-history icon by view id;
     * initContent attaches it to exactly these four ids.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {

            switch (v.getId()) {
                case R.id.ivTopBarLeft:
                    SearchActivity.this.finish();
                    break;
                case R.id.tvSearch:

                    String searchWord = ViewUtil.getText((TextView) searchEditText);
                    performSearch(searchWord);

                    break;
                case R.id.ivClear:
                    // Emptying the text also fires the text watcher, which hides this clear icon
                    // again.
                    searchEditText.setText("");
                    break;
                case R.id.ivDeleteSearchRecord:

                    clearHistory();

                    break;
            }
        }
    };

    /**
     * Rejects empty input with a toast. Otherwise it writes the word into the search box, which
     * matters when the word came from a history label, and hides the keyboard. It records the word
     * if it is new, then switches from history to the pager and calls loadData(true) on the
     * selected tab's fragment.
     */
    private void performSearch(String searchWord) {

        if (StringUtil.isEmpty((CharSequence) searchWord)) {
            ToastUtil.showToast("请输入搜索内容");
        } else {

            searchEditText.setText(searchWord);

            // Stored in the app-wide App.Intent_data before loadData runs, so the word is already
            // set when the fragment starts loading.
            App.Intent_data.searchWord = searchWord;

            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            getWindow().setSoftInputMode(3);

            // The persisted set is null before anything has been saved, so an empty set is used
            // instead; putStringSet then writes the whole set back.
            HashSet<String> historySearchWordSet = SPUtil.getStringSet2("search_word_history_set");
            if (historySearchWordSet == null)
                historySearchWordSet = new HashSet<>();
            // A word that passes the emptiness check above but is blank is still searched, but it
            // is never recorded.
            if (!StringUtil.isBlank((CharSequence) searchWord)) {

                // Duplicates are detected against the persisted set, so a word searched twice is
                // listed once. New words go to the end of the list: searching c with history [a,
                // b] gives [a, b, c].
                if (!historySearchWordSet.contains(searchWord)) {
                    historySearchWordSet.add(searchWord);

                    SPUtil.putStringSet("search_word_history_set", historySearchWordSet);

                    LogUtil.info("HTTP_TAG", "historySearchWordSet " + historySearchWordSet.toString());


                    historyWords.add(searchWord);
                    labelAdapter.setData(historyWords);
                }
            }


            // 隐藏搜索记录，显示搜索结果
            historyLayout.setVisibility(View.GONE);
            viewPagerIndicator.setVisibility(View.VISIBLE);


            // The fragments list follows the same tab order as the indicator titles, so the
            // selected index picks that tab's result fragment.
            int currentItem = viewPagerIndicator.getCurrentItemIndex();

            ((SearchDetailCloudMenuFragment) fragments.get(currentItem)).loadData(true);
        }
    }

    /**
     * Only after confirmation does it remove the persisted set, empty the shared list and redraw
     * the labels; cancelling changes nothing.
     */
    private void clearHistory() {

        DialogUtil.showConfirmDialog(currentActivity, "确认删除全部历史记录？", new DialogUtil.ConfirmCancelInterface.Null() {
            @Override
            public void onConfirm() {
                SPUtil.remove("search_word_history_set");

                historyWords.clear();

                spanCount = 1;

                labelAdapter.setData(historyWords);

            }
        });

    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        ViewUtil.setOnClickListeners(currentActivity, clickListener, R.id.ivClear, R.id.ivTopBarLeft, R.id.tvSearch, R.id.ivDeleteSearchRecord);

        historyLayout = (ViewGroup) ViewUtil.findView(currentActivity, R.id.vgHistory);

        viewPagerIndicator = (ViewPagerIndicator) ViewUtil.findView(currentActivity, R.id.viewPager);

        // The screen opens on the history area; the pager becomes visible only after the first
        // search.
        historyLayout.setVisibility(View.VISIBLE);
        viewPagerIndicator.setVisibility(View.GONE);


        historyRecyclerView = (RecyclerView) ViewUtil.findView(this, R.id.historyRecyclerView);
        // historyWords is still null here, which getItemCount treats as zero items. The real list
        // reaches the adapter through setData once history is loaded or first changed.
        labelAdapter = new LabelAdapter(currentActivity, historyWords, historyRecyclerView, spanCount);


        searchEditText = (EditText) ViewUtil.findView(currentActivity, R.id.etSearch);


        // Hides the soft keyboard on entry and sets the window's input mode to keep it hidden when
        // the window gains focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        final View clearIcon = ViewUtil.findView(currentActivity, R.id.ivClear);
        clearIcon.setVisibility(View.GONE);

        searchEditText.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                clearIcon.setVisibility(StringUtil.isEmpty((CharSequence) ViewUtil.getText((TextView) searchEditText)) ? View.GONE : View.VISIBLE);
            }
        });

        // Any editor action, including the keyboard's search or enter key, runs a search;
        // returning true consumes the event.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchWord = ViewUtil.getText((TextView) searchEditText);
                performSearch(searchWord);

                return true;
            }
        });


        historyWords = new ArrayList<>();

        // HashSet iteration order is unspecified, and each word is inserted at index 0, so the
        // list holds that order reversed. A set iterating a, b, c becomes [c, b, a].
        final HashSet<String> historySearchWordSet = SPUtil.getStringSet2("search_word_history_set");
        if (historySearchWordSet != null) {


            if (historySearchWordSet.size() > 0) {


                LogUtil.info("HTTP_TAG", "historySearchWordSet " + historySearchWordSet.toString());


                for (String str : historySearchWordSet) {
                    historyWords.add(0, str);
                }

                labelAdapter.setData(historyWords);


            }

        }


        // Adds one row when there are at least four words per existing row. For example, 5 words
        // with spanCount 1 give 5 >= 4, so two rows. Because spanCount is static, a later visit
        // that starts at 2 needs 8 words to reach 3.
        if (historyWords.size() >= spanCount * 4) {
            spanCount++;
        }

        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL);

        historyRecyclerView.addItemDecoration(new SpaceItemDecoration(15));

        historyRecyclerView.setLayoutManager(layoutManager);

        labelAdapter.setOnItemClickListener(itemClickListener);
        historyRecyclerView.setAdapter(labelAdapter);


    /*
    * fragments 标题
    * */

        fragments = new ArrayList<>();

        List<ViewPagerIndicator.IndicatorEntity> indicatorTitles = new ArrayList<ViewPagerIndicator.IndicatorEntity>() {
        };


        // Three separate instances of the same fragment class, one per tab, in the same order as
        // the titles below (all, recipes, goods); performSearch depends on this index match.
        fragments.add(new SearchDetailCloudMenuFragment());
        fragments.add(new SearchDetailCloudMenuFragment());
        fragments.add(new SearchDetailCloudMenuFragment());

        indicatorTitles.add(new ViewPagerIndicator.IndicatorEntity("全部"));
        indicatorTitles.add(new ViewPagerIndicator.IndicatorEntity("食谱"));
        indicatorTitles.add(new ViewPagerIndicator.IndicatorEntity("商品"));


        viewPagerIndicator.setFragments(fragments, indicatorTitles);


    }

    /**
     * Handles taps inside a history label. Tapping the text searches that word. Tapping the
     * label's own clear icon removes the word from the list and, if present, from the persisted
     * set. The clicked view belongs to the item layout, so ivClear here is the label's icon, not
     * the search box's.
     */
    LabelAdapter.OnItemClickListener itemClickListener = new LabelAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position, String word) {
            switch (view.getId()) {
                case R.id.tvContent:

                    performSearch(word);

                    break;
                case R.id.ivClear:

                    // remove(Object) drops only the first equal entry; because duplicates are kept
                    // out of the list, that is the only one.
                    historyWords.remove(word);
                    labelAdapter.setData(historyWords);


                    HashSet<String> historySearchWordSet = SPUtil.getStringSet2("search_word_history_set");

                    if (historySearchWordSet != null) {
                        if (historySearchWordSet.contains(word)) {
                            historySearchWordSet.remove(word);
                            SPUtil.putStringSet("search_word_history_set", historySearchWordSet);
                        }
                    }

                    break;
            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }


    public List<Fragment> fragments;
    public ViewPagerIndicator viewPagerIndicator;

    /**
     * Shows each history word as a label with its own clear icon and forwards taps on either view
     * to the single listener set by the activity. It keeps a reference to the list it is given, so
     * the activity and the adapter work on the same list.
     */
    static class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.ViewHolder> {
        private Context context;
        private List<String> words;
        private RecyclerView recyclerView;
        private int spanCount;

        private LabelAdapter.OnItemClickListener itemClickListener;

        public LabelAdapter(Context context, List<String> words, RecyclerView recyclerView, int spanCount) {
            this.context = context;
            this.words = words;
            this.recyclerView = recyclerView;
            this.spanCount = spanCount;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, which covers the period before setData is first called.
            return words == null ? 0 : words.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            bindItem((LabelAdapter.ViewHolder) holder, position);

        }

        public void setOnItemClickListener(LabelAdapter.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position, String cityChoiceBrand);
        }

        /**
         * ViewHolder
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ImageView clearIcon;
            TextView contentText;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                clearIcon = (ImageView) itemView.findViewById(R.id.ivClear);
                contentText = (TextView) itemView.findViewById(R.id.tvContent);
            }
        }

        /**
         * Adapter bind
         */
        public void bindItem(ViewHolder holder, int position) {
            // The position and word are captured when the row is bound. New listeners are created
            // on every bind, so a recycled row reports the word it currently shows.
            final String content = words.get(position);
            // 标签内容

            holder.contentText.setText(content);

            // Both views get the same kind of listener; the activity tells them apart by the
            // clicked view's id.
            holder.contentText.setOnClickListener(new LabelAdapter.ItemClickListener(position, content));
            holder.clearIcon.setOnClickListener(new LabelAdapter.ItemClickListener(position, content));
        }

        /**
         * Replaces the list reference and redraws every row; callers usually pass the same list
         * again after changing it.
         */
        public void setData(List<String> words) {
            this.words = words;
            notifyDataSetChanged();
        }

        public LabelAdapter.ViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
            final View itemView = View.inflate(parent.getContext(), R.layout.adapter_grid_view_search_history, null);

            return new LabelAdapter.ViewHolder(itemView);
        }

        /**
         * Forwards a click with the bound position and word, and does nothing if no item listener
         * has been set.
         */
        class ItemClickListener implements View.OnClickListener {
            private int position;
            private String word;

            public ItemClickListener(int position, String cityChoiceBrand) {
                this.position = position;
                this.word = cityChoiceBrand;
            }

            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(v, position, word);
            }
        }
    }

    // 历史记录标签间距
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
            }
        }

    }


    /**
     * The receiver is registered in onResume and removed here, so only the visible screen reacts
     * to MQTT broadcasts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BroadcastUtil.unregisterReceiver(mqttReceiver3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BroadcastUtil.registerReceiver(mqttReceiver3);
    }

    /**
     * On an MQTT arrival broadcast, it reads the latest response from the MqttClientHelper
     * singleton instead of the intent. For message type 10001 it shows a confirm dialog with the
     * server's text. The shared forcedLogoutDialogShown flag is set as soon as the dialog is
     * shown, which blocks repeat dialogs. Confirming logs out, clears the flag and marks
     * loginLost.
     */
    private BroadcastReceiver mqttReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("MQTT_MESSAGE_ARRIVED".equals(action)) {
                    MqttResponseEntity mqttResponseEntity = MqttClientHelper.getInstance().lastResponse;
                    LogUtil.debug("HTTP_TAG", "---------------" + mqttResponseEntity.ejcloudMessageMessageType);
                    if (mqttResponseEntity.ejcloudMessageType == 10001) {
                        if (!App.Intent_data.forcedLogoutDialogShown) {
                            DialogUtil.showConfirmDialog(currentActivity, "", mqttResponseEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {
                                @Override
                                public void onConfirm() {
                                    logout();
                                    App.Intent_data.forcedLogoutDialogShown = false;
                                    App.Intent_data.loginLost = true;
                                }
                            });
                            App.Intent_data.forcedLogoutDialogShown = true;
                        }
                    }
                }
            }
        }
    };

}
