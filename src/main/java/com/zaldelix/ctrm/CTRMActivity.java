/*
 * Builds the game view and, when it holds a save manager, asks for external storage write access.
 * A deep link with host "bonus" seen in onStart raises pendingBonus on the UI thread. The renderer
 * calls queuePendingBonus after every frame, which clears the flag and runs the native takeBonus
 * on the render thread through queueEvent, so each raise grants the bonus once.
 */
package com.zaldelix.ctrm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

import com.zf.GameSurfaceView;
import com.zf.ZActivity;

public class CTRMActivity extends ZActivity {
    /**
     * Set from onStart on the UI thread and read and cleared from the render thread, hence
     * volatile.
     */
    private volatile boolean pendingBonus = false;

    @Override
    protected GameSurfaceView createGameView(RelativeLayout layout) {
        GameSurfaceView view = new CtrmView(this, layout);
        // Storage permission is only requested when the view registered a SaveManagerImpl, which
        // keeps its save file on external storage.
        if (((CtrmView) view).hasSaveManager()) {
            int PERMISSION_CALLBACK_CONSTANT = 23;
            String[] permissionsRequired = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // When a rationale should be shown, the request is made without checking the grant;
            // otherwise only a missing grant triggers it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
            } else {
                boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                }
            }
        }
        return view;
    }

    @Override
    protected void clearIntentInterpreter() {
        // The old interpreter is cleared first, then one fresh instance is shared by the view and
        // the activity.
        setIntentInterpreter(null);

        WidgetIntentInterpreter interpreter = new WidgetIntentInterpreter();
        gameView.setIntentInterpreter(interpreter);
        setIntentInterpreter(interpreter);
    }

    public void queuePendingBonus() {
        if (pendingBonus) {
            pendingBonus = false;
            gameView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    takeBonus();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent in onStart sees this deep link rather than the
        // launch intent.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // A missing intent, data or host leaves the flag as it was. Only the host "bonus" sets it,
        // and the link is then dropped from the stored intent so a later onStart grants nothing.
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String host = data.getHost();
                if (host != null) {
                    if (host.equals("bonus")) {
                        pendingBonus = true;
                        intent.setData(null);
                    }
                }
            }
        }
    }

    private native void takeBonus();
}
