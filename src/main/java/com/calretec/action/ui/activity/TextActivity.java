/*
 * Test screen with two unrelated groups of buttons. One pair sends packets through the BleHelper
 * singleton: either a Wi‑Fi packet built from a fixed network name and password, or a status
 * query. The other four play or pause a bundled track, from the raw resource or from the assets
 * folder, through one shared MediaPlayer field that onDestroy releases.
 */
package com.calretec.action.ui.activity;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calretec.action.R;
import com.calretec.action.common.device.ble.BleHelper;
import com.calretec.action.common.device.ble.UartProtocolManger;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.util.ViewUtil;

import java.io.IOException;

public class TextActivity extends BaseActivity implements View.OnClickListener {
    private Button openRawMusicButton,openAssetMusicButton,pauseAssetMusicButton,pauseRawMusicButton;
    /**
     * Shared by both play paths: whichever path creates it first fixes its source, so after
     * playing the asset copy the raw button only resumes that same player, and both pause buttons
     * pause it.
     */
    private MediaPlayer mediaPlayer;

    private void bindButtons() {
        openAssetMusicButton = (Button)findViewById(R.id.openAssetMusic);
        openAssetMusicButton.setOnClickListener(this);
        pauseAssetMusicButton=(Button)findViewById(R.id.pause);
        pauseAssetMusicButton.setOnClickListener(this);
        openRawMusicButton=(Button)findViewById(R.id.openRawMusic);
        openRawMusicButton.setOnClickListener(this);
        pauseRawMusicButton=(Button)findViewById(R.id.pauseRawMusic);
        pauseRawMusicButton.setOnClickListener(this);
    }

    private void playRawMusic(){
        if(mediaPlayer==null){
            // MediaPlayer.create returns an already prepared player, so this path needs no prepare
            // call.
            mediaPlayer=MediaPlayer.create(this,R.raw.kalimba);
        }
        mediaPlayer.start();
    }

    private void playAssetMusic(){
        try {
            if (mediaPlayer == null) {
                mediaPlayer=new MediaPlayer();
                // openFd gives a descriptor plus an offset and length into the packaged file,
                // which is why all three go to setDataSource.
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd("kalimba.mp3");
                try {
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                } finally {
                    // The descriptor is closed once the source is set, even if setDataSource
                    // throws.
                    assetFileDescriptor.close();
                }
                // Synchronous prepare blocks until the player is ready to start.
                mediaPlayer.prepare();
            }
            mediaPlayer.start();
        } catch (IOException e) {
            // Open, source or prepare failures are only printed, and nothing plays.
            e.printStackTrace();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        final Button sendProtocolButton = ViewUtil.findView(currentActivity, R.id.button1);
        Button sendDefaultProtocolButton = ViewUtil.findView(currentActivity, R.id.button2);
        bindButtons();
        sendProtocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = "ExampleWifi";
                String pwd = "YOUR_WIFI_PASSWORD";
                // The packet bytes are built from the fixed name and password above and passed
                // straight to the BLE helper.
                byte[] bytes = UartProtocolManger.buildWifiPacket(name, pwd);
                BleHelper.getInstance().sendPackets(bytes);
            }
        });

        sendDefaultProtocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleHelper.getInstance().sendPackets(UartProtocolManger.buildStatusQuery());
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.textactivity;
    }

    @Override
    protected void onDestroy() {
        // Released before super so the player's native resources are freed, and nulled so no later
        // call reuses a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.openAssetMusic:
                playAssetMusic();
                break;
            case R.id.pause:
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                break;
            case R.id.openRawMusic:
                playRawMusic();
                break;
            case R.id.pauseRawMusic:
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                break;
            default:
                break;
        }
    }
}
