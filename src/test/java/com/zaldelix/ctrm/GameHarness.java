package com.zaldelix.ctrm;

import android.content.Intent;

import com.talrator.common.SdkHarness;
import com.zf.ZRenderer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: keeps what the engine stand-in prints, starts the game activity, drives frames as
 * the GL host would, and turns the process exit into an exception.
 */
public class GameHarness {
    private static final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private static boolean installed;

    /** Keeps a copy of everything printed from now on. */
    public static synchronized void captureEngine() {
        if (!installed) {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    console.write(bytes, offset, length);
                    synchronized (engine) {
                        engine.write(bytes, offset, length);
                    }
                }
            }, true));
            installed = true;
        }
        synchronized (engine) {
            engine.reset();
        }
    }

    public static String engineLines() {
        synchronized (engine) {
            return engine.toString();
        }
    }

    /** How often the engine printed a line containing text. */
    public static int count(String text) {
        String lines = engineLines();
        int n = 0;
        for (int at = lines.indexOf(text); at >= 0; at = lines.indexOf(text, at + 1)) {
            n++;
        }
        return n;
    }

    /** Waits, running the main looper, until the engine printed text the given number of times. */
    public static void awaitEngine(String text, int times) {
        SdkHarness.await("engine printed " + text + " " + times + "x:\n" + engineLines(), () -> count(text) >= times);
    }

    public static ActivityController<CTRMActivity> startGame(Intent intent) {
        captureEngine();
        ActivityController<CTRMActivity> controller = Robolectric.buildActivity(CTRMActivity.class, intent).setup();
        focus(controller.get(), true);
        return controller;
    }

    /** Window focus reaches the activity and its views, as the window manager delivers it. */
    public static void focus(CTRMActivity game, boolean hasFocus) {
        game.getWindow().getDecorView().dispatchWindowFocusChanged(hasFocus);
    }

    public static void drawFrames(CTRMActivity game, int frames) {
        ZRenderer renderer = (ZRenderer) game.gameView.getJNIManager().get("renderer");
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
    }

    /** Makes System.exit throw ExitTrapped instead of ending the process. */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    public static class ExitTrapped extends SecurityException {
    }
}
