/*
 * Unit checks for shared core helpers: the dead-thread controller's recovery handlers, the Base64
 * encoder, the service locator, the event dispatcher and the thread pool factory. The locator and
 * dispatcher hold static state, so each test resets or overwrites it before asserting.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.zf.util.Base64Encoder;
import com.zf.util.ThreadPools;
import com.zf3.core.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void deadThreadControllerRunsTheFirstMatchingRecovery() {
        // The controller keeps the default handler present when it is built, so a recording
        // handler is installed just for the construction and the old one restored at once.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> system = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> system.add(e));
        DeadThreadController controller = new DeadThreadController();
        Thread.setDefaultUncaughtExceptionHandler(before);
        List<String> recovered = new ArrayList<>();
        // Handler keys are matched against stack frames.
        controller.handlers.put("Sound", () -> recovered.add("Sound"));
        controller.handlers.put("Audio", () -> recovered.add("Audio"));
        controller.handlers.put("decode", () -> recovered.add("decode"));
        Exception crash = new RuntimeException("boom");
        // Frame 0 is the innermost. "decode" matches its method and runs, while the Sound and
        // Audio handlers for the outer frame do not, so only the first match runs.
        crash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.zf.Codec", "decode", "Codec.java", 1),
                new StackTraceElement("com.zf.AudioSoundPlayer", "play", "AudioSoundPlayer.java", 2)});
        controller.uncaughtException(Thread.currentThread(), crash);
        assertEquals("the innermost frame first", List.of("decode"), recovered);
        // With only the AudioSoundPlayer frame, both "Audio" and "Sound" match it; "Audio" sorts
        // first, so only it runs.
        crash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.zf.AudioSoundPlayer", "play", "A.java", 2)});
        controller.uncaughtException(Thread.currentThread(), crash);
        assertEquals("keys in sorted order", List.of("decode", "Audio"), recovered);
        assertEquals("a recovered thread does not end the app", 0, system.size());
        // No key matches a Renderer frame, so nothing recovers and the crash goes to the handler
        // the controller replaced.
        crash.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.zf.Renderer", "draw", "R.java", 3)});
        controller.uncaughtException(Thread.currentThread(), crash);
        assertEquals("no match, no recovery", 2, recovered.size());
        assertEquals("but the replaced handler's crash", List.of(crash), system);
    }

    @Test
    public void base64EncoderPadsToWholeQuads() {
        // Each input group of three bytes becomes four characters; shorter tails are padded with
        // "=", for example one byte "a" gives "YQ==".
        assertEquals("", Base64Encoder.encodeString(""));
        assertEquals("YQ==", Base64Encoder.encodeString("a"));
        assertEquals("YWI=", Base64Encoder.encodeString("ab"));
        assertEquals("YWJj", Base64Encoder.encodeString("abc"));
        // Bytes 0xfb 0xff use the two highest alphabet symbols, "+" and "/", plus one pad.
        assertEquals("+/8=", new String(Base64Encoder.encode(new byte[] {(byte) 0xfb, (byte) 0xff})));
        // Offset 1 and length 2 encode only "bc" out of "abcd".
        assertEquals("YmM=", new String(Base64Encoder.encode("abcd".getBytes(), 1, 2)));
    }

    @Test
    public void serviceLocatorKeysByExactClass() {
        // The locator is a process-wide singleton, so it is reset first to drop services left by
        // other tests.
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.reset();
        ArrayList<String> list = new ArrayList<>();
        locator.register(list);
        assertSame(list, locator.get(ArrayList.class));
        // Lookup is by exact class: an ArrayList registered under its own class is not found as
        // List.
        assertNull("a parent class does not find the subclass", locator.get(List.class));
        // A null key is expected to be ignored, leaving no entry.
        locator.register(null, "ignored");
        locator.register(List.class, list);
        assertSame(list, locator.get(List.class));
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        locator.setCurrentActivity(first);
        locator.setCurrentActivity(second);
        assertSame(second, locator.getCurrentActivity());
        // The app context is taken from the activity set as current.
        assertSame(first.getApplicationContext(), locator.getAppContext());
        // Reset clears services, the current activity and the app context.
        locator.reset();
        assertNull(locator.get(List.class));
        assertNull(locator.getCurrentActivity());
        assertNull(locator.getAppContext());
    }

    @Test
    public void eventDispatcherHoldsOneEventSharedByAllInstances() {
        // A second dispatcher overwrites the first one's event, so they share one static slot
        // rather than queues.
        ZEventDispatcher first = new ZEventDispatcher(null);
        first.addEvent(4);
        new ZEventDispatcher(null).addEvent(9);
        assertEquals("the newer event overwrites", 9, first.getNextEvent(false));
        assertEquals(9, first.getNextEvent(true));
        assertEquals(0, first.getNextEvent(true));
    }

    @Test
    public void threadPoolRunsUpToItsMaxThreadsAndQueuesTheRest() throws Exception {
        // The test expects up to four tasks to run together and the fifth to queue.
        ThreadPoolExecutor pool = ThreadPools.newThreadPool(4, 1);
        // Every task waits until four have counted down, so four can only pass together if they
        // run at once; the fifth finds the latch at zero and goes straight through.
        CountDownLatch together = new CountDownLatch(4);
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            final int n = i;
            pool.execute(() -> {
                together.countDown();
                try {
                    together.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // ArrayList is not thread-safe, so worker threads add under its lock.
                synchronized (ran) {
                    ran.add(n);
                }
            });
        }
        pool.shutdown();
        // Waits for queued tasks too, since shutdown still runs work already accepted.
        pool.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals("queued, never rejected", 5, ran.size());
        assertEquals("four run at once", 4, pool.getLargestPoolSize());
    }
}
