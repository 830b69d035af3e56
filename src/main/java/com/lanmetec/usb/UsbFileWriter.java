/*
 * Uploads a file to a board over driver in SLIP-framed commands. The data is padded with 0xFF to
 * whole 1024-byte blocks, and three driver.a calls 40 ms apart come first. Then command 0x08 is
 * tried up to five times, 0x02 gives the sizes, one 0x03 carries each block and 0x04 ends. Each
 * step waits in command() for the board's reply to that op.
 */
package com.lanmetec.usb;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

//通过CH34x驱动把执行文件写入板子：0 完成，-1 文件不存在，-2 同步失败，-3 初始化失败，-4 写入失败
public class UsbFileWriter {
    private h.a.a.a driver;

    public int writeFile(h.a.a.a driver, String filePath) {
        this.driver = driver;
        File bin = new File(filePath);
        int fileSize = (int) bin.length();
        // Rounds up: 70001 bytes give 69 blocks of 1024, whose last 655 bytes stay 0xFF. A missing
        // file reads as length 0 and then fails to open, giving -1.
        int blocks = (fileSize + 1023) / 1024;
        byte[] uploadBytes = new byte[blocks * 1024];
        Arrays.fill(uploadBytes, (byte) 0xFF);
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(bin));
            in.readFully(uploadBytes, 0, fileSize);
            in.close();
        } catch (IOException e) {
            return -1;
        }

        // toggle DTR and RTS before syncing
        driver.a(true, false);
        SystemClock.sleep(40);
        driver.a(false, true);
        SystemClock.sleep(40);
        driver.a(false, false);
        SystemClock.sleep(40);

        byte[] sync = new byte[36];
        sync[0] = 0x07;
        sync[1] = 0x07;
        sync[2] = 0x12;
        sync[3] = 0x20;
        Arrays.fill(sync, 4, 36, (byte) 0x55);
        // A failure at tries 1 to 4 retries and the fifth returns -2, so there are at most five
        // syncs of up to one second each.
        for (int tries = 1; !command(0x08, sync, 0); tries++) {
            if (tries == 5) {
                return -2;
            }
        }

        // Little-endian padded size, block count, block size and 0, which is 70656, 69, 1024, 0
        // for a 70001-byte file.
        if (!command(0x02, words(uploadBytes.length, blocks, 1024, 0), 0)) {
            return -3;
        }
        for (int i = 0; i < blocks; i++) {
            ByteBuffer block = ByteBuffer.allocate(16 + 1024).order(ByteOrder.LITTLE_ENDIAN);
            block.putInt(1024).putInt(i).putLong(0).put(uploadBytes, i * 1024, 1024);
            // Seeded with 0xEF over the block's 1024 bytes only; it goes in the packet's checksum
            // field, not in the payload.
            int checksum = 0xEF;
            for (int j = i * 1024; j < (i + 1) * 1024; j++) {
                checksum ^= uploadBytes[j] & 0xFF;
            }
            if (!command(0x03, block.array(), checksum)) {
                return -4;
            }
        }
        // This reply is not checked, so a board that answers everything but this still yields 0.
        command(0x04, words(0), 0);
        return 0;
    }

    private static byte[] words(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    //发送一条SLIP命令帧，等待板子对这条命令的应答并检查状态
    private boolean command(int op, byte[] data, int checksum) {
        ByteBuffer packet = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 0).put((byte) op).putShort((short) data.length).putInt(checksum).put(data);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xC0);
        for (byte b : packet.array()) {
            // SLIP escaping: 0xC0 is sent as DB DC and 0xDB as DB DD, so only the two framing
            // bytes are bare 0xC0.
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                frame.write(0xDB);
                frame.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
            } else {
                frame.write(b);
            }
        }
        frame.write(0xC0);
        driver.a(frame.toByteArray(), frame.size());

        frame.reset();
        boolean escape = false;
        byte[] buffer = new byte[64];
        // One second for the whole reply, however many reads it takes.
        long deadline = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < deadline) {
            int n = driver.a(buffer);
            for (int i = 0; i < n; i++) {
                int b = buffer[i] & 0xFF;
                if (b == 0xC0) {
                    byte[] reply = frame.toByteArray();
                    // Only a reply (byte 0 is 1) to this op counts, and its byte 8 is the status;
                    // other frames, such as the empty one between two delimiters, are dropped.
                    if (reply.length > 8 && reply[0] == 1 && reply[1] == op) {
                        return reply[8] == 0;
                    }
                    frame.reset();
                } else if (b == 0xDB) {
                    escape = true;
                } else {
                    frame.write(escape ? (b == 0xDC ? 0xC0 : 0xDB) : b);
                    escape = false;
                }
            }
        }
        return false;
    }
}
