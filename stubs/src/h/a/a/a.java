/*
 * Stand-in for the CH34x USB UART driver that the app was built with (under the shrunk name the
 * app calls). No registry serves that driver: this small replacement moves real bytes through
 * Android's UsbManager and UsbDeviceConnection, with only the members the app calls. The line
 * settings and the DTR / RTS lines go as vendor control transfers.
 */
package h.a.a;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class a {
    private final UsbManager manager;
    public UsbDeviceConnection g;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    /**
     * Context and permissionAction are ignored, so this stub never asks for USB permission and b()
     * only finds devices already granted; the CH34x driver uses them to request permission.
     */
    public a(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
    }

    //打开第一个已授权的设备：0 已打开，-1 打开失败，-2 没有设备
    public int b() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (manager.hasPermission(device)) {
                usbInterface = device.getInterface(0);
                g = manager.openDevice(device);
                return g == null ? -1 : 0;
            }
        }
        return -2;
    }

    //初始化串口：找到批量端点并占用接口
    public boolean c() {
        in = null;
        out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        return in != null && out != null && g.claimInterface(usbInterface, true);
    }

    public boolean a(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        byte[] config = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                dataBits, stopBits, parity, flowControl};
        return g.controlTransfer(0x40, 0x20, 0, 0, config, config.length, 1000) == config.length;
    }

    public boolean a(boolean dtr, boolean rts) {
        return g.controlTransfer(0x40, 0x22, (dtr ? 1 : 0) | (rts ? 2 : 0), 0, null, 0, 1000) >= 0;
    }

    //写入，返回写出的字节数
    public int a(byte[] data, int length) {
        return g.bulkTransfer(out, data, length, 1000);
    }

    //读取，最多等待100毫秒，返回读到的字节数
    public int a(byte[] buffer) {
        return g.bulkTransfer(in, buffer, buffer.length, 100);
    }

    public void a() {
        if (g != null) {
            g.releaseInterface(usbInterface);
            g.close();
        }
    }
}
