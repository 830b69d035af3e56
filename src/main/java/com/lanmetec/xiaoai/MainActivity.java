/*
 * Screen that uploads the typed path either through the bound UsbService or through
 * UsbDeviceManager, which reports back to this activity as its UploadCallback. onCreate publishes
 * the instance, wires both buttons to onClick, and starts and binds the service. The progress and
 * result callbacks may arrive on any thread and are posted to the UI thread.
 */
package com.lanmetec.xiaoai;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetec.usb.UsbDeviceManager;
import com.lanmetec.usb.UsbEventDispatcher;
import com.lanmetec.usb.UsbService;
import com.lanmetec.xiaoai.upload.callback.UploadCallback;

public class MainActivity extends Activity implements View.OnClickListener, UploadCallback {
    /**
     * Set in each onCreate and never cleared, so after a recreation it refers to the newest
     * screen.
     */
    private static MainActivity instance;
    /**
     * Null until the binding connects and again after the service disconnects.
     */
    private UsbService usbService;
    private UsbDeviceManager usbDeviceManager;
    private EditText filePath;
    private ProgressBar progress;
    private TextView result;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        filePath = findViewById(R.id.file_path);
        progress = findViewById(R.id.progress);
        result = findViewById(R.id.result);
        findViewById(R.id.write_service).setOnClickListener(this);
        findViewById(R.id.write_ch34x).setOnClickListener(this);

        usbDeviceManager = new UsbDeviceManager(this);
        Intent intent = new Intent(this, UsbService.class);
        startService(intent);
        // Started as well as bound, so the service keeps running once this activity is destroyed.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Stops the manager created in onCreate from hearing USB events once this screen is gone.
        UsbEventDispatcher.getInstance().removeListener(usbDeviceManager);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String path = filePath.getText().toString();
        if (v.getId() == R.id.write_service) {
            usbService.startWrite(path);
        } else {
            usbDeviceManager.startUpload(path, this);
        }
    }

    //上传进度：1 文件大小，2 已写入字节数，3 写入结束
    public void onUploadProgress(final int stage, final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stage 1 sets the maximum, for example 70001 for the test file, so that stage 2
                // values are byte counts; any other stage fills the bar.
                if (stage == 1) {
                    progress.setMax(value);
                    progress.setProgress(0);
                } else if (stage == 2) {
                    progress.setProgress(value);
                } else {
                    progress.setProgress(progress.getMax());
                }
            }
        });
    }

    @Override
    public void onResult(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes show as plain numbers such as -13.
                result.setText(String.valueOf(code));
            }
        });
    }
}
