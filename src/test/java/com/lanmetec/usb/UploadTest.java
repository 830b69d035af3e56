/*
 * Robolectric tests that drive both upload buttons against the Board shadow and check what it
 * received. For the service path they check the log, the words of command 0x02 and the progress.
 * For the CH34x path they check the result code and the flashed bytes after a screen recreation,
 * and the error codes for a missing file and for a board that never answers.
 */
package com.lanmetec.usb;

import static com.lanmetec.host.Runner.run;
import static com.lanmetec.host.Runner.start;
import static com.lanmetec.host.Runner.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetec.host.Board;
import com.lanmetec.host.PermissionDialog;
import com.lanmetec.xiaoai.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    // 70001 bytes, 0xC0 and 0xDB among them
    private static final byte[] FIRMWARE = new byte[70001];

    static {
        // A fixed seed gives the same 70001 bytes every run; that is not a multiple of 1024, so
        // the last block is padded.
        new Random(7).nextBytes(FIRMWARE);
    }

    static String firmware() throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), FIRMWARE);
        return file.getPath();
    }

    @Test
    public void uploadThroughUsbService() throws Exception {
        MainActivity activity = start();
        // true plugs a CDC board; the CH34x tests plug a vendor bridge.
        PermissionDialog.plug(true);
        ((TextView) view(activity, "file_path")).setText(firmware());
        view(activity, "write_service").performClick();
        run(100);
        // The looper run before this lets the permission request open the dialog that this answer
        // closes.
        PermissionDialog.answer(true);
        // Polls up to 300 times at 100 ms, about 30 seconds.
        for (int i = 0; i < 300 && !log().contains("文件写入结束"); i++) {
            run(100);
        }
        assertTrue(log().endsWith("文件写入结束：Failed to sync."));
        assertTrue(Board.syncs > 0);
        // erase size (70001 / 4096 - 15) * 4096, 69 blocks of 1024 at offset 0
        assertArrayEquals(new int[] {8192, 69, 1024, 0}, Board.begin);
        ProgressBar progress = (ProgressBar) view(activity, "progress");
        assertEquals(70001, progress.getMax());
        assertEquals(70001, progress.getProgress());
        assertFalse(UsbService.writing);
    }

    @Test
    public void uploadThroughUsbDeviceManagerAfterTheScreenIsRecreated() throws Exception {
        // recreate destroys the first screen, so getInstance gives the new one, and the upload
        // must still report its result to it.
        start().recreate();
        run(100);
        MainActivity activity = MainActivity.getInstance();
        PermissionDialog.plug(false);
        assertEquals("0", resultOf(activity, firmware(), true));
        // The expected flash is the firmware padded with 0xFF to 69 × 1024 = 70656 bytes, as
        // UsbFileWriter pads it.
        byte[] padded = Arrays.copyOf(FIRMWARE, 69 * 1024);
        Arrays.fill(padded, FIRMWARE.length, padded.length, (byte) 0xFF);
        assertArrayEquals(padded, Board.flash());
    }

    @Test
    public void usbFileWriterFailsOnAMissingFileAndASilentBoard() throws Exception {
        MainActivity activity = start();
        PermissionDialog.plug(false);
        assertEquals("-1", resultOf(activity, "/no/such/file", true));
        Board.silent = true;
        // The grant from the first call still holds, so no dialog is answered; five failed syncs
        // of a second each end well within the 30-second wait.
        assertEquals("-2", resultOf(activity, firmware(), false));
    }

    private static String resultOf(MainActivity activity, String path, boolean dialog) throws Exception {
        TextView result = (TextView) view(activity, "result");
        String before = result.getText().toString();
        ((TextView) view(activity, "file_path")).setText(path);
        view(activity, "write_ch34x").performClick();
        run(100);
        if (dialog) {
            PermissionDialog.answer(true);
        }
        // Waits for the text to change, so a run that repeats the previous code ends only at the
        // 30-second limit.
        for (int i = 0; i < 300 && result.getText().toString().equals(before); i++) {
            run(100);
        }
        return result.getText().toString();
    }

    static String log() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("xiaoai")) {
            log.append(item.msg).append('\n');
        }
        // Trimmed, so that endsWith checks the last logged message.
        return log.toString().trim();
    }
}
