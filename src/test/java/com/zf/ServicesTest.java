/*
 * Robolectric tests of the game shell's Android services: file access by path scheme, the
 * preference store behind the SDK bridge, per-slot and per-user saves, and analytics with
 * install-referrer data. Before each test, setUp builds a fresh Activity and registers it with a
 * reset ServiceLocator, so services looked up through the locator see that activity. Several tests
 * touch state that lives for the whole process: Settings.Instance, the default EventBus,
 * FlurryAgent's session and static instances. The preference test ends by posting the
 * activity-destroy event and expects that event to clear the globals it set up.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.talrator.billing.MyBilling;
import com.talrator.common.Settings;
import com.zaldelix.ctrm.CtrmFileStorage;
import com.zf.analytics.InstallReceiver;
import com.zf.billing.talrator.ZTalratorHelper;
import com.zf.cloudstorage.SaveManagerImpl;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.core.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdk.bridge.PrefsWrapper;
import sdk.bridge.SdkBootstrap;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reset runs before setCurrentActivity, so whatever reset clears cannot undo the
        // activity set for this test.
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().setCurrentActivity(activity);
    }

    /**
     * Builds a mutable one-entry map for slot data. The save test compares it with a TreeMap,
     * which works because Map.equals compares entries whatever the implementation.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void withoutTheServerSettingsStayUnread() throws Exception {
        Settings.Instance.init(activity.getApplication());
        // The test only passes if Settings has not read its JSON within this one-second wait after
        // init.
        Thread.sleep(1000);
        assertFalse(Settings.Instance.isJsonRead());
    }

    @Test
    public void resourceLoaderReadsAndWritesEachKindOfPath() throws Exception {
        ZResourceLoader loader = new ZResourceLoader();
        // A path without a scheme is expected to resolve to the same asset, so both calls must
        // give identical bytes.
        byte[] points = loader.loadData("assets://billing_points.json");
        assertNotNull(points);
        assertArrayEquals(points, loader.loadData("billing_points.json"));
        assertNull("a missing internal file", loader.loadData("internal://none.bin"));

        loader.saveData(new byte[] {1, 2}, "internal://saves/a.bin");
        assertArrayEquals(new byte[] {1, 2}, loader.loadData("internal://saves/a.bin"));
        assertTrue(loader.isFileExists("internal://saves/a.bin"));
        assertFalse(loader.isFileExists("internal://saves/b.bin"));
        loader.saveData(new byte[] {6}, "internal://top.bin");
        assertArrayEquals("a file outside any folder", new byte[] {6}, loader.loadData("internal://top.bin"));
        assertTrue("assets are taken as there", loader.isFileExists("assets://anything"));
        // getFiles filters a folder's names by prefix and suffix: "a" with ".bin" matches only
        // a.bin. When nothing matches, it gives null rather than an empty array.
        assertArrayEquals(new String[] {"a.bin"}, loader.getFiles("internal://saves", "a", ".bin"));
        assertNull(loader.getFiles("internal://saves", "b", ".bin"));
        loader.saveData(new byte[] {3}, "external://x/c.bin");
        assertTrue(new File(activity.getExternalFilesDir(null), "x/c.bin").exists());
        File absolute = new File(activity.getCacheDir(), "d.bin");
        loader.saveData(new byte[] {4}, absolute.getPath());
        assertArrayEquals(new byte[] {4}, loader.loadData(absolute.getPath()));

        loader.saveData(new byte[] {5}, "assets://e.bin");
        assertNull("nothing is written to assets", loader.loadData("assets://e.bin"));
        loader.remove("assets://billing_points.json");
        loader.removeFolder("assets://");
        loader.createFolder("assets://new");
        assertNotNull(loader.loadData("assets://billing_points.json"));

        loader.remove("internal://saves/a.bin");
        assertFalse(loader.isFileExists("internal://saves/a.bin"));
        loader.createFolder("internal://made");
        assertTrue(new File(activity.getFilesDir(), "made").isDirectory());
        loader.removeFolder("internal://saves");
        assertFalse(new File(activity.getFilesDir(), "saves").exists());
        assertEquals(activity.getFilesDir().getAbsolutePath(), loader.getInternalStoragePath());
    }

    @Test
    public void preferencesReadFromMemoryAndWriteInOrder() {
        // init is expected to create a single PreferenceStore and publish it three ways: the
        // wrapper's sdkCore, the static PreferenceStore.instance and the ServiceLocator. The ==
        // checks prove all three are the same object.
        SdkBootstrap.init();
        PrefsWrapper prefs = (PrefsWrapper) SdkBootstrap.getWrapper();
        PreferenceStore store = ServiceLocator.getInstance().get(PreferenceStore.class);
        assertTrue(prefs.sdkCore == store && PreferenceStore.instance == store);
        // This is the SharedPreferences file the store writes to. It is read directly to see what
        // has actually been persisted, as opposed to what sits in memory.
        SharedPreferences saved = activity.getSharedPreferences("CTRM", Context.MODE_PRIVATE);

        // With true, the write goes to the file without a commit; with false, it stays in memory
        // until commit(). The checks after waitForPendingWrites show this: level=2 is in the file
        // but name is not.
        prefs.putInt("level", 1, false);
        prefs.putInt("level", 2, true);
        assertEquals("read at once from memory", 2, prefs.getInt("level"));
        prefs.putString("name", "Player One", false);
        prefs.putBoolean("sound", true);
        prefs.putFloat("volume", 2.9f, false);
        prefs.putLong("time", 5L, false);
        // File writes run in the background. This wait blocks until the queued writes finish, so
        // the file checks below do not race the writer.
        store.waitForPendingWrites();
        assertEquals("writes reach the file in order", 2, saved.getInt("level", 0));
        assertNull("no commit yet", saved.getString("name", null));
        prefs.commit();
        assertEquals("Player One", saved.getString("name", null));
        assertTrue(saved.getBoolean("sound", false));
        // Reads convert between types. The float 2.9 read as an int gives 2, so the fraction is
        // dropped rather than rounded. The int stored under level read as a long gives the default
        // -1. The boolean reads back as the string "true".
        assertEquals(2, prefs.getInt("volume", 0));
        assertEquals(-1, prefs.getLong("level", -1));
        assertEquals("true", prefs.getString("sound"));
        assertTrue(prefs.hasKey("time"));

        // After flush, setFlag(true) and the pending writes, both the store and the file are
        // expected to hold no keys.
        prefs.flush();
        prefs.setFlag(true);
        store.waitForPendingWrites();
        assertFalse(prefs.hasKey("level"));
        assertEquals(0, saved.getAll().size());
        // clearAll comes right after a committed write of level=3. After the wait the file is
        // still empty, so the clear must end up after that queued write.
        prefs.putInt("level", 3, true);
        prefs.clearAll();
        store.waitForPendingWrites();
        assertFalse("clearAll wipes memory", prefs.hasKey("level"));
        assertEquals("and the file", 0, saved.getAll().size());

        // The asserts follow at once, so the teardown has to run during post(). It nulls all three
        // references that init set up.
        EventBus.getDefault().post(new GameActivityOnDestroyCalled());
        assertNull(PreferenceStore.instance);
        assertNull(SdkBootstrap.getWrapper());
        assertNull(ServiceLocator.getInstance().get(PreferenceStore.class));
    }

    @Test
    public void savesKeepSlotsAndOneFilePerUser() {
        GLSurfaceView view = new GLSurfaceView(activity);
        // SaveManagerImpl keeps data per slot. After flush, slot 2 restores {stars=3}, while slot
        // 9, which was never written, restores to null rather than an empty iterator.
        SaveManagerImpl saves = new SaveManagerImpl(view, new ZNativeCloudStorageDelegate());
        saves.backup(map("stars", 3), 2);
        saves.flush();
        Iterator<Map.Entry<String, Object>> restored = saves.restore(2);
        assertEquals(3, restored.next().getValue());
        assertNull(saves.restore(9));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyBilling.onResume(activity);
        Settings.Instance.getChannelSdk().checkLogin();
        shadowOf(Looper.getMainLooper()).idle();
        String user = ZTalratorHelper.getUserId();
        assertFalse(user.isEmpty());
        CtrmFileStorage storage = new CtrmFileStorage(view, new ZNativeCloudStorageDelegate());
        // The save file sits in a folder named after the user id, which gives one file per user.
        assertEquals(user, storage.getSaveFile().getParentFile().getName());
        storage.backup(map("level", 4), 1);
        storage.flush();
        Map<String, Object> stored = storage.readFromSlot(1);
        // The raw slot holds an owner entry whose value is "????/" plus the user id. Its key is
        // found by that value so the test can forge a foreign owner under the same key.
        String owner = stored.entrySet().stream().filter(e -> ("????/" + user).equals(e.getValue())).findFirst().get().getKey();
        Map<String, Object> restoredMap = new TreeMap<>();
        // restore hides the owner entry and gives back only the game's data, so the result equals
        // {level=4}.
        storage.restore(1).forEachRemaining(e -> restoredMap.put(e.getKey(), e.getValue()));
        assertEquals(map("level", 4), restoredMap);

        // The owner entry now names a different user, so restore refuses the slot with null.
        storage.writeToSlot(3, map(owner, "????/someone-else"));
        assertNull("a save of another user is refused", storage.restore(3));
        // Once storage is unmounted, getSaveFile gives null, writeToSlot reports false, and even
        // slot 1, written earlier, no longer restores.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(storage.getSaveFile());
        assertFalse(storage.writeToSlot(1, map("level", 5)));
        assertNull(storage.restore(1));
    }

    @Test
    public void analyticsOpenAFlurrySessionAndReadConversionData() {
        ZSystemInfo.createServiceInstance();
        ZAnalytics analytics = new ZAnalytics(activity, ServiceLocator.getInstance().get(ZSystemInfo.class),
                new PreferenceStore(activity, "CTRM"));
        // The masks given to logEvent are ORs of these values, for example 1 | 2 = 3 and 1 | 32 =
        // 33.
        analytics.initEnum(1, 2, 4, 8, 16, 32, 64);
        analytics.logEvent("level_won", 1 | 2);
        Map<String, String> params = new HashMap<>();
        params.put("id", "hints");
        // An ecommerce event carrying only an id parameter is expected to be rejected with the log
        // line checked next.
        analytics.logEvent("ecommerce", params, 1 | 32);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("Wrong ecommerce event params")));
        // FlurryAgent's session state is global to the process. The check before onStart shows
        // that building ZAnalytics does not open a session; only onStart does.
        assertFalse(FlurryAgent.isSessionActive());
        analytics.onStart();
        assertTrue(FlurryAgent.isSessionActive());
        analytics.onStop();

        assertNull("no install referrer yet", analytics.getConversionData());
        // The receiver parses the referrer URL's query. Only the utm_ parameters are expected in
        // the conversion data, so other=1 is dropped, and the TreeMap prints the two in key order.
        new InstallReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://play.example/?utm_source=weibo&utm_medium=banner&other=1"));
        Map<String, String> tags = new TreeMap<>();
        analytics.getConversionData().forEachRemaining(e -> tags.put(e.getKey(), e.getValue()));
        assertEquals("{utm_medium=banner, utm_source=weibo}", tags.toString());
    }
}
