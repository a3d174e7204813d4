/*
 * Shows the user's paged message list with pull-to-refresh and load-more, marks a message read
 * when it is opened, and acts on confirmation for two message types. loadMessages requests a page
 * through HttpService. Its callback posts to messageHandler with what 100 (replace), 200 (append)
 * or 400 (failure), and the handler updates messageList, the adapter, the pull mode and the empty
 * view. onResume reloads page 1 every time. The top bar's right icon dials the hot line once a
 * permission request succeeds.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calretec.action.R;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.MessageListWrapperEntity2;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.AppUtil;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageActivity extends BaseActivity {
    /**
     * Shared by the adapter, the handler and the item click listener. A refresh replaces it and
     * load-more extends it; each change is handed back to the adapter through setItems.
     */
    private List<MessageListWrapperEntity2.DataBean.DataListBean> messageList = new ArrayList<>();
    private CommonAdapter messageAdapter = new CommonAdapter<MessageListWrapperEntity2.DataBean.DataListBean>(this, messageList, R.layout.adapter_list_view_message) {
        @Override
        public void convert(CommonViewHolder helper, int position, MessageListWrapperEntity2.DataBean.DataListBean item) {
            helper.setText2(R.id.tvTitle, "系统消息");
            helper.setText2(R.id.tvContent, item.ejcloudMessageMessage);
            // Keeps only the first 16 characters of the push date, so a 19-character date loses
            // its last three. A date shorter than 16 characters makes substring throw
            // StringIndexOutOfBoundsException.
            helper.setText2(R.id.tvTime, "" + item.ejcloudMessagePushDate.substring(0, 16));
            if (item.ejcloudMessageReceiverState == 2) {//如果消息状态为 2 已发送未读  显示图标
                helper.setVisibility2(R.id.tvCount, View.VISIBLE);
            } else {
                helper.setVisibility2(R.id.tvCount, View.GONE);
            }
        }
    };
    private PullToRefreshListView messageListView;
    private RelativeLayout emptyLayout;

    /**
     * Last page that loaded successfully; a refresh sets it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Total row count reported by the server. It is compared with messageList's size to decide
     * whether more pages remain.
     */
    private int totalCount;

    //添加网络数据到适配器
    private Handler messageHandler = new BaseHandler(MessageActivity.this) {
        @Override
        public void processMessage(Message msg, int what) {
            // Every outcome first ends the loading dialog and the refresh animation, so a failed
            // load does not leave the list spinning.
            hideLoading();
            messageListView.onRefreshComplete();

            switch (msg.what) {
                case 100://首次加载数据,或者下拉刷新数据
                    messageList = (List<MessageListWrapperEntity2.DataBean.DataListBean>) msg.obj;
                    messageAdapter.setItems(messageList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", "" + totalCount) + StringUtil.formatPair("dataList.size()", "" + messageList.size()));
                    // When the server total is no more than the rows held, only pull-down stays
                    // enabled. For example, a total of 25 with 20 rows held keeps BOTH, so a
                    // pull-up can fetch page 2.
                    if (totalCount <= messageList.size()) {
                        messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        messageListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    showEmptyView(false);
                    break;
                case 200://上拉加载更多
                    messageList.addAll((Collection<? extends MessageListWrapperEntity2.DataBean.DataListBean>) msg.obj);
                    messageAdapter.setItems(messageList);
                    LogUtil.debug("HTTP_TAG", StringUtil.formatPair("listCount", "" + totalCount) + StringUtil.formatPair("dataList.size()", "" + messageList.size()));
                    // Load-more can only narrow the mode to pull-down and never widens it again;
                    // the next refresh sets the mode afresh.
                    if (totalCount <= messageList.size()) {
                        messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    showEmptyView(false);
                    break;
                case 400://返回失败
                    LogUtil.debug("HTTP_TAG", "获取数据失败. ");
                    // On failure the rows already loaded stay on screen; the empty layout appears
                    // only when nothing has loaded yet.
                    showEmptyView(messageList.isEmpty());
                    break;
                default:
                    break;
            }
        }
    };
    private OnNoDoubleItemClickListener itemClickListener = new OnNoDoubleItemClickListener() {
        @Override
        public void onSingleItemClick(AdapterView<?> parent, View view, final int position, long id) {

            final MessageListWrapperEntity2.DataBean.DataListBean bean = messageList.get(position);

            // Marks the message read on the server. The local state becomes 1 and the badge hides
            // only when the response is not a failure. The dialog below opens at once, without
            // waiting for this call.
            HttpService.markMessageRead(bean.ejcloudMessageId, new HttpUtil.ResponseCallBack.Null() {
                @Override
                public void onSuccess(String result) {
                    if (!HttpService.isFailed(result)) {
                        bean.ejcloudMessageReceiverState = 1;
                        messageAdapter.notifyDataSetChanged();
                    }

                }
            });

            //弹出dialog 显示消息内容
            DialogUtil.showConfirmDialog(MessageActivity.this, messageList.get(position).ejcloudMessageMessage, new DialogUtil.ConfirmCancelInterface.Null() {
                @Override
                public void onConfirm() {
                    // On confirm, type 21008 starts a device upgrade using the receiver plus the
                    // did and pluginModel read from the ext JSON. Type 40000 passes the sender and
                    // the raw ext to joinFamily. Any other type does nothing on confirm.
                    switch (bean.ejcloudMessageType) {
                        case 21008:
                            upgradeDevice("" + bean.ejcloudMessageReceiver, JsonUtil.getString(bean.ejcloudMessageExt, "did"), JsonUtil.getString(bean.ejcloudMessageExt, "pluginModel"));
                            break;
                        case 40000://加入家庭确认
                            joinFamily("" + bean.ejcloudMessageSender, bean.ejcloudMessageExt);
                            break;
                    }
                }
            });


        }
    };

    //加载网络数据获取消息列表数据
    private void loadMessages(final boolean isResfresh) {
        // Refresh goes back to page 1. Load-more asks for the next page, and pageIndex moves only
        // on success, so after pages 1 and 2 a pull-up asks for page 3.
        final int page = isResfresh ? 1 : pageIndex + 1;
        HttpService.getMessageList(page, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String s) {

                if (StringUtil.isNotBlank(s)) {
                    MessageListWrapperEntity2 resultEntity = JsonUtil.fromJson(s, MessageListWrapperEntity2.class);
                    // A response counts as data only if it parses, reports success and has a
                    // non-empty dataList. Everything else becomes 400, so an empty page past the
                    // end leaves pageIndex and the current rows unchanged.
                    if (resultEntity != null && resultEntity.isSuccess() && resultEntity.data != null && CollectionUtil.isNotEmpty(resultEntity.data.dataList)) {
                        pageIndex = page;
                        messageHandler.obtainMessage(isResfresh ? 100 : 200, resultEntity.data.dataList).sendToTarget();
                        totalCount = resultEntity.data.rows;
                    } else {
                        messageHandler.sendEmptyMessage(400);
                    }
                } else {
                    messageHandler.sendEmptyMessage(400);
                }
            }

            @Override
            public void onFailure2(String s) {
                messageHandler.sendEmptyMessage(400);
            }
        });
    }

    //拨打热线电话
    private void callHotLine() {
        // The hot line is dialled only from onPermissionGranted, after the permission request with code 0
        // succeeds.
        PermissionUtil.requestPermissionWithListener(currentActivity, 0, new PermissionUtil.OnPermissionListener.Null() {
            @Override
            public void onPermissionGranted() {
                AppUtil.callPhone(currentActivity, ValueUtil.getString(R.string.hot_line));
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTitle("消息");
        topBar.setTopBarRightIcon(R.mipmap.nav_m);
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                callHotLine();
            }
        });

        ViewUtil.findView(currentActivity, R.id.tvHomePage).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Reloads from page 1, the same as a pull-down.
                loadMessages(true);
            }
        });

        emptyLayout = (RelativeLayout) ViewUtil.findView(this, R.id.rlNoMessage);
        messageListView = (PullToRefreshListView) ViewUtil.findView(this, R.id.lvMessage);
        messageListView.setAdapter(messageAdapter);
        messageListView.setOnItemClickListener(itemClickListener);
        messageListView.setVerticalScrollBarEnabled(false);

        // Both directions start enabled; the handler narrows this to pull-down once every row
        // reported by the server is held.
        messageListView.setMode(PullToRefreshBase.Mode.BOTH);
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(false);
            }
        });

        // The list shows and the empty layout stays hidden until the first load answers.
        showEmptyView(false);
    }

    public void showEmptyView(boolean isEmpty) {
        // Exactly one of the list and the empty layout is visible at any time.
        messageListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads page 1 and drops any pages
        // added by load-more. The loading dialog shown next is hidden by the handler whatever the
        // outcome.
        loadMessages(true);
        showDefaultLoading();
    }
}
