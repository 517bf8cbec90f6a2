/*
 * Walks the game activity through start, pause, resume, focus changes, stop and restart, and
 * checks that each step reaches both the engine and the shared event bus. A small subscriber
 * records the bus events, and the service locator's activity state tracker is read by reflection.
 * The test also checks that a second game activity refuses to start, and that destroying the first
 * saves data, ends the process and drops the shared services. The device settings at the start
 * must be set before the game starts, because the activity reads them while starting.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.provider.Settings;

import com.zf.PreferenceStore;
import com.zf.cloudstorage.SaveManagerImpl;
import com.zf3.core.ActivityStateTracker;
import com.zf3.core.ServiceLocator;
import com.zf3.core.events.ActivityStartedEvent;
import com.zf3.core.events.ActivityStoppedEvent;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLifecycleTest {
    /**
     * Records every lifecycle event the bus posts so the test can ask later whether one of a given
     * type arrived.
     */
    public static class Events {
        /**
         * Posts may arrive on other threads, hence the synchronized list.
         */
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(ActivityStartedEvent e) { seen.add(e); }

        @Subscribe
        public void on(ActivityStoppedEvent e) { seen.add(e); }

        @Subscribe
        public void on(GameActivityOnPauseCalled e) { seen.add(e); }

        @Subscribe
        public void on(GameActivityOnResumeCalled e) { seen.add(e); }

        @Subscribe
        public void on(GameActivityOnDestroyCalled e) { seen.add(e); }

        boolean saw(Class<?> type) {
            // Streaming a synchronized list walks it without its own lock, so the list is held
            // here for the whole scan.
            synchronized (seen) {
                return seen.stream().anyMatch(type::isInstance);
            }
        }
    }

    /**
     * Reads the tracker's private resumed flag, as the test has no other access to it.
     */
    private static boolean trackerResumed() throws Exception {
        ActivityStateTracker tracker = ServiceLocator.getInstance().get(ActivityStateTracker.class);
        Field resumed = ActivityStateTracker.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        return resumed.getBoolean(tracker);
    }

    @Test
    public void lifecycleReachesTheEngineAndDestroyEndsTheProcess() throws Exception {
        // The German locale lets the test find the warning by its translated title.
        Locale.setDefault(Locale.GERMANY);
        // Turning on always-finish-activities is what makes the game show its warning dialog on
        // start.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Events events = new Events();
        EventBus.getDefault().register(events);

        ActivityController<CTRMActivity> controller = GameHarness.startGame(null);
        CTRMActivity game = controller.get();
        boolean warned = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            warned |= dialog instanceof AlertDialog && "Warnung".equals(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertTrue("the do-not-keep-activities warning in German", warned);
        // The counts passed to awaitEngine are running totals: each later pause or resume waits
        // for one more call than before.
        awaitEngine("ZRenderer.nativeOnResume()", 1);
        assertTrue(events.saw(ActivityStartedEvent.class) && events.saw(GameActivityOnResumeCalled.class));
        assertTrue(trackerResumed());

        controller.pause();
        awaitEngine("ZRenderer.nativeOnPause()", 1);
        assertTrue(events.saw(GameActivityOnPauseCalled.class));
        assertFalse(trackerResumed());
        controller.resume();
        awaitEngine("ZRenderer.nativeOnResume()", 2);
        assertTrue(trackerResumed());
        // Losing window focus counts as a pause for the engine, and getting it back as a resume.
        GameHarness.focus(game, false);
        awaitEngine("ZRenderer.nativeOnPause()", 2);
        GameHarness.focus(game, true);
        awaitEngine("ZRenderer.nativeOnResume()", 3);
        controller.pause().stop();
        assertTrue(events.saw(ActivityStoppedEvent.class));
        controller.restart().start().resume();

        // A second instance created while the first is alive finishes at once and never builds a
        // game view.
        CTRMActivity second = Robolectric.buildActivity(CTRMActivity.class).create().get();
        assertTrue("a second game activity finishes at once", second.isFinishing());
        assertNull(second.gameView);

        SaveManagerImpl saves = (SaveManagerImpl) game.gameView.getJNIManager().get("saveManager");
        // Stores level 7 in slot 1 before the destroy, so the read below shows the backup outlives
        // the activity.
        saves.backup(new java.util.HashMap<>(Collections.singletonMap("level", (Object) 7)), 1);
        // Exiting the process would end the test run, so the harness turns the exit into an
        // ExitTrapped exception caught below.
        GameHarness.trapExit();
        try {
            controller.pause().stop().destroy();
            fail("destroy must end the process");
        } catch (GameHarness.ExitTrapped expected) {
            // the process would end here
        } finally {
            // Cleared in finally so the trap cannot outlast this test even when the destroy throws
            // something else.
            System.setSecurityManager(null);
        }
        awaitEngine("ZRenderer.nativeOnDestroy()", 1);
        assertTrue(events.saw(GameActivityOnDestroyCalled.class));
        assertEquals(7, saves.readFromSlot(1).get("level"));
        // After destroy the locator no longer holds a preference store and the static instance is
        // null.
        assertNull("services dropped", ServiceLocator.getInstance().get(PreferenceStore.class));
        assertNull("preference store dropped", PreferenceStore.instance);
    }
}
