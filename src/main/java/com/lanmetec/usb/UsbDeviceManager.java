/*
 * Uploads a file through the driver object h.a.a.a and UsbFileWriter. startUpload stores the file
 * path and callback, then requestPermission asks Android for access to each attached device whose
 * ID description equals a supportedDevices entry. The permission result goes to UsbReceiver and
 * returns through UsbEventDispatcher as onPermissionResult. That method connects and configures
 * the driver if needed and runs UsbFileWriter.writeFile on a new thread. Every outcome reaches the
 * UploadCallback as an int: -11 with no USB devices, -12 with no match, -13 without permission or
 * connection, and otherwise the writer's result.
 */
package com.lanmetec.usb;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.lanmetec.xiaoai.upload.callback.UploadCallback;

import i.f.a.i_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbDeviceManager implements UsbEventListener {
    /**
     * Set only after driver.c() succeeds in connectOrDisconnect and cleared in disconnect; it
     * decides whether a granted permission triggers a connect first.
     */
    private boolean connected = false;
    /**
     * Serial settings handed to driver.a in applyConfig once the connection is up.
     */
    private int baudRate = 115200;
    private byte dataBits = 8;
    private byte stopBits = 1;
    private byte parity = 0;
    private byte flowControl = 0;
    private Context context;
    private h.a.a.a driver;
    private static final List<String> supportedDevices = Arrays.asList("", "", "", "");
    private String filePath;
    private UploadCallback uploadCallback;

    public UsbDeviceManager(Context context) {
        this.context = context;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        driver = new h.a.a.a(manager, context, "");
        // Registers with the dispatcher so permission results and disconnects reach this object;
        // the dispatcher skips an equal listener, and equals treats managers that share a Context
        // as equal.
        UsbEventDispatcher.getInstance().addListener(this);
    }

    //建立或终止连接
    private void connectOrDisconnect() {
        if (!connected) {
            i_2.a("开始连接设备");
            // The int from driver.b() picks the branch: 0 goes on to check driver.g and
            // driver.c(), -1 calls driver.a() after a toast, and any other value only logs that no
            // device was found.
            int result = driver.b();

            switch (result) {
                case 0:
                    if (driver.g == null) {
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (!driver.c()) {
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        i_2.a( "");
                        break;
                    } else {
                        i_2.a( "设备连接成功");
                        // Set before applyConfig, so the connection counts as up even if the
                        // configuration call returns false.
                        connected = true;
                        applyConfig();
                        break;
                    }
                case -1:
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                    i_2.a( "");
                    driver.a();
                    break;
                default:
                    i_2.a("没有发现可用设备，请连接设备后再次运行~");
                    break;
            }
        } else {
            disconnect();
        }
    }

    //更新通信配置
    private void applyConfig() {
        if (driver.a(baudRate, dataBits, stopBits, parity, flowControl)) {
            i_2.a( "配置设置成功");
        } else {
            i_2.a( "");
        }
    }

    //断开连接
    public void disconnect() {
        i_2.a( "设备断开连接");
        connected = false;
        // When a disconnect is dispatched this runs on the dispatcher's handler thread, so the 200
        // ms sleep blocks that thread.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        driver.a();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Managers are equal when they hold the same Context instance;
        // UsbEventDispatcher.addListener relies on this through its contains check.
        if (obj != null && UsbDeviceManager.class == obj.getClass() && context == ((UsbDeviceManager) obj).context) {
            return true;
        }
        return false;
    }

    //开始执行文件写入
    public void startUpload(String filePath, UploadCallback callback) {
        this.filePath = filePath;
        this.uploadCallback = callback;
        // The upload itself starts only when the result comes back through onPermissionResult,
        // which reads filePath and uploadCallback, so both are stored first.
        requestPermission();
    }

    @Override
    public void onPermissionResult(String action, boolean result) {
        // Only results for this action are handled; UsbService listens on the same dispatcher with
        // a different action, so each ignores the other's results.
        if (action.equals("cn.wch.wchusbdriver.USB_PERMISSION")) {
            if (result) {
                if (!connected){
                    connectOrDisconnect();
                }
                if (connected){
                    // writeFile runs on a fresh thread rather than the dispatcher's handler
                    // thread, and its int result goes to the callback from that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            i_2.a( "开始写入数据");
                            int code = new UsbFileWriter().writeFile(driver, filePath);
                            uploadCallback.onResult(code);
                        }
                    }).start();
                }else {
                    uploadCallback.onResult(-13);
                }
            } else {
                Toast.makeText(context, "没有获取到USB权限，请授权后再次运行！", Toast.LENGTH_SHORT).show();
                i_2.a( "没有获取到USB权限，请授权后再次运行！");
                uploadCallback.onResult(-13);
            }
        }
    }

    @Override
    public void onDisconnected() {
        disconnect();
    }

    @Override
    public void onDeviceAttached() {

    }

    //发起USB权限请求
    public void requestPermission() {
        UsbManager manager = (UsbManager) context.getSystemService (Context.USB_SERVICE);
        HashMap<String, UsbDevice> pairs = manager.getDeviceList ();
        // With no USB devices at all, the callback gets -11 and no permission is requested.
        if (pairs.isEmpty ()){
            Toast.makeText(context, "没有发现可用USB设备，请连接设备后再次运行", Toast.LENGTH_SHORT).show();
            i_2.a( "没有发现可用USB设备，请连接设备后再次运行");
            uploadCallback.onResult(-11);
            return;
        }
        byte matched = 0;

        Intent intent = new Intent("cn.wch.wchusbdriver.USB_PERMISSION");
        // The explicit component sends the permission result to UsbReceiver inside this app.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.lanmetec.usb.UsbReceiver"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        //检索通过设备过滤器与此设置匹配的所有当前连接的USB设备
        Iterator<UsbDevice> iterator = pairs.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            for (int i = 0; i < supportedDevices.size(); i++) {
                // A description is built from each device's vendor and product IDs and compared
                // with every supportedDevices entry. break leaves only the inner loop, so every
                // attached device is checked and each match gets its own request.
                String deviceDescription = String.format("", usbDevice.getVendorId(), usbDevice.getProductId());
                if (deviceDescription.equals(supportedDevices.get(i))) {
                    matched = 1;
                    manager.requestPermission(usbDevice, permissionIntent);
                    break;
                }
            }
        }

        // -12 is reported only when nothing matched; otherwise the outcome arrives later through
        // onPermissionResult.
        if (matched == 0) {
            i_2.a( "没有发现匹配型号USB设备，更换正确设备后重试");
            Toast.makeText(context, "没有发现匹配型号USB设备，更换正确设备后重试", Toast.LENGTH_SHORT).show();
            uploadCallback.onResult(-12);
        }
    }
}
