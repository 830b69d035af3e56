/*
 * Robolectric tests of USB events: a plug reaching an added dispatcher listener, and an unplug
 * ending a service write with one disconnect broadcast. They also cover the broadcasts, toasts and
 * result codes for no device and for a refused permission, a grant that arrives after the unplug,
 * and the toast for a second tap while writing.
 */
package com.lanmetec.usb;

import static com.lanmetec.host.Runner.run;
import static com.lanmetec.host.Runner.start;
import static com.lanmetec.host.Runner.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanmetec.host.PermissionDialog;
import com.lanmetec.xiaoai.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbEventsTest {
    @Test
    public void plugReachesTheListenersAndUnplugStopsTheWrite() throws Exception {
        MainActivity activity = start();
        // a service that was destroyed before this one handles no event
        Robolectric.buildService(UsbService.class).create().destroy();
        final List<String> events = new ArrayList<>();
        // start() emptied the listener list first, so listeners from earlier tests are gone.
        UsbEventDispatcher.getInstance().addListener(new UsbEventListener() {
            @Override
            public void onDeviceAttached() {
                events.add("attached");
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onPermissionResult(String actionName, boolean resultFlag) {
            }
        });
        PermissionDialog.plug(true);
        run(100);
        // One plug gives exactly one attached event here.
        assertEquals("[attached]", events.toString());

        startWriting(activity);
        assertTrue(UsbService.writing);
        PermissionDialog.unplug();
        run(300);
        assertFalse(UsbService.writing);
        // The disconnect is broadcast exactly once for one unplug during a write.
        assertEquals(1, Collections.frequency(broadcasts(), "com.felhr.usbservice.USB_DISCONNECTED"));
        assertTrue(UploadTest.log().endsWith("设备断开连接"));
    }

    @Test
    public void noDevicePermissionRefusedAndUnpluggedBeforeTheAnswer() throws Exception {
        MainActivity activity = start();
        // Nothing is plugged, and NO_USB is checked without running the looper, so the test
        // requires it to be sent within the click.
        view(activity, "write_service").performClick();
        assertTrue(broadcasts().contains("com.felhr.usbservice.NO_USB"));
        view(activity, "write_ch34x").performClick();
        run(100);
        assertEquals("没有发现可用USB设备，请连接设备后再次运行", ShadowToast.getTextOfLatestToast());
        // -11 is the CH34x path's code when no device is found.
        assertEquals("-11", ((TextView) view(activity, "result")).getText().toString());

        PermissionDialog.plug(true);
        view(activity, "write_service").performClick();
        // Answered without a looper run, so the permission request must already be open from the
        // click.
        PermissionDialog.answer(false);
        run(100);
        assertTrue(broadcasts().contains("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
        view(activity, "write_ch34x").performClick();
        PermissionDialog.answer(false);
        run(100);
        assertEquals("没有获取到USB权限，请授权后再次运行！", ShadowToast.getTextOfLatestToast());
        assertEquals("-13", ((TextView) view(activity, "result")).getText().toString());

        ((TextView) view(activity, "result")).setText("");
        view(activity, "write_ch34x").performClick();
        // The board is removed before the grant arrives, and the CH34x path is expected to report
        // -13 as it does for a refusal.
        PermissionDialog.unplug();
        PermissionDialog.answer(true);
        run(500);
        assertEquals("-13", ((TextView) view(activity, "result")).getText().toString());
    }

    @Test
    public void secondTapWhileWriting() throws Exception {
        MainActivity activity = start();
        PermissionDialog.plug(true);
        startWriting(activity);
        view(activity, "write_service").performClick();
        assertEquals("数据写入中，请不要重复点击", ShadowToast.getTextOfLatestToast());
        // Unplugging ends the write so that no upload keeps running after the test.
        PermissionDialog.unplug();
        run(300);
    }

    /**
     * Needs a board plugged first; it taps the service button and grants the permission, leaving
     * the write running.
     */
    private static void startWriting(MainActivity activity) throws Exception {
        ((TextView) view(activity, "file_path")).setText(UploadTest.firmware());
        view(activity, "write_service").performClick();
        PermissionDialog.answer(true);
        run(100);
    }

    /**
     * Actions of every broadcast the application has sent so far, in order.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
