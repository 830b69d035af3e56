/*
 * Stand-in for the USB serial library that the app was built with (its CDC ACM device, under the
 * shrunk name the app calls): a serial device whose settings go as CDC class requests.
 */
package i.b.b;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class b extends i_2 {
    b(UsbDeviceConnection connection, UsbInterface usbInterface) {
        super(connection, usbInterface, 0x21);
    }
}
