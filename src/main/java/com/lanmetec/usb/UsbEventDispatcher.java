/*
 * Process-wide singleton that fans USB events out to registered UsbEventListener objects. The
 * dispatch methods post messages to a Handler, so listeners run on that handler's thread whichever
 * thread reports the event. Message what 2 carries a permission result, with the action in obj and
 * a grant as arg1 1; what 1 is an attach and 0 a disconnect.
 */
package com.lanmetec.usb;

import android.os.Handler;
import android.os.Message;

import i.f.a.i_2;

import java.util.ArrayList;

public class UsbEventDispatcher {

    private static final UsbEventDispatcher instance = new UsbEventDispatcher();

    private UsbEventDispatcher() {}
    public static UsbEventDispatcher getInstance() {
        return instance;
    }

    public void noop() {}

    //监听器列表
    private ArrayList<UsbEventListener> listeners = new ArrayList<UsbEventListener>();

    //添加监听器
    public void addListener(UsbEventListener listener) {
        // contains uses equals, so a listener equal to one already present, such as a
        // UsbDeviceManager with the same Context, is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    //移除监听器
    public void removeListener(UsbEventListener listener) {
        listeners.remove(listener);
    }

    //权限请求完成通知
    public void dispatchPermissionResult(String action, boolean result) {
        handler.obtainMessage(2, result ? 1 : 0, 0, action).sendToTarget();
    }

    //设备附加通知
    public void dispatchAttached() {
        i_2.a( "");
        handler.obtainMessage(1).sendToTarget();
    }

    //设备断开通知
    public void dispatchDisconnected() {
        i_2.a( "");
        handler.obtainMessage(0).sendToTarget();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class and
     * builds the singleton; every listener call happens on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                for (UsbEventListener listener : listeners) {
                    listener.onPermissionResult((String) msg.obj, msg.arg1 == 1);
                }
            } else {
                for (UsbEventListener listener : listeners) {
                    if (msg.what == 1) {
                        listener.onDeviceAttached();
                    } else {
                        listener.onDisconnected();
                    }
                }
            }
        }
    };

}
