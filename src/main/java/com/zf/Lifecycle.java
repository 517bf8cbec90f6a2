package com.zf;

/**
 * Activity lifecycle hooks that GameSurfaceView forwards to its listeners.
 */
public interface Lifecycle {
	void zOnPause();

	void zOnResume();

	void zOnDestroy();
}
