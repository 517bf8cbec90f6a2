package com.zf;

import android.content.Intent;

/**
 * Receives activity results; returning true consumes the result.
 */
public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
