/*
 * Stand-in for the USB serial library that the app was built with (its serial device, under the
 * shrunk name the app calls). No registry serves that library: this small replacement moves real
 * bytes through Android's UsbDeviceConnection, with only the members the app calls. Settings go
 * as control transfers: SET_LINE_CODING (0x20), SET_CONTROL_LINE_STATE (0x22) and a flow control
 * request (0x13), vendor requests here and class requests in the CDC device b.
 */
package i.b.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class i_2 {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final int requestType;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private volatile j_2.g_2 callback;
    private volatile boolean open;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity;
    private int lineState;

    i_2(UsbDeviceConnection connection, UsbInterface usbInterface, int requestType) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.requestType = requestType;
        in = endpoint(usbInterface, UsbConstants.USB_DIR_IN);
        out = endpoint(usbInterface, UsbConstants.USB_DIR_OUT);
    }

    //第一个有批量输入和输出端点的接口；CDC接口（类2或10）得到b
    public static i_2 a(UsbDevice device, UsbDeviceConnection connection) {
        // Picks the driver by interface class alone; the library picks chip-specific drivers such
        // as FTDI or CP210x by vendor and product ID, and those use their own commands, not these
        // vendor requests.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (endpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && endpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                int usbClass = usbInterface.getInterfaceClass();
                return usbClass == 2 || usbClass == 10 ? new b(connection, usbInterface)
                        : new i_2(connection, usbInterface, 0x40);
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    //打开设备，读线程把收到的数据交给回调
    public boolean d() {
        // Sends no line settings on opening; the library's CDC driver sets a default line coding
        // and raises the control lines when it opens.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        open = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[in.getMaxPacketSize()];
                while (open) {
                    int n = connection.bulkTransfer(in, buffer, buffer.length, 100);
                    if (n > 0 && callback != null) {
                        callback.a(Arrays.copyOf(buffer, n));
                    }
                }
            }
        }).start();
        return true;
    }

    public void a(int baudRate) {
        this.baudRate = baudRate;
        lineCoding();
    }

    public void b(int dataBits) {
        this.dataBits = dataBits;
        lineCoding();
    }

    public void e(int stopBits) {
        this.stopBits = stopBits;
        lineCoding();
    }

    public void d(int parity) {
        this.parity = parity;
        lineCoding();
    }

    public void c(int flowControl) {
        control(0x13, flowControl, null);
    }

    private void lineCoding() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        control(0x20, 0, coding);
    }

    private void control(int request, int value, byte[] data) {
        connection.controlTransfer(requestType, request, value, usbInterface.getId(), data, data == null ? 0 : data.length, 1000);
    }

    public void a(j_2.g_2 callback) {
        this.callback = callback;
    }

    public void a(byte[] data) {
        // Blocks for up to a second and ignores the result; the library queues writes for its own
        // writer thread.
        connection.bulkTransfer(out, data, data.length, 1000);
    }

    public void a(boolean rts) {
        lineState = rts ? lineState | 2 : lineState & ~2;
        control(0x22, lineState, null);
    }

    public void b(boolean dtr) {
        lineState = dtr ? lineState | 1 : lineState & ~1;
        control(0x22, lineState, null);
    }

    public void a() {
        open = false;
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
