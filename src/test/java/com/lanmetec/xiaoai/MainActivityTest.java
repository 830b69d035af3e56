/*
 * Checks the screen that Runner.start opens: the static instance, both button labels, an empty
 * progress and result, one started UsbService and one bound connection.
 */
package com.lanmetec.xiaoai;

import static com.lanmetec.host.Runner.start;
import static com.lanmetec.host.Runner.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetec.usb.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithItsScreenAndBindsUsbService() {
        MainActivity activity = start();
        assertSame(activity, MainActivity.getInstance());
        assertEquals("通过串口服务写入", ((TextView) view(activity, "write_service")).getText().toString());
        assertEquals("通过CH34x写入", ((TextView) view(activity, "write_ch34x")).getText().toString());
        assertEquals(0, ((ProgressBar) view(activity, "progress")).getProgress());
        assertEquals("", ((TextView) view(activity, "result")).getText().toString());
        // start() creates the service directly, so the only started-service intent is the one that
        // onCreate sends.
        assertEquals(UsbService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
