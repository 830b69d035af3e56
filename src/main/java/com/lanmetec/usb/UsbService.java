/*
 * Bound service that uploads a file over a USB serial link by way of FileUploadTask. startWrite
 * scans for a usable device and requests permission, and the result returns through
 * UsbEventDispatcher. On a grant, the device is opened, writing is set, the upload task starts,
 * and ConnectThread builds and configures the driver with dataListener attached. FileUploadTask
 * sends through setRts, setDtr and sendBytes and polls the response field, which dataListener
 * updates from received bytes. The static writing flag blocks a second start until stopWriting or
 * a disconnect clears it.
 */
package com.lanmetec.usb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import i.b.b.i_2;
import i.b.b.j_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsbService extends Service {
    /**
     * Returned by onBind so a bound client can call methods on this service instance directly.
     */
    public class LocalBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private i_2 driver;
    private UsbDevice device;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private IBinder binder = new LocalBinder();
    private Context context;
    public static int baudRate = 115200;
    private Handler handler;
    private String filePath;
    /**
     * Static, so shared by all instances; true from a permission grant until stopWriting or a
     * disconnect clears it.
     */
    public static boolean writing;
    /**
     * Latest match found in received data, or null; written by dataListener and read by the
     * polling checks in FileUploadTask.
     */
    public String response;
    private j_2.g_2 dataListener;
    private UsbEventListener usbEventListener;

    public void startWrite(String filePath){
        // While an upload is running, a repeated start only shows a toast; otherwise the path is
        // kept for the task created after permission is granted.
        if (!writing){
            this.filePath = filePath;
            scanDevices();
        }else {
            Toast.makeText(context,"数据写入中，请不要重复点击",Toast.LENGTH_SHORT).show();
        }
    }

    public void stopWriting(){
        if (writing) {
            driver.a();
            writing = false;
        }
    }

    /**
     * setRts, setDtr and sendBytes do nothing while driver is null, which holds until
     * ConnectThread has run.
     */
    public void setRts(boolean value) {
        if (driver != null) {
            driver.a(value);
        }
    }

    public void setDtr(boolean value) {
        if (driver != null) {
            driver.b(value);
        }
    }

    public void sendBytes(byte[] bytes) {
        if (driver != null) {
            driver.a(bytes);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        this.context = this;
        writing = false;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        response = null;

        dataListener = new j_2.g_2() {
            @Override
            public void a(byte[] data) {
                try {
                    // Each chunk is formatted byte by byte into a string and searched with a
                    // pattern. response is reset to null first, so a chunk with no match clears
                    // any earlier value, and a match lacking the expected text calls driver.a().
                    String rawBytes = "";
                    for (int i = 0; i < data.length; i++) {
                        rawBytes += String.format("", data[i] & 0xff);
                    }
                    response = null;
                    Pattern p = Pattern.compile("");
                    Matcher m = p.matcher(rawBytes);
                    if (m.find()) {
                        response = m.group();
                        if (!response.contains("")) {
                            driver.a();
                            Log.d("qwer-0", "error uploaded");
                        }
                    }
                    // The match is forwarded as message 0 only when a handler has been set.
                    if (handler != null) {
                        handler.obtainMessage(0,response).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        usbEventListener = new UsbEventListener() {
            @Override
            public void onDeviceAttached() {
            }

            @Override
            public void onDisconnected() {
                // A disconnect is rebroadcast, and only while writing does it end the upload by
                // clearing the flag and calling driver.a().
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                if (writing) {
                    writing = false;
                    driver.a();
                }
            }

            @Override
            public void onPermissionResult(String action, boolean result) {
                // Only this action is handled here; UsbDeviceManager uses a different action on
                // the same dispatcher.
                if (action.equals("com.android.example.USB_PERMISSION")) {
                    if (result) {
                        i.f.a.i_2.a("获取到USB权限，开始写入执行文件");
                        connection = usbManager.openDevice(device);
                        writing = true;
                        // The task is queued before ConnectThread, and run() is called directly,
                        // so the driver is created on the current thread right after the task is
                        // queued.
                        new FileUploadTask(UsbService.this,filePath).execute();
                        new ConnectThread(UsbService.this).run();
                    } else {
                        i.f.a.i_2.a("没有获取到USB权限");
                        context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
                    }
                }
            }
        };
        UsbEventDispatcher.getInstance().addListener(usbEventListener);
    }

    @Override
    public void onDestroy() {
        UsbEventDispatcher.getInstance().removeListener(usbEventListener);
        stopWriting();
        super.onDestroy();
    }

    //扫描USB设备，判断是否可用
    private void scanDevices() {
        boolean permissionRequested = false;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (!deviceList.isEmpty()) {

            Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
            while (iterator.hasNext()) {
                // device is overwritten on each pass, so after the break it holds the chosen
                // device for requestUsbPermission and the later openDevice call.
                device = iterator.next().getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();

                // A device is chosen when its vendor ID is not 0x1d6b and its product ID is none
                // of 1, 2 or 3. The first such device wins; any earlier device resets device and
                // connection to null.
                if (deviceVID != 0x1d6b && (devicePID != 0x0001 && devicePID != 0x0002 && devicePID != 0x0003))
                {
                    permissionRequested = true;
                    requestUsbPermission();
                    break;
                } else {
                    connection = null;
                    device = null;
                }
            }
        } else {
            // With no devices at all, a NO_USB broadcast is sent and no permission is requested.
            context.sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
            i.f.a.i_2.a("没有可用USB设备");
        }
    }


    class ConnectThread extends Thread {
        private UsbService service;

        ConnectThread(UsbService inService) {
            service = inService;
        }

        public void run() {
            Intent intent;
            // driver comes from i_2.a(device, connection). A null result yields USB_NOT_SUPPORTED;
            // otherwise driver.d() decides between configuring it and one of two not-working
            // broadcasts.
            driver = i_2.a(device, connection);
            if (driver != null) {
                if (driver.d()) {
                    driver.a(baudRate);
                    driver.b(8);
                    driver.e(1);
                    driver.d(0);
                    driver.c(0);
                    // dataListener is attached after the serial settings, so response starts
                    // updating only once the link is configured.
                    driver.a(dataListener);
                    intent = new Intent("com.felhr.connectivityservices.USB_READY");
                } else {
                    // Which not-working broadcast is sent depends on whether driver is an instance
                    // of i.b.b.b.
                    if (driver instanceof i.b.b.b) {
                        intent = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                    } else {
                        intent = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                    }
                }
            } else {
                intent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
            }
            context.sendBroadcast(intent);
        }
    }

    public void requestUsbPermission() {
        i.f.a.i_2.a( "找到可用USB设备，开始请求权限");
        // The explicit component routes the result to UsbReceiver, and this action string is the
        // one onPermissionResult checks.
        Intent intent = new Intent("com.android.example.USB_PERMISSION");
        intent.setComponent(new ComponentName(this.getPackageName(), "com.lanmetec.usb.UsbReceiver"));
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        usbManager.requestPermission(device, permissionIntent);
    }
}
