/*
 * Starts the game from a notification intent and checks that its request code becomes a pending
 * engine event and that its push extras land in the static ZPushes fields. It then sends a plain
 * new intent and checks that the event changes and the push fields go back to their empty values.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zf.ZEventDispatcher;
import com.zf.pushes.ZPushes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameIntentsTest {
    @Test
    public void notificationIntentsBecomeEventsAndPushes() {
        // Request code 3 is what the engine event should carry; isPush with pushType, title and
        // message fill the push fields.
        Intent push = new Intent().putExtra("requestCode", 3).putExtra("isPush", true).putExtra("pushType", 1)
                .putExtra("title", "Hints").putExtra("message", "Free hints today");
        ActivityController<CTRMActivity> controller = GameHarness.startGame(push);
        // The dispatcher is fetched from the view's JNI registry so the test reads the same
        // instance the activity writes to.
        ZEventDispatcher events = (ZEventDispatcher) controller.get().gameView.getJNIManager().get("eventDispatcher");
        awaitEngine("WidgetIntentInterpreter.getCodeForNotification(3)", 1);
        // Passing false reads the event without removing it; true reads and clears it, after which
        // 0 means nothing is pending.
        assertEquals(3, events.getNextEvent(false));
        assertEquals(3, events.getNextEvent(true));
        assertEquals(0, events.getNextEvent(true));
        assertEquals(1, ZPushes.pushType);
        assertEquals(3, ZPushes.pushId);
        assertEquals("Hints", ZPushes.pushTitle);
        assertEquals("Free hints today", ZPushes.pushMessage);
        // Defaults to true, so false here proves the activity wrote the flag back to false after
        // taking the push.
        assertFalse("the push is handled once", controller.get().getIntent().getBooleanExtra("hasUnhandledPush", true));

        controller.newIntent(new Intent().putExtra("requestCode", 5));
        assertEquals(5, events.getNextEvent(true));
        // An intent without push extras resets the type to None, the id to -1 and the title to an
        // empty string.
        assertEquals(ZPushes.PushType.None.ordinal(), ZPushes.pushType);
        assertEquals(-1, ZPushes.pushId);
        assertEquals("", ZPushes.pushTitle);
    }
}
