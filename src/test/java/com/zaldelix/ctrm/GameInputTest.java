/*
 * Checks that touch, accelerometer and key input reach the engine, by driving a started game and
 * counting the engine calls the harness records after each drawn frame. Touches go to the game
 * view and pile up until drawFrames lets the engine drain them, so each group of events is
 * followed by one frame before its assertions. Accelerometer readings are sent once per screen
 * rotation and checked against a remapped triple. The Menu and Back keys come last because the
 * engine's refusal of Back makes the activity finish.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static com.zaldelix.ctrm.GameHarness.count;
import static com.zaldelix.ctrm.GameHarness.drawFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    /**
     * Builds one touch event with a pointer for each id, placing pointer i at x = xs[i] and y =
     * xs[i] + 1, so each expected engine string shows both coordinates; for example x 10 gives
     * "10.0, 11.0".
     */
    private static MotionEvent touch(int action, int[] ids, float[] xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i] + 1;
        }
        // All pointers share the one action; a pointer index packed into the action picks which
        // pointer the action applies to.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesSensorAndKeysReachTheEngine() {
        CTRMActivity game = GameHarness.startGame(null).get();

        // A move before any down is dropped; pending moves merge; ids 5 and up are dropped.
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0}, new float[] {1}));
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, new float[] {10}));
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0}, new float[] {20}));
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0}, new float[] {30}));
        // Index 1 shifted into the action marks the second pointer, id 3 at x 70, as the one going
        // down; the engine is expected to get it as (70.0, 71.0, 3, 0).
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new int[] {0, 3}, new float[] {30, 70}));
        // Same shape with id 7; the assertion below expects no engine call at x 90 for it.
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new int[] {0, 7}, new float[] {30, 90}));
        // One frame drains the queued touches. In the expected strings, the last number is 0 for
        // the down and 1 for the move, and the moves at 20 and 30 arrive as a single call at 30.
        drawFrames(game, 1);
        assertEquals(0, count("nativePassTouch(1.0, 2.0"));
        assertEquals(1, count("nativePassTouch(10.0, 11.0, 0, 0)"));
        assertEquals(0, count("nativePassTouch(20.0"));
        assertEquals(1, count("nativePassTouch(30.0, 31.0, 0, 1)"));
        assertEquals(1, count("nativePassTouch(70.0, 71.0, 3, 0)"));
        assertEquals(0, count("nativePassTouch(90.0"));
        // A move after a drained move is a new point; up follows it; a second down after up is kept.
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0}, new float[] {40}));
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_UP, new int[] {0}, new float[] {41}));
        // A second up for the same pointer; the assertions expect nothing at x 42.
        game.gameView.onTouchEvent(touch(MotionEvent.ACTION_UP, new int[] {0}, new float[] {42}));
        drawFrames(game, 1);
        assertEquals(1, count("nativePassTouch(40.0, 41.0, 0, 1)"));
        // The up is expected with last value 2 and the earlier move at 40 with 1, so both survive
        // in order within one frame.
        assertEquals(1, count("nativePassTouch(41.0, 42.0, 0, 2)"));
        assertEquals(0, count("nativePassTouch(42.0"));

        // Accelerometer values are remapped for each screen rotation.
        String[] expected = {"(1.00, -2.00, 3.00)", "(-2.00, -1.00, 3.00)", "(-1.00, 2.00, 3.00)", "(2.00, 1.00, 3.00)"};
        for (int rotation = 0; rotation < 4; rotation++) {
            // Rotation is set on the shadow display before each reading, so the activity sees the
            // new rotation when it remaps.
            shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {1, 2, 3}).setTimestamp(1).build());
            drawFrames(game, 1);
            assertEquals(expected[rotation], 1, count("nativePassAccelerometer" + expected[rotation]));
        }

        game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        awaitEngine("ZRenderer.nativeMenuPressed()", 1);
        // Back down and up both return true, showing the activity consumes the key itself rather
        // than passing it to the default handler.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        awaitEngine("ZRenderer.nativeBackPressed()", 1);
        // Finishing happens once the engine has answered the Back call, so the test polls for up
        // to five seconds instead of checking at once.
        long end = System.currentTimeMillis() + 5000;
        while (!game.isFinishing() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue("the engine did not take Back, so the activity finishes", game.isFinishing());
    }
}
