package com.talrator.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

/**
 * Test helper for the SDK: the server stand-ins, the server's clock, and waiting while the main
 * looper runs.
 */
public class SdkHarness {
    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Sets the server's clock to the given China time and has the app read the settings again. */
    public static void serverTime(String chinaTime) {
        long time = ZonedDateTime.of(java.time.LocalDateTime.parse(chinaTime), ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        PublisherServer.time = time;
        Object before = Settings.Instance.getJson();
        Settings.Instance.init(RuntimeEnvironment.getApplication());
        // The answer to this read, not a read the app started before.
        await("settings read at " + chinaTime, () -> Settings.Instance.isJsonRead() && Settings.Instance.getJson() != before
                && Settings.Instance.getJson().optLong("server_time") == time);
    }
}
