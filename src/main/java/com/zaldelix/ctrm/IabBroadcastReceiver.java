/*
 * Forwards every received broadcast to an optional listener, ignoring the context and intent; with
 * no listener set, a broadcast does nothing.
 */
package com.zaldelix.ctrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onEvent();
        }
    }

    public interface Listener {
        public void onEvent();
    }
}
