/*
 * Host stand-in (test scope): starts the app under Robolectric as Android would and takes typed
 * commands from standard input, one a line (see README). It prints the app's log, its toasts and
 * the broadcasts it sends as they happen. Its main is the README's start command; tests start the
 * app through start().
 */
package com.lanmetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetec.usb.UsbEventDispatcher;
import com.lanmetec.usb.UsbService;
import com.lanmetec.xiaoai.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {
    private int toasts;
    private int broadcasts;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Runner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app: UsbService created and served to bindService, then MainActivity. */
    public static MainActivity start() {
        // the dispatcher's listeners are static and outlive an app start in one JVM
        ((List<?>) ReflectionHelpers.getField(UsbEventDispatcher.getInstance(), "listeners")).clear();
        Board.reset();
        Application application = RuntimeEnvironment.getApplication();
        UsbService service = Robolectric.buildService(UsbService.class).create().get();
        // Unlike Android, which creates a bound service itself when the activity binds, this hands
        // the one UsbService made above to bindService for that component, so the service's
        // onCreate has already run before MainActivity starts.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, UsbService.class), service.onBind(new Intent()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** Runs the main looper for the given time while worker threads go on. */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Unlike Android, whose main looper runs all the time, the main looper here only runs
            // during these idle calls. Work posted to the main thread by worker threads waits
            // until the next call, and each call also moves the looper's clock 50 ms ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void session() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready: plug cdc|bridge, unplug, type PATH, tap ID, allow, deny, wait SECONDS, "
                + "board silent, screen, shot FILE");
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "plug":
                    PermissionDialog.plug(argument.equals("cdc"));
                    break;
                case "unplug":
                    PermissionDialog.unplug();
                    break;
                case "type":
                    ((TextView) view(activity, "file_path")).setText(argument);
                    break;
                case "tap":
                    view(activity, argument).performClick();
                    break;
                case "allow":
                case "deny":
                    PermissionDialog.answer(words[0].equals("allow"));
                    break;
                case "wait":
                    for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000);
                            System.currentTimeMillis() < end; report()) {
                        run(200);
                    }
                    break;
                case "board":
                    Board.silent = argument.equals("silent");
                    break;
                case "screen":
                    screen(activity.findViewById(android.R.id.content));
                    System.out.println("board holds: " + Board.syncs + " SYNC, FLASH_BEGIN " + Arrays.toString(Board.begin)
                            + ", " + Board.blocks.size() + " blocks, " + Board.flash().length + " bytes");
                    break;
                case "shot":
                    View root = activity.getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(argument)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("shot: " + argument);
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
            run(100);
            report();
        }
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("broadcast: " + sent.get(broadcasts).getAction());
        }
    }

    private static void screen(View view) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                System.out.println(name + ": " + bar.getProgress() + " / " + bar.getMax());
            } else if (view instanceof TextView) {
                System.out.println(name + ": " + ((TextView) view).getText());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                screen(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
