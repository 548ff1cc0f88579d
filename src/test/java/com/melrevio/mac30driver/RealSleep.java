package com.melrevio.mac30driver;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The app's polling loops pace themselves with SystemClock.sleep. Robolectric's clock only jumps
 * ahead there, which turns them into busy loops and runs the app's clock ahead of the server's:
 * here sleep waits for real, as on a phone.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
