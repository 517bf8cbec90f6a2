/*
 * Wraps one prepared MediaPlayer for an asset. onCompletion counts the plays and restarts from the
 * beginning until the count runs out. The volume is static, so a new player starts at the last
 * volume set on any player.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one music asset a given number of times; Integer.MAX_VALUE plays it forever.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
	private static float volume = 1.0f;

	private final MediaPlayer player = new MediaPlayer();
	private final String path;
	private int playsLeft = 1;

	public MusicPlayer(String path, AssetFileDescriptor descriptor) throws IOException {
		this.path = path;
		player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		descriptor.close();
		player.setOnCompletionListener(this);
		player.setVolume(volume, volume);
		// prepare is synchronous, so the player can start as soon as the constructor returns.
		player.prepare();
	}

	public static float getVolume() {
		return volume;
	}

	public void setLoopCount(int numberOfPlays) {
		playsLeft = numberOfPlays;
		// Integer.MAX_VALUE uses the platform's looping, so the count in onCompletion is never
		// decremented.
		player.setLooping(numberOfPlays == Integer.MAX_VALUE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example: setLoopCount(3) restarts after the first and second completions (playsLeft 2,
		// then 1) and stops after the third (0). The default of 1 plays once, and so does 0 or
		// less.
		if (playsLeft != Integer.MAX_VALUE && --playsLeft > 0) {
			mp.seekTo(0);
			mp.start();
		}
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		player.release();
	}

	public void setVolume(float value) {
		volume = value;
		player.setVolume(value, value);
	}
}
