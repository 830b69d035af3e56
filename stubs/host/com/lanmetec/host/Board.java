/*
 * Host stand-in (test scope): the board at the other end of the USB cable, as a shadow of
 * UsbDeviceConnection. It SLIP-decodes what the app sends on the OUT endpoint, answers each boot
 * loader request on the IN endpoint with a SLIP reply of the same command (status 0, or 1 for a
 * FLASH_DATA block with a wrong checksum), keeps FLASH_BEGIN's words and the blocks by sequence
 * number, and prints a line per command. While silent it answers nothing. Control transfers are
 * accepted as the stock shadow accepts them.
 */
package com.lanmetec.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class Board extends ShadowUsbDeviceConnection {
    public static volatile boolean silent;
    public static volatile int syncs;
    public static volatile int[] begin;
    public static final TreeMap<Integer, byte[]> blocks = new TreeMap<>();

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private boolean escape;
    private volatile boolean closed;

    public static synchronized void reset() {
        silent = false;
        syncs = 0;
        begin = null;
        blocks.clear();
    }

    /** The blocks received so far, in sequence order. */
    public static synchronized byte[] flash() {
        ByteArrayOutputStream flash = new ByteArrayOutputStream();
        for (byte[] block : blocks.values()) {
            flash.write(block, 0, block.length);
        }
        return flash.toByteArray();
    }

    @Implementation
    protected void close() {
        // Close here only marks the connection, after which every bulkTransfer returns -1;
        // Android's close releases the device connection.
        closed = true;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
                if (reply == null) {
                    return -1;
                }
                // An IN transfer hands over one whole queued reply and ignores length, whereas
                // Android's bulkTransfer reads at most length bytes.
                System.arraycopy(reply, 0, buffer, offset, reply.length);
                return reply.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        for (int i = offset; i < offset + length; i++) {
            int b = buffer[i] & 0xFF;
            if (b == 0xC0) {
                if (frame.size() > 0) {
                    answer(frame.toByteArray());
                }
                frame.reset();
            } else if (b == 0xDB) {
                escape = true;
            } else {
                frame.write(escape ? (b == 0xDC ? 0xC0 : 0xDB) : b);
                escape = false;
            }
        }
        return length;
    }

    private void answer(byte[] request) {
        if (request.length < 8 || request[0] != 0) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        data.position(8);
        switch (request[1]) {
            case 0x08:
                syncs++;
                System.out.println("board: SYNC");
                break;
            case 0x02:
                begin = new int[] {data.getInt(), data.getInt(), data.getInt(), data.getInt()};
                System.out.println("board: FLASH_BEGIN erase size " + begin[0] + ", blocks " + begin[1]
                        + ", block size " + begin[2] + ", offset " + begin[3]);
                break;
            case 0x03:
                int size = data.getInt();
                int sequence = data.getInt();
                byte[] block = Arrays.copyOfRange(request, 24, 24 + size);
                int checksum = 0xEF;
                for (byte b : block) {
                    checksum ^= b & 0xFF;
                }
                if (checksum == data.getInt(4)) {
                    synchronized (Board.class) {
                        blocks.put(sequence, block);
                    }
                } else {
                    status = 1;
                }
                System.out.println("board: FLASH_DATA block " + sequence + (status == 0 ? "" : ", bad checksum"));
                break;
            case 0x04:
                System.out.println("board: FLASH_END");
                break;
            default:
                System.out.println("board: command " + request[1]);
        }
        if (!silent) {
            replies.add(new byte[] {(byte) 0xC0, 0x01, request[1], 0x02, 0, 0, 0, 0, 0, (byte) status, 0, (byte) 0xC0});
        }
    }
}
