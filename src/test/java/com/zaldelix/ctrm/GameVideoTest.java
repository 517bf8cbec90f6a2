/*
 * Checks the native video path: the player service started from the game opens a video activity
 * for result, and that activity resolves the file name to a raw resource, mutes playback and
 * finishes on completion, a touch or Back. The game then gets the activity's result and reports
 * the end of playback to the engine.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.zf.ZVideoActivity;
import com.zf.ZVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameVideoTest {
    /**
     * Each check needs a fresh activity, as the previous one is already finishing.
     */
    private static ZVideoActivity startVideo(Intent request) {
        return Robolectric.buildActivity(ZVideoActivity.class, request).setup().get();
    }

    @Test
    public void videoPlayerServicePlaysARawVideoAndReportsTheEnd() {
        CTRMActivity game = GameHarness.startGame(null).get();
        ZVideoPlayer player = (ZVideoPlayer) game.gameView.getJNIManager().get("videoPlayer");
        player.playVideo("intro.mp4", true, true);
        // The player service starts the video activity for result with request code 0, which is
        // how the game later routes the result back.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(ZVideoActivity.class.getName(), started.intent.getComponent().getClassName());

        ZVideoActivity video = startVideo(started.intent);
        // The view id is looked up by name at run time because the video activity's resources are
        // in the app's package.
        VideoView view = (VideoView) video.findViewById(video.getResources().getIdentifier("video_player", "id", video.getPackageName()));
        // The file name "intro.mp4" is expected to map to the raw resource "intro", without the
        // extension.
        assertEquals("android.resource://com.zaldelix.ctrm/raw/intro", shadowOf(view).getVideoURIString());
        MediaPlayer media = new MediaPlayer();
        // A plain MediaPlayer stands in for the prepared one; the shadow records the volume the
        // activity sets on it.
        video.onPrepared(media);
        assertEquals("muted", 0f, shadowOf(media).getLeftVolume(), 0);
        video.onCompletion(media);
        assertTrue("completion finishes", video.isFinishing());
        video = startVideo(started.intent);
        video.onTouch(null, null);
        assertTrue("a touch finishes", video.isFinishing());
        video = startVideo(started.intent);
        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue("Back finishes", video.isFinishing());

        // Even a canceled result is expected to tell the engine that playback finished.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        awaitEngine("ZVideoActivity.nativePlaybackFinished()", 1);
    }
}
