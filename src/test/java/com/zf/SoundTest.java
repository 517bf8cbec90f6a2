/*
 * Robolectric tests of ZSoundPlayer that inspect its private state by reflection: the musicPlayer
 * wrapper and its MediaPlayer, and the SoundPool and executor held by streamManager. The music
 * test follows one MediaPlayer through Robolectric's shadow states as play, suspend, resume, call
 * start, call end and stop change it. The effect test waits for the executor to finish both plays,
 * then reads the loop values the shadow SoundPool recorded.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * getDeclaredField searches only the object's own class, so a field inherited from a
     * superclass would throw NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Gives null when no music wrapper exists, otherwise the MediaPlayer in the wrapper's player
     * field.
     */
    private static MediaPlayer music(ZSoundPlayer sound) throws Exception {
        Object player = field(sound, "musicPlayer");
        return player == null ? null : (MediaPlayer) field(player, "player");
    }

    @Test
    public void musicPlaysRepeatsAndFollowsSuspendAndCalls() throws Exception {
        // Every data source gets a 1000 ms duration, so the shadow MediaPlayer can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZSoundPlayer sound = new ZSoundPlayer(activity.getAssets());
        // The second argument is 1 for both files here and 0 in the effect test, where the file
        // plays through the SoundPool instead of the MediaPlayer.
        sound.load(1, 1, "music.ogg");
        sound.load(2, 1, "missing.ogg");
        sound.play(2, 1, 1f);
        assertNull("a missing file plays nothing", music(sound));

        // A count of 0 loops forever. Later, a count of 2 plays without looping and replays once
        // on completion.
        sound.play(1, 0, 1f);
        MediaPlayer player = music(sound);
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue("no count plays forever", player.isLooping());
        sound.play(1, 0, 1f);
        assertSame("playing music keeps playing", player, music(sound));
        sound.setVolume(1, 0.5f);
        assertEquals(0.5f, sound.getMusicVolume(), 0);

        // A manual suspend and a phone call hold the music separately. It restarts only when both
        // are released, whichever order they come in.
        sound.suspend();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        sound.callStarted();
        sound.resume();
        assertEquals("a call holds the sound after a manual resume", State.PAUSED, shadowOf(player).getState());
        sound.callFinished();
        assertEquals(State.STARTED, shadowOf(player).getState());
        sound.callStarted();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        sound.suspend();
        sound.callFinished();
        assertEquals("a manual suspend holds the sound after a call", State.PAUSED, shadowOf(player).getState());
        sound.resume();
        assertEquals(State.STARTED, shadowOf(player).getState());

        // stop releases the MediaPlayer (state END) and drops the wrapper, so the next play builds
        // a new player.
        sound.stop(1, 1);
        assertNull(music(sound));
        assertEquals(State.END, shadowOf(player).getState());
        sound.suspend();
        // Music started while suspended is only prepared, and starts on resume.
        sound.play(1, 2, 1f);
        player = music(sound);
        assertEquals("music loaded while suspended waits", State.PREPARED, shadowOf(player).getState());
        sound.resume();
        assertFalse(player.isLooping());
        shadowOf(player).invokeCompletionListener();
        assertEquals("played again for the second time", State.STARTED, shadowOf(player).getState());
        shadowOf(player).invokeCompletionListener();
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        sound.stopAllSounds();
        assertNull(music(sound));
        // loadState returns its argument unchanged here: 5 in, 5 out.
        assertEquals("no music setting from the channel keeps the engine's state", 5, sound.loadState(5));
    }

    @Test
    public void anEffectLoopsOnlyWhenAskedToLoopForever() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZSoundPlayer sound = new ZSoundPlayer(activity.getAssets());
        sound.load(3, 0, "music.ogg");
        Object streams = field(sound, "streamManager");
        // Effects are played on the stream manager's executor, so the test polls its
        // completed-task count, for up to five seconds, before reading what the SoundPool
        // recorded.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(streams, "executor");
        List<?> played = (List<?>) field(shadowOf((SoundPool) field(streams, "soundPool")), "playedSounds");
        sound.play(3, 1, 1f);
        sound.play(3, -1, 1f);
        long end = System.currentTimeMillis() + 5000;
        while (executor.getCompletedTaskCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<Integer> loops = new ArrayList<>();
        for (Object playback : played) {
            loops.add(((ShadowSoundPool.Playback) playback).loop);
        }
        // The two tasks may finish in either order, so the loop values are sorted. Count 1 gave
        // SoundPool loop 0 (play once), and count -1 gave loop -1 (forever).
        Collections.sort(loops);
        assertEquals("played once, then forever", List.of(-1, 0), loops);
    }
}
