/*
 * Lists the plugins stored by PlugManagerDao, showing on each row a progress bar, an install
 * button or an installed label according to its state: 0 downloading, 1 downloaded, 2 installed.
 * initViews starts DownloadService, and downloadMessage receives Events.DownloadEvent on the main
 * thread to update progress in the in-memory list. Install unzips the plugin into
 * Constant.Plug.plugDir and, on success, stores state 2 in the database. Tapping an installed row
 * opens PlugDetailActivity at its unzipped index.html. Every resume, pull-to-refresh and
 * successful install reloads the list from the database.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.Constant;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.service.DownloadService;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;
import com.calretec.action.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlugManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private Context context;
    private ListView listView;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced wholesale by refreshList, while downloadMessage changes the entities of whichever
     * list is current.
     */
    private List<PlugEntity.DBEntity> plugList = new ArrayList<>();
    private CommonAdapter adapter = new CommonAdapter<PlugEntity.DBEntity>(context, plugList, R.layout.item_plug_manager_list_view) {
        @Override
        public void convert(CommonViewHolder holder, final PlugEntity.DBEntity entity) {
            // 先全部隐藏,再按状态显示其中一个
            holder.setVisibility2(R.id.tvInstall, View.GONE);
            holder.setVisibility2(R.id.pb, View.GONE);
            holder.setVisibility2(R.id.tvInstalled, View.GONE);
            // A state outside 0 to 2 leaves all three views hidden.
            switch (entity.state) {
                case 0:
                    holder.setVisibility2(R.id.pb, View.VISIBLE);
                    break;
                case 1:
                    holder.setVisibility2(R.id.tvInstall, View.VISIBLE);
                    break;
                case 2:
                    holder.setVisibility2(R.id.tvInstalled, View.VISIBLE);
                    break;
            }
            // The progress value is written even while the bar is hidden, so it is already current
            // when the row reaches state 0.
            holder.setText2(R.id.tvCenter, entity.getVersionText())
                    .setImageUrl2(R.id.ivLeft, entity.imageUrl)
                    .setProgress2(R.id.pb, entity.downloadedProgress)
                    .setOnClickListener2(R.id.tvInstall, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The unzip runs synchronously inside the click handler, on the main
                            // thread.
                            boolean unZip = FileUtil.unzip(Constant.Plug.plugDir, entity.getFileName());
                            LogUtil.debug("HttpUtil", "---unZipFile =" + unZip);
                            if (unZip) {
                                // Only a successful unzip stores state 2 and reloads; a failed one
                                // leaves the row in state 1 so the install can be tried again.
                                PlugManagerDao.getInstance().updateState(entity.url, 2);
                                refreshList();
                            }
                            ToastUtil.showToast(unZip ? "" : "" + "");
                        }
                    });
        }
    };

    /**
     * Replaces the list with what the DAO returns, hands it to the adapter, and stops the spinner
     * if it is running; called from onResume, pull-to-refresh and after an install.
     */
    private void refreshList() {
        plugList = PlugManagerDao.getInstance().queryAll();
        adapter.setItems(plugList);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * With sticky set, the last posted event is also delivered when the subscriber registers, not
     * only new ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void downloadMessage(Events.DownloadEvent event) {
        // Progress events are matched by comparing each entity's url with event.uuid; for example,
        // progress 100 sets state 1, so the row switches to the install button. This change is
        // made in memory only, and the next refreshList replaces it with the DAO's data.
        if (event.state == 0) {
            for (PlugEntity.DBEntity entity : plugList) {
                if (entity.url.equals(event.uuid)) {
                    entity.downloadedProgress = event.progress;
                    if (event.progress >= 100) {
                        entity.state = 1;
                    }
                }
            }
            adapter.setItems(plugList);
        } else if (event.state == 2) {
            ToastUtil.showToast("");
        }
        // Removes every sticky event, not only download events, so a handled event is not
        // delivered again to a later subscriber.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plug_manager;
    }

    @Override
    protected void initViews() {
        context = this;
        // Started on every initViews; for a service already running, Android delivers another
        // start command instead of creating a second instance.
        startService(new Intent(context, DownloadService.class));
        ViewUtil.<TopBar>findView(this, R.id.topBar).setTopBarTitle("");
        listView = ViewUtil.findView(this, R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        swipeRefreshLayout = ViewUtil.findView(this, R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(new
                        int[]{
                        Color.parseColor("#f48d41"), Color.parseColor("#f8bb8d"), Color.parseColor("#fdeee3")
                }
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // States 0 and 1 only show a toast, and only state 2 opens the plugin page.
        switch (plugList.get(position).state) {
            case 0:
                ToastUtil.showToast("");
                break;
            case 1:
                ToastUtil.showToast("");
                break;
            case 2:
                String indexPath = "file://" + Constant.Plug.plugDir + plugList.get(position).getUnzipDirectoryName() + "/index.html";
                LogUtil.debug("HttpUtil", "----------------- index path " + indexPath);
                // Must be set before startActivity, because PlugDetailActivity reads this static
                // field in its initViews.
                EJYApplication.Intent_data.deviceExtra = indexPath;
                startActivity(new Intent(context, PlugDetailActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measuring first gives the layout a size, so setRefreshing(true) can draw the spinner
        // before the first layout pass.
        swipeRefreshLayout.measure(0, 0);
        swipeRefreshLayout.setRefreshing(true);
        refreshList();
    }
}
