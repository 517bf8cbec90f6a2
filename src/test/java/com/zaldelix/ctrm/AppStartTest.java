/*
 * startApp follows the launcher intent and then each activity started next, for at most five
 * screens, waiting on the login screen for the real-name answer. The test then checks the game
 * view's named services and font sizes. It checks the adult age set by login and that no guest
 * dialog covers the game. Last, it checks the engine lines printed while driveFrames runs.
 * GameHarness.captureEngine must run before startApp so startup output is recorded.
 */
package com.zaldelix.ctrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrator.billing.ChannelLoginActivity;
import com.talrator.common.SdkHarness;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.zf.ZJNIManager;
import com.zf.ZRenderer;
import com.zf.font.FontManager;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

/**
 * Starts the app as Android would: the application, the launcher activity, then each activity
 * it starts, until the game activity runs; then drives a few frames through its renderer as the
 * GL host would. It prints what each screen did. It is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    static void say(String line) {
        System.out.println("start: " + line);
    }

    /** The texts a screen shows. */
    static void describe(View view, StringBuilder out) {
        // Only visible TextViews with text are printed, so hidden or empty fields stay out of the
        // line; children are visited depth-first in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Runs the launcher and each activity it starts until the game activity is up. */
    static CTRMActivity startApp() {
        say("application " + RuntimeEnvironment.getApplication().getClass().getName() + " created");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching launcher activity is used.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // setClassName on the same intent makes the implicit MAIN intent explicit, so
        // buildActivity can build that class with it.
        Intent next = launch.setClassName(launch.getPackage(), launchers.get(0).activityInfo.name);
        // Five screens bound the walk, so a screen loop fails with an assertion instead of running
        // forever.
        for (int screens = 0; screens < 5; screens++) {
            Class<? extends Activity> type;
            try {
                // The started intent names the activity class; loading it lets Robolectric build
                // that type with the intent as its launch intent.
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // setup runs create, start, post-create, resume and visible, so the screen's views
            // exist before describe reads them.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            StringBuilder shown = new StringBuilder();
            describe(activity.getWindow().getDecorView(), shown);
            say(type.getSimpleName() + " is up:" + shown);
            if (activity instanceof CTRMActivity) {
                return (CTRMActivity) activity;
            }
            if (activity instanceof ChannelLoginActivity) {
                // The login and the server's real-name answer take real time: wait for the answer.
                View retry = activity.findViewById(com.talrator.billing.R.id.btnRetry);
                // Either a positive age or a visible retry button ends the wait, so a failed
                // answer still lets the walk go on and print the status text.
                SdkHarness.await("the real-name answer", () -> AntiAddictionManager.INSTANCE.get().getUserAge() > 0 || retry.getVisibility() == View.VISIBLE);
                say("login status: " + ((TextView) activity.findViewById(com.talrator.billing.R.id.txtRNAStatus)).getText());
                say("age in AntiAddictionManager: " + AntiAddictionManager.INSTANCE.get().getUserAge());
            }
            next = null;
            // Up to ten one-second idles let delayed starts fire; getNextStartedActivity returns
            // and removes the next intent the activity started, or null if none.
            for (int waited = 0; next == null && waited < 10; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(type.getSimpleName() + " started nothing", next);
            // The printed line records whether the screen finished itself after starting the next
            // one.
            say(type.getSimpleName() + (activity.isFinishing() ? " finished and" : "") + " started " + next.getComponent().getShortClassName());
        }
        throw new AssertionError("the game activity never started");
    }

    /** Drives frames through the renderer on this thread, as the GL host would. */
    static void driveFrames(CTRMActivity game, int frames) {
        // The renderer comes from the service map; the GL arguments are null because no GL context
        // exists, and 1280×720 is the size the test later expects in nativeSurfaceChanged.
        ZRenderer renderer = (ZRenderer) game.gameView.getJNIManager().get("renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
    }

    @Test
    public void appStartsIntoTheGameActivity() {
        // Capture starts before the app does, so everything printed during startup is kept.
        GameHarness.captureEngine();
        CTRMActivity game = startApp();
        assertTrue(game.gameView instanceof CtrmView);
        ZJNIManager services = game.gameView.getJNIManager();
        // Every listed name must be registered in the game view's service map.
        for (String name : new String[] {"eventDispatcher", "soundPlayer", "videoPlayer", "webPlayer", "activities",
                "saveManager", "analytics", "fontGeneratorFactory", "talrator", "billing", "reviewRequest",
                "pushLocalScheduler", "renderer"}) {
            assertNotNull(name, services.get(name));
        }
        assertTrue(services.get("saveManager") instanceof CtrmFileStorage);
        assertEquals(65.5f, FontManager.getFonts(FontManager.FontSize.BIG).styles[2].size, 0);
        assertEquals(17.5f, FontManager.getFonts(FontManager.FontSize.SMALL).styles[0].size, 0);
        // This holds only if the login screen's wait ended with an age rather than the retry
        // button.
        assertEquals("the adult's age", 30, AntiAddictionManager.INSTANCE.get().getUserAge());
        assertFalse(AntiAddictionManager.INSTANCE.get().isGuestMode());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may or may not be present; only one that is showing and carries the guest text
        // fails the test.
        if (dialog != null) {
            StringBuilder shown = new StringBuilder();
            describe(dialog.getWindow().getDecorView(), shown);
            say("dialog over the game:" + shown);
            assertFalse("no guest dialog", dialog.isShowing() && shown.toString().contains(game.getString(R.string.my_aa_dialog_msg_after_login_guest)));
        }
        driveFrames(game, 3);
        String lines = GameHarness.engineLines();
        // The draw-frame line is matched by its prefix, so any arguments it prints pass.
        assertTrue(lines, lines.contains("engine: ZRenderer.nativeSurfaceChanged(1280, 720)"));
        assertTrue(lines, lines.contains("engine: ZRenderer.nativeViewCreated(jniManager, assetManager)"));
        assertTrue(lines, lines.contains("engine: ZRenderer.nativeDrawFrame("));
    }
}
