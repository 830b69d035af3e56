/*
 * Callbacks UsbEventDispatcher delivers on its handler thread for USB events.
 */
package com.lanmetec.usb;

public interface UsbEventListener {
    void onDeviceAttached();
    void onDisconnected();
    void onPermissionResult(String actionName, boolean resultFlag);
}
