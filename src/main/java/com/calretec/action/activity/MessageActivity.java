/*
 * Shows a paged list of push messages fetched from the server. Pulling down reloads from page one,
 * and scrolling to the bottom appends the next page. loadMessages sends the request and posts the
 * outcome to the handler as code 100 (first page), 200 (later page) or 400 (failure or empty
 * result). The handler then updates the shared messages list, the adapter, the end-of-data footer
 * and the empty layout. A fresh load runs on every onResume and when the empty layout's button is
 * tapped. Tapping a message shows its text in a confirm dialog, and confirming a type 21008
 * message sends a device-upgrade request.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.listviewbaseadapter.CommonAdapter;
import com.calretec.action.common.listviewbaseadapter.CommonViewHolder;
import com.calretec.action.entity.MessageListWrapper;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtils;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshBase;
import com.calretec.action.widget.pulltorefreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PullToRefreshListView messageListView;

    private RelativeLayout noMessageLayout;
    /**
     * Page number last requested. It starts at 1 and is reset to 1 on each refresh, so after a
     * refresh and two load-mores it is 3.
     */
    private int pageIndex = 1;
    /**
     * Total message count reported by the last successful response; the handler compares it with
     * messages.size() to decide when no pages remain.
     */
    private int totalCount;

    /**
     * Set in onCreate and used as the context inside the dialog, permission and upgrade callbacks,
     * which are anonymous classes.
     */
    private Activity activity;

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        context.startActivity(intent);
    }

    /**
     * Receives the results posted by loadMessages. It is the only code that replaces or extends
     * messages after construction, which keeps the list and the adapter in step.
     */
    private Handler handler = new BaseHandler(this) {
        @Override
        public void processMessage(Message message, int reference) {
            switch (message.what) {
                // Either pull direction may have issued the request, so both indicators are
                // stopped. The list is then hidden behind the empty layout only when nothing has
                // been loaded.
                case 400:
                    messageListView.onPullDownRefreshComplete();
                    messageListView.onPullUpRefreshComplete();
                    LogUtil.debug("HttpUtil", "获取数据失败. ");
                    showEmptyView(messages.isEmpty());
                    break;
                // Page one replaces the whole list. The footer then either shows end-of-data or is
                // reset for another scroll load; for example, a totalCount of 25 with 10 loaded
                // leaves load-more on.
                case 100:
                    messageListView.onPullDownRefreshComplete();
                    messages = (List<MessageListWrapper.MessageList.MessageEntity>) message.obj;
                    adapter.setItems(messages);
                    if (totalCount <= messages.size()) {
                        //已加载完所有的消息
                        messageListView.showNoMoreData();
                    } else {
                        messageListView.onPullUpRefreshComplete();
                    }
                    showEmptyView(false);
                    break;
                // A later page is appended to the existing list. If pages hold 10 messages and
                // totalCount is 25, the size after the third page is 30, which is at least 25, so
                // end-of-data is shown.
                case 200:
                    messageListView.onPullUpRefreshComplete();
                    messages.addAll((List<MessageListWrapper.MessageList.MessageEntity>) message.obj);
                    adapter.setItems(messages);
                    if (totalCount <= messages.size()) {
                        //已加载完所有的消息
                        messageListView.showNoMoreData();
                    }
                    showEmptyView(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A true isRefresh restarts at page 1; false advances pageIndex by one before the request is
     * sent. The response is only forwarded to the handler, never applied here.
     */
    private void loadMessages(final boolean isRefresh) {
        pageIndex = isRefresh ? 1 : pageIndex + 1;
        HttpService.getInstance(EJYApplication.getInstance()).getMessageList(pageIndex, new HttpUtil.ResponseResultHandler<MessageListWrapper>() {
            @Override
            public void onResult(boolean isSuccess, MessageListWrapper wrapper) {
                // Dismisses the progress shown in onResume, whatever the outcome.
                dismissProgress();
                // Success needs resultCode 1 and a non-empty message list, so an empty page is
                // reported as 400 just like a failed request.
                if (wrapper != null && wrapper.resultCode == 1 && wrapper.data != null && ListUtil.isNotEmpty(wrapper.data.messages)) {
                    handler.obtainMessage(isRefresh ? 100 : 200, wrapper.data.messages).sendToTarget();
                    totalCount = wrapper.data.count;
                } else {
                    handler.sendEmptyMessage(400);
                }
            }
        });
    }

    private final int[] messageIcons = {R.mipmap.message_icon_system, R.mipmap.message_icon_forsale, R.mipmap.message_icon_delivery, R.mipmap.logo_new};
    /**
     * Shared list backing the adapter. It must be declared before adapter, because field
     * initializers run in source order and adapter receives this list when it is constructed.
     */
    private List<MessageListWrapper.MessageList.MessageEntity> messages = new ArrayList<>();
    /**
     * Binds one row: every row gets the same fixed title, and the per-row count badge is always
     * hidden.
     */
    private CommonAdapter adapter = new CommonAdapter<MessageListWrapper.MessageList.MessageEntity>(this, messages, R.layout.item_message_list_view) {
        @Override
        public void convert(CommonViewHolder holder, MessageListWrapper.MessageList.MessageEntity data) {
            holder.setText2(R.id.tvTitle, "系统消息");
            holder.setText2(R.id.tvContent, data.message);
            // Shows the first 16 characters of pushDate, so a value shorter than 16 characters
            // throws StringIndexOutOfBoundsException.
            holder.setText2(R.id.tvTime, "" + data.pushDate.substring(0, 16));
            holder.setVisibility2(R.id.tvMessageCount, View.GONE);
        }
    };

    /**
     * Asks for confirmation first, then requests permission with request code 3. The call is
     * placed only when onGranted reports that same code, and it dials the number from the hot_line
     * string resource.
     */
    private void callHotline() {
        DialogUtil.showWidthAdjustedConfirmDialog(activity, "提示", "确认拨打电话: 000-00000000 吗?", new DialogUtil.DialogConfirmInterface() {
            @Override
            public void onConfirmed() {
                PermissionUtils.requestPermission(activity, 3, new PermissionUtils.PermissionGrant() {
                    @Override
                    public void onGranted(int requestCode) {
                        switch (requestCode) {
                            case 3:
                                AppUtil.callPhone(activity, ValueUtil.getString(R.string.hot_line));
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Swaps the list and the empty layout so that exactly one of them is visible.
     */
    public void showEmptyView(boolean show) {
        messageListView.setVisibility(show ? View.GONE : View.VISIBLE);
        noMessageLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void initViews() {
        TopBar topBar = ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(ValueUtil.getString(R.string.message));
        topBar.setTopBarRightIcon(R.drawable.selector_customer_service);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onRightClick() {
                callHotline();
            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });

        noMessageLayout = ViewUtil.findView(this, R.id.rlNoMessage);
        TextView tvHomePage = ViewUtil.findView(this, R.id.tvHomePage);
        tvHomePage.setOnClickListener(this);

        messageListView = ViewUtil.findView(this, R.id.lvMessage);
        messageListView.setAdapter(adapter);
        messageListView.setOnItemClickListener(this);
        messageListView.setVerticalScrollBarEnabled(false);
        messageListView.setDivider(null);
        messageListView.setDividerHeight(DimenUtil.dpToPx(10.0F));
        // Scroll loading and pull-down refresh are both enabled, and each triggers loadMessages
        // with the matching flag.
        messageListView.setScrollLoadEnabled(true);
        messageListView.setPullRefreshEnabled(true);
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(true);
            }

            @Override
            public void onLoadMore(PullToRefreshBase<ListView> refreshView) {
                loadMessages(false);
            }
        });
        // Starts with the list visible; the empty layout appears only after a failed load while
        // nothing is loaded.
        showEmptyView(false);
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button on the empty layout retries a full reload from page one.
            case R.id.tvHomePage:
                loadMessages(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // Registers the activity in the application's activities list. onDestroy removes it, so
        // the two calls must stay paired.
        application.activities.add(this);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured as final so that the confirm callback can read its type, receiver and ext.
        final MessageListWrapper.MessageList.MessageEntity entity = messages.get(position);
        DialogUtil.showWidthAdjustedConfirmDialog(this, "提示", messages.get(position).message, new DialogUtil.DialogConfirmInterface() {
            @Override
            public void onConfirmed() {
                switch (entity.type) {
                    // Only type 21008 has an action; confirming a message of any other type does
                    // nothing further.
                    case 21008: //升级
                        showProgress("正在升级...");
                        (new HttpService(activity)).upgradeDevice(entity.receiver + "", entity.ext, new HttpUtil.ResponseResultHandler<ResponseResult>() {
                            @Override
                            public void onResult(boolean isSuccess, ResponseResult data) {
                                dismissProgress();
                                if (data == null) {
                                    ToastUtil.showToast("请求失败!");
                                } else {
                                    LogUtil.debug("HttpUtil", data.toString());
                                    // Any non-null response is reported through its remarks,
                                    // falling back to a generic failure text when the remarks are
                                    // empty.
                                    if (TextUtils.isEmpty(data.getRemarks())) {
                                        ToastUtil.showToast("设备升级失败!");
                                    } else {
                                        ToastUtil.showToast(data.getRemarks());
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page one each time the activity returns to the foreground, which replaces
        // any pages appended earlier.
        loadMessages(true);
        showDefaultProgress();
    }
}
