/*
 * Downloads pending plug files whenever the service is started and tracks when they finish.
 * onStartCommand starts a download into Constant.Plug.plugDir for each stored entry with a
 * non-empty url and state 0, passing downloadHandler to receive progress. The handler sets an
 * entry's state to 1 when its progress hits 100 and forwards every DownloadEvent to EventBus.
 * Binding is not supported.
 */
package com.calretec.action.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.calretec.action.DB.PlugManagerDao;
import com.calretec.action.common.Constant;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.PlugEntity;
import com.calretec.action.util.LogUtil;

import java.util.List;

import okhttputil.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<PlugEntity.DBEntity> list = PlugManagerDao.getInstance().queryAll();
        if (list != null && list.size() > 0) {
            for (PlugEntity.DBEntity entity : list) {
                String url = entity.url;
                LogUtil.debug("HttpUtil", "url = " + url);
                // Entries the handler has already set to 1 are skipped, so starting the service
                // again does not fetch finished plugs.
                if (!TextUtils.isEmpty(url) && entity.state == 0) {
                    OkHttpUtils.getInstance().download(entity.url, Constant.Plug.plugDir, entity.getFileName(), downloadHandler);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the service.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Events.DownloadEvent entity = (Events.DownloadEvent) msg.obj;
            switch (msg.what) {
                case 0:
                    LogUtil.debug("HttpUtil", "---------progress = " + entity.progress + "    ; url = " + entity.uuid);
                    // Only what 0 is treated as progress, and only a value of exactly 100 marks
                    // the entry, keyed by the event's uuid; every message is posted to EventBus
                    // afterwards.
                    if (entity.progress == 100) {
                        PlugManagerDao.getInstance().updateState(entity.uuid, 1);
                    }
                    break;
                default:
                    break;
            }
            EventBus.getDefault().post(entity);
        }
    };
}
