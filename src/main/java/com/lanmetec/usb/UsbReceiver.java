/*
 * Forwards each received broadcast to the UsbEventDispatcher singleton: device attach and detach
 * by action, and any other action as a permission answer carrying that action and the granted
 * extra.
 */
package com.lanmetec.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

//把系统的USB广播转给UsbEventDispatcher
public class UsbReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbEventDispatcher.getInstance().dispatchAttached();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbEventDispatcher.getInstance().dispatchDisconnected();
        } else {
            // A missing EXTRA_PERMISSION_GRANTED counts as refused.
            UsbEventDispatcher.getInstance().dispatchPermissionResult(action,
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }
}
