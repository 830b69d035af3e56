/*
 * Host stand-in (test scope): the system's USB side, as a shadow of UsbManager. It records the
 * app's requestPermission (the stock shadow does nothing there) and answers it as the user would
 * in the system dialog, or at once where the permission was granted before: granting marks the
 * permission, and either answer sends the app's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED. plug / unplug attach and remove a board and send the system's
 * attach / detach broadcasts.
 */
package com.lanmetec.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    private static UsbDevice device;
    private static PendingIntent pendingIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        PermissionDialog.device = device;
        PermissionDialog.pendingIntent = pendingIntent;
        if (hasPermission(device)) {
            answer(true);
        } else {
            System.out.println("dialog: allow the app to access " + device.getDeviceName() + "? (allow / deny)");
        }
    }

    private static PermissionDialog system() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    public static void answer(boolean granted) throws PendingIntent.CanceledException {
        if (pendingIntent == null) {
            System.out.println("dialog: none is open");
            return;
        }
        if (granted) {
            system().grantPermission(device);
        }
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        pendingIntent = null;
    }

    /** Attaches a board: a CDC device (a control and a data interface) or a vendor USB-serial bridge. */
    public static void plug(boolean cdc) {
        UsbInterface data = new UsbInterface(cdc ? 1 : 0, 0, null, cdc ? 10 : 255, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface control = new UsbInterface(0, 0, null, 2, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(cdc ? new Parcelable[] {control, data} : new Parcelable[] {data});
        UsbDevice board = new UsbDevice.Builder("/dev/bus/usb/001/002", cdc ? 0x303a : 0x1a86, cdc ? 0x1001 : 0x7523,
                cdc ? 2 : 255, 0, 0, null, null, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        system().addOrUpdateUsbDevice(board, false);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
    }

    public static void unplug() {
        Application application = RuntimeEnvironment.getApplication();
        for (UsbDevice board : application.getSystemService(UsbManager.class).getDeviceList().values()) {
            system().removeUsbDevice(board);
            application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, board));
        }
    }
}
