/*
 * Streams a firmware image from a file to a serial USB device in the background, using frames
 * delimited by 0xC0. doInBackground reads and pads the file, splits it into 1024-byte blocks, and
 * fills the size and checksum fields of the begin and data headers. It then toggles DTR and RTS
 * and repeats the sync frames until UsbService.response is set, sends one data frame per block,
 * and finishes with an end frame. All I/O goes through the shared UsbService, whose response field
 * is filled from received data and polled here. MainActivity gets code 1 with the file size, code
 * 2 with a per-byte count, and code 3 when onPostExecute finishes and releases the driver.
 */
package com.lanmetec.usb;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.lanmetec.xiaoai.MainActivity;

import i.f.a.i_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileUploadTask extends AsyncTask {
    private UsbService service;
    private String filePath;
    /**
     * Running count of bytes checksummed so far; it is reset to 0 after the file is read, so it
     * ends at blockCount * 1024 rather than at fileSize.
     */
    private int progress;

    public FileUploadTask(UsbService service, String filePath) {
        this.service = service;
        this.filePath = filePath;
    }

    @Override
    protected void onPreExecute() {
        i_2.a( "文件开始写入");
    }

    /**
     * Sends one byte with SLIP-style escaping: 0xC0 becomes DB DC and 0xDB becomes DB DD, so a
     * payload byte is never read as a frame delimiter. The data frame uses this because its header
     * and block are two separate arrays.
     */
    private void writeEscapedByte(byte rawByte) {
        int byteValue = rawByte & 0xFF;
        if (byteValue == 0xC0) {
            byte[] data = {(byte) 0xDB, (byte) 0xDC};
            service.sendBytes(data);
        } else if (byteValue == 0xDB) {
            byte[] data = {(byte) 0xDB, (byte) 0xDD};
            service.sendBytes(data);
        } else {
            byte[] data = {rawByte};
            service.sendBytes(data);
        }
    }

    /**
     * Wraps a whole packet in 0xC0 delimiters, escaping it the same way as writeEscapedByte with
     * one sendBytes call per byte, then waits 20 ms. The begin and end commands go through here;
     * syncFrame is sent raw because its delimiters are already included.
     */
    private void writeFrame(byte[] packet) {
        byte[] data = new byte[1];

        data[0] = (byte) 0xC0;
        service.sendBytes(data);

        for (int x = 0; x < packet.length; x++) {
            // If it's a special value, send the escape character
            int rawByte = packet[x] & 0xFF;
            if (rawByte == 0xC0) {
                byte[] data2 = new byte[2];
                data2[0] = (byte) 0xDB;
                data2[1] = (byte) 0xDC;
                service.sendBytes(data2);
            } else if (rawByte == 0xDB) {
                byte[] data2 = new byte[2];
                data2[0] = (byte) 0xDB;
                data2[1] = (byte) 0xDD;
                service.sendBytes(data2);
            } else {
                byte[] data1 = new byte[1];
                data1[0] = packet[x];
                service.sendBytes(data1);
            }
        }

        data[0] = (byte) 0xC0;
        service.sendBytes(data);
        SystemClock.sleep(20);
    }

    @Override
    protected String doInBackground(Object[] objects) {
        // SYNC, framed: header, then 07 07 12 20 and 32 bytes of 0x55
        byte[] syncFrame = {(byte) 0xC0, 0x00, 0x08, 0x24, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07, 0x07, 0x12, 0x20,
                0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
                0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
                (byte) 0xC0};
        // FLASH_BEGIN: erase size, block count, block size 1024, offset 0
        byte[] baseCommand = {0x00, 0x02, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // FLASH_DATA header: data length 16 + 1024, block size 1024, sequence, zeros
        byte[] writeCommand = {0x00, 0x03, 0x10, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // FLASH_END: reboot flag 0
        byte[] endCommand = {0x00, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        byte[][] rawData = null;
        byte[] uploadBytes = null;
        int fileSize = 0;
        int lengthWithPadding = 0;
        int blockCount = 0;
        try {

            File bin = new File(filePath);
            if (!bin.exists()) {
                return "File does not exist.";
            } else {
                FileInputStream fis;
                fis = new FileInputStream(bin);
                // fileSize comes from available() and drives both the padding below and the erase
                // size written into the begin command.
                fileSize = fis.available();

                //pad out to a multiple of 0x400
                int padding = 1024 - (fileSize % 1024);
                // Example: fileSize 3000 gives padding 1024 - 952 = 72 and length 3072. A size
                // that is already a multiple, such as 2048, gets a full extra 1024 bytes of 0xFF,
                // giving 3072.
                lengthWithPadding = fileSize + padding;
                uploadBytes = new byte[lengthWithPadding];
                // The tail is filled with 0xFF first; read then fills the front of the buffer from
                // offset 0, leaving the padding in place.
                for (int x = 0; x < padding; x++) {
                    uploadBytes[fileSize + x] = (byte) 0xff;
                }
                fis.read(uploadBytes);
                fis.close();
                progress = 0;
                // Code 1 reports the file size before any per-byte progress is published.
                MainActivity.getInstance().onUploadProgress(1, fileSize);
                publishProgress(progress);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "Failed to read file.";
        }

        try {

            rawData = new byte[lengthWithPadding][];
            blockCount = 0;
            // The bound i < length - 1023 takes a block only when a full 1024 bytes remain.
            // Example: 3072 bytes give blocks at 0, 1024 and 2048, so blockCount is 3.
            for (int i = 0; i < (lengthWithPadding - 1023); i += 1024) {
                rawData[blockCount] = Arrays.copyOfRange(uploadBytes, i, i + 1024);
                blockCount++;
            }
            if ((lengthWithPadding % 1024) != 0) {
                int leftOver = lengthWithPadding - (lengthWithPadding % 1024);
                rawData[blockCount] = Arrays.copyOfRange(uploadBytes, leftOver, lengthWithPadding);
            }

            // block count at bytes 12..15, little-endian
            baseCommand[15] = (byte) ((blockCount >> 24) & 0xFF);
            baseCommand[14] = (byte) ((blockCount >> 16) & 0xFF);
            baseCommand[13] = (byte) ((blockCount >> 8) & 0xFF);
            baseCommand[12] = (byte) ((blockCount) & 0xFF);

            // erase size at bytes 8..11, little-endian: whole 4 KB pages of the file minus 15
            int eraseSize = ((fileSize / (64 * 64)) - 15) * 64 * 64;

            // Example: fileSize 100000 gives 100000 / 4096 = 24 whole pages, and (24 - 15) * 4096
            // = 36864 = 0x9000, stored as bytes 00 90 00 00 at positions 8 to 11.
            baseCommand[11] = (byte) ((eraseSize >> 24) & 0xFF);
            baseCommand[10] = (byte) ((eraseSize >> 16) & 0xFF);
            baseCommand[9] = (byte) ((eraseSize >> 8) & 0xFF);
            baseCommand[8] = (byte) ((eraseSize) & 0xFF);

            // Calculate base command checksum
            int baseChecksum = 0xef;
            // The checksum starts at 0xEF and XORs bytes 8 to 23, which include the erase size and
            // block count just written, so those fields must be filled first; the result goes into
            // byte 4.
            for (int i = 8; i < 24; i++) {
                baseChecksum ^= baseCommand[i] & 0xFF;
            }
            baseCommand[4] = (byte) (baseChecksum & 0xff);

            // toggle DTR and RTS before syncing
            service.setDtr(true);
            service.setRts(false);
            SystemClock.sleep(40);
            service.setRts(true);
            service.setDtr(false);
            SystemClock.sleep(40);
            service.setRts(false);
            SystemClock.sleep(40);

            int sync = 0;
            // The loop ends once response holds a non-empty value other than the text null;
            // UsbService's receive listener fills it. Each round sends 13 sync frames and the
            // begin command, then waits 2 s. sync runs from 0 to 4, so a fifth round without a
            // reply returns the sync failure.
            while (service.response == null || service.response.isEmpty() || service.response.equals("null")) {
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                service.sendBytes(syncFrame);
                SystemClock.sleep(80);
                service.sendBytes(syncFrame);
                SystemClock.sleep(80);
                service.sendBytes(syncFrame);
                SystemClock.sleep(80);

                writeFrame(baseCommand);
                service.setRts(false);
                SystemClock.sleep(2000);
                if (sync > 3) {
                    return "Failed to sync.";
                }
                Log.d("qwer-count", String.valueOf(sync));
                sync++;
            }

            if (service.response != null && !service.response.isEmpty() && !service.response.equals("null") && !service.response.contains("")) {
                return "Failed to initialize.";
            }

            //begin write
            for (int i = 0; i < blockCount; i++) {
                //block index, little-endian
                writeCommand[15] = (byte) ((i >> 24) & 0xff);
                writeCommand[14] = (byte) ((i >> 16) & 0xff);
                writeCommand[13] = (byte) ((i >> 8) & 0xff);
                writeCommand[12] = (byte) ((i) & 0xff);
                //Checksum
                byte checksum = (byte) 0xEF;
                // The checksum XORs the 1024 block bytes onto 0xEF and is written into header byte
                // 4 after every byte, so the header holds the final value when the loop ends.
                // delay_count adds a 40 ms pause at bytes 0 and 1000 of each block, and progress
                // grows by one per byte.
                int delay_count = 0;
                for (int j = 0; j < 1024; j++) {
                    checksum = (byte) (checksum ^ (rawData[i][j] & 0xFF));
                    writeCommand[4] = checksum;

                    if (delay_count % 1000 == 0) {
                        SystemClock.sleep(40);
                    }

                    progress = progress + 1;
                    publishProgress(progress);
                    delay_count++;
                }

                // frame: 24-byte header followed by the 1024-byte block
                service.sendBytes(new byte[]{(byte) 0xc0});
                // Header and block share one frame: one opening 0xC0 has been sent, each of the 24
                // header bytes and then the 1024 data bytes is escaped on its own, and one closing
                // 0xC0 follows.
                for (int x = 0; x < 24; x++) {
                    writeEscapedByte(writeCommand[x]);
                }
                for (int x = 0; x < 1024; x++) {
                    writeEscapedByte(rawData[i][x]);
                }
                service.sendBytes(new byte[]{(byte) 0xc0});
                // The 30 ms pause gives the device time to reply to this block before
                // service.response is checked.
                SystemClock.sleep(30);
                if (service.response == null || service.response.isEmpty() || service.response.equals("null") || service.response.contains("")) {
                } else {
                    return "Failed to write.";
                }
            }
            // The end command is framed like the begin command, and the 150 ms wait comes before
            // the success text is returned.
            writeFrame(endCommand);
            SystemClock.sleep(150);

        } catch (Exception e) {
            // Any exception after the file read, including one from the send path, is logged with
            // its message and reported as an upload failure.
            i_2.a( "文件写入中出现异常：" + e.getMessage());
            return "Failed to upload.";
        }
        return filePath.replaceAll("", "") + "\nDone uploading.";
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // values[0] is the Integer passed to publishProgress, unboxed and reported as code 2.
        MainActivity.getInstance().onUploadProgress(2, (int) values[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The String returned by doInBackground, whether an error or the done text, goes to
        // onUploadFinished.
        onUploadFinished((String) o);
    }

    /**
     * Runs on the main thread after every outcome. It toggles RTS and DTR, then stopWriting
     * releases the driver and clears the writing flag so UsbService.startWrite accepts a new
     * upload, and MainActivity gets code 3.
     */
    protected void onUploadFinished(String msg) {
        service.setRts(true);
        service.setDtr(true);
        service.setRts(false);
        service.setRts(true);
        service.stopWriting();
        MainActivity.getInstance().onUploadProgress(3, 0);
        i_2.a( "文件写入结束：" + msg);
    }
}
