/*
 * Checks phone-call handling. A ringing call pauses the renderer and the sound player, and a pause
 * and resume of the activity during the call does not resume the renderer. Going idle resumes
 * both. The test registers GameSurfaceView's private phoneListener itself and reads the sound
 * player's suspendedByCall flag by reflection. Renderer calls are counted from the engine lines
 * that GameHarness captures.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static com.zaldelix.ctrm.GameHarness.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf.GameSurfaceView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameCallTest {
    @Test
    public void phoneCallsPauseAndResumeTheRenderer() throws Exception {
        ActivityController<CTRMActivity> controller = GameHarness.startGame(null);
        // The first nativeOnResume comes from the activity resume during startGame.
        awaitEngine("ZRenderer.nativeOnResume()", 1);
        // Android hands a new listener the current call state later, on the main thread;
        // Robolectric does it inside listen(), before the GL thread exists. So the view's own
        // listener is registered once the view is up, as the view does with the permission.
        Field listener = GameSurfaceView.class.getDeclaredField("phoneListener");
        listener.setAccessible(true);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen((PhoneStateListener) listener.get(controller.get().gameView), PhoneStateListener.LISTEN_CALL_STATE);
        // The second resume answers the idle call state Robolectric hands the listener on
        // registration.
        awaitEngine("ZRenderer.nativeOnResume()", 2);

        Object sound = controller.get().gameView.getJNIManager().get("soundPlayer");
        Field suspendedByCall = sound.getClass().getDeclaredField("suspendedByCall");
        suspendedByCall.setAccessible(true);
        // setCallState notifies the registered listener, which must pause the renderer and suspend
        // the sound.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        awaitEngine("ZRenderer.nativeOnPause()", 1);
        assertTrue("the sound pauses too", suspendedByCall.getBoolean(sound));
        controller.pause();
        controller.resume();
        Thread.sleep(200);
        // Still two resumes: the activity's own resume while ringing must not restart the
        // renderer.
        assertEquals("no renderer resume during a call", 2, count("ZRenderer.nativeOnResume()"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Idle brings the third resume, while the pause count stays at one, so going idle does not
        // pause again.
        awaitEngine("ZRenderer.nativeOnResume()", 3);
        assertEquals(1, count("ZRenderer.nativeOnPause()"));
        assertFalse(suspendedByCall.getBoolean(sound));
    }
}
