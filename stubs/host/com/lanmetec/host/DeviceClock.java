/*
 * Host stand-in (test scope): the device's clock for the app's SystemClock.sleep. Robolectric's
 * paused clock returns from a sleep at once; on a device it waits, and the upload's pace (the
 * board's replies, a second tap while writing) rests on that wait.
 */
package com.lanmetec.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interrupted, this returns early; Android's sleep still waits the full time.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
