/*
 * An OpenGL ES 2 surface that hosts the native game. Its constructor builds the Java services the
 * native side reaches by name through ZJNIManager, registers shared objects in ServiceLocator, and
 * collects lifecycle and activity-result listeners. Activity callbacks are forwarded to those
 * listeners, and rendering work goes to the GL thread through queueEvent. The resumed and
 * windowFocused flags, together with the call listener's isInCall, decide when the renderer pauses
 * or resumes. onPause and destroy block until the GL thread has run their queued work.
 */
package com.zf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import sdk.bridge.BillingWrapper;

import com.zf.billing.BaseBilling;
import com.zf.billing.talrator.TalratorBilling;
import com.zf.billing.talrator.ZTalratorHelper;
import com.zf.cloudstorage.SaveManager;
import com.zf.cloudstorage.SaveManagerImpl;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.SocialGamingCallbacks;
import com.zf.startup.SdkInitializer;
import com.zf.ytplayer.ZWebPlayer;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

import java.util.ArrayList;

public abstract class GameSurfaceView extends GLSurfaceView {

	protected BaseBilling billing;
	protected ZAnalytics analytics;
	protected FragmentActivity activity;
	protected ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<>();
	protected ArrayList<Lifecycle> lifecycleListeners = new ArrayList<>();
	protected ZFontGeneratorFactory fontGeneratorFactory;
	protected SocialGamingCallbacks gameNetwork;
	protected RelativeLayout rootLayout;
	protected ZJNIManager jniManager;
	protected ZRenderer renderer;

	static {
		// Loads the native library when the class is first initialized, before any constructor
		// runs.
		System.loadLibrary("ctrm");
	}

	private final PreferenceStore preferences;

	private CallStateListener phoneListener;
	private boolean windowFocused = false;

	/**
	 * Starts true because a new view counts as resumed; onPause clears it and onResume sets it
	 * again.
	 */
	private boolean resumed = true;

	@SuppressLint("NewApi")
	public GameSurfaceView(FragmentActivity context, RelativeLayout layout) {
		super(context);
		activity = context;
		rootLayout = layout;
		getHolder().setFormat(PixelFormat.OPAQUE);
		if (Build.VERSION.SDK_INT >= 11) {
			// The literal "release" never contains "debug", so this is always true and the EGL
			// context is kept across pauses on API 11 and later.
			boolean preserveContext = !"release".contains("debug");
			try {
				setPreserveEGLContextOnPause(preserveContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		// The handler captures the previous default handler when it is constructed, so that
		// handler still gets any exception that no recovery action matches.
		Thread.setDefaultUncaughtExceptionHandler(new DeadThreadController());

		ServiceLocator.getInstance().setCurrentActivity(context);
		ServiceLocator.getInstance().register(GLSurfaceView.class, this);
		ServiceLocator.getInstance().register(RelativeLayout.class, layout);
		ServiceLocator.getInstance().register(ThreadDispatcher.class, new ThreadDispatcher(context, this));
		SdkInitializer.initialize();

		jniManager = new ZJNIManager();

		ZEventDispatcher eventDispatcher = new ZEventDispatcher(context);
		jniManager.put("eventDispatcher", eventDispatcher);

		ZSoundPlayer soundPlayer = new ZSoundPlayer(context.getAssets());

		phoneListener = new CallStateListener(this, soundPlayer);
		// Without READ_PHONE_STATE no call callbacks arrive, so isInCall stays false and only
		// lifecycle and focus changes pause rendering.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		jniManager.put("soundPlayer", soundPlayer);

		jniManager.put("videoPlayer", new ZVideoPlayer(context));

		jniManager.put("webPlayer", new ZWebPlayer(context));

		jniManager.put("activities", new ZActivities(context));

		ZSystemInfo systemInfo = ServiceLocator.getInstance().get(ZSystemInfo.class);
		preferences = ServiceLocator.getInstance().get(PreferenceStore.class);

		lifecycleListeners.add(new ZPushes());

		SaveManagerImpl saveManager = new SaveManagerImpl(this, new ZNativeCloudStorageDelegate());
		jniManager.put("saveManager", saveManager);
		analytics = new ZAnalytics(context, systemInfo, preferences);
		jniManager.put("analytics", analytics);
		lifecycleListeners.add(analytics);

		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put("fontGeneratorFactory", fontGeneratorFactory);
		if (gameNetwork != null) {
			jniManager.put("gameNetwork", gameNetwork);
		}

		billing = new TalratorBilling(context, this);
		// The billing object is both a lifecycle listener and an activity-result listener, so it
		// receives this view's pause, resume and destroy calls as well as activity results.
		lifecycleListeners.add((TalratorBilling) billing);
		activityResultListeners.add((TalratorBilling) billing);
		jniManager.put("talrator", new ZTalratorHelper(context, this));
		if (billing != null) {
			jniManager.put("billing", new BillingWrapper(billing));
		}
		jniManager.put("reviewRequest", new ZReviewRequest(context, this));
		jniManager.put("pushLocalScheduler", new ZPushesLocalScheduler(context));
	}

	/**
	 * Destroys the renderer's resources synchronously.
	 */
	public void destroy() {
		// A one-element array serves both as the lock and as the done flag shared with the GL
		// thread.
		final boolean atomic[] = new boolean[1];
		queueEvent(new Runnable() {

			@Override
			public void run() {
				synchronized (atomic) {
					renderer.nativeOnDestroy();
					atomic[0] = true;
					atomic.notify();
				}
			}

		});
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Stops call callbacks so the listener no longer drives this view after it is destroyed.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		for (Lifecycle lifecycle : lifecycleListeners) {
			lifecycle.zOnDestroy();
		}
		ServiceLocator.getInstance().reset();
		// Blocks until nativeOnDestroy has run on the GL thread. The flag is checked before each
		// wait, so an early notify is not missed. Interrupts are swallowed, so this waits without
		// a time limit.
		synchronized (atomic) {
			while (!atomic[0]) {
				try {
					atomic.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void addEvent(int key) {
		ZEventDispatcher eventDispatcher = (ZEventDispatcher) jniManager.get("eventDispatcher");
		eventDispatcher.addEvent(key);
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityResultListener listener : activityResultListeners) {
			// The first listener that returns true consumes the result, and later listeners are
			// not called.
			if (listener.onActivityResult(requestCode, resultCode, data)) {
				break;
			}
		}
	}

	public void handleBillingIntent(Intent intent) {
		((TalratorBilling) billing).onNewIntent(intent);
	}

	public void dispatchSensorEvent(SensorEvent event, int screenOrientation) {
		renderer.onSensorChanged(event, screenOrientation);
	}

	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}

	public void restoreState(Bundle savedState) {
		renderer.nativeRestoreState(savedState);
	}

	/**
	 * Passes 'menu pressed' event.
	 **/
	public void pressMenu() {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.nativeMenuPressed();
			}

		});
	}

	/**
	 * Passes 'back pressed' event.
	 **/
	public void pressBack() {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				// Runs on the GL thread; when the native side does not handle back, the activity
				// is closed.
				if (!renderer.nativeBackPressed()) {
					activity.finish();
				}
			}

		});
	}

	public void setDebugMenuEnabled(boolean enabled) {
	}

	public void setIntentInterpreter(IntentInterpreter interpreter) {
		ZWidgetAccessor accessor = (ZWidgetAccessor) jniManager.get("widgetAccessor");
		// If no "widgetAccessor" is registered, the interpreter is dropped silently.
		if (accessor != null) {
			accessor.setIntentInterpreter(interpreter);
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		((ZRenderer) renderer).assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}

	public void start() {
		analytics.onStart();
		((TalratorBilling) billing).onStart();
	}

	public void stop() {
		analytics.onStop();
		((TalratorBilling) billing).onStop();
	}

	public void connectBilling() {
		((TalratorBilling) billing).onRestart();
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	public PreferenceStore getPreferences() {
		return preferences;
	}

	public void pauseRenderer() {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.nativeOnPause();
				// Touches queued while the game was running are discarded, so none are replayed
				// after a resume.
				renderer.clearTouchQueue();
			}

		});
	}

	public void resumeRenderer() {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.nativeOnResume();
			}

		});
	}

	public void pauseIfFocused() {
		// Checks only the resumed flag, not window focus; CallStateListener calls this when a call
		// starts.
		if (resumed) {
			pauseRenderer();
		}
	}

	public void resumeIfFocused() {
		if (resumed) {
			resumeRenderer();
		}
	}

	public void flushSaves() {
		SaveManager saveManager = (SaveManager) jniManager.get("saveManager");
		if (saveManager != null) {
			saveManager.flush();
		}
	}

	@Override
	public void onPause() {
		// Pause the renderer only if it is still running: resumed, focused and not in a call.
		if (resumed) {
			if (!phoneListener.isInCall() && windowFocused) {
				pauseRenderer();
			}
		}
		// Cleared after the check, so a second onPause without an onResume in between does not
		// queue another pause.
		resumed = false;
		for (Lifecycle lifecycle : lifecycleListeners) {
			lifecycle.zOnPause();
		}
		// A marker event queued after the pause. Waiting for it means the GL thread has run every
		// earlier queued event, including nativeOnPause, before super.onPause stops rendering. The
		// one-second timeout only bounds each wait; the loop still runs until the marker has
		// executed.
		final boolean atomic[] = new boolean[1];
		queueEvent(new Runnable() {

			@Override
			public void run() {
				synchronized (atomic) {
					atomic[0] = true;
					atomic.notify();
				}
			}

		});
		synchronized (atomic) {
			while (!atomic[0]) {
				try {
					atomic.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		for (Lifecycle lifecycle : lifecycleListeners) {
			lifecycle.zOnResume();
		}
		super.onResume();
		// Resumes only on a change from paused to resumed, and only if the window is focused and
		// no call is active; otherwise focus changes or the call listener resume rendering later.
		if (!resumed) {
			if (!phoneListener.isInCall() && windowFocused) {
				resumeRenderer();
			}
		}
		resumed = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowFocused = hasFocus;
		// While the view is resumed, focus changes pause or resume rendering directly, without
		// checking isInCall.
		if (resumed && windowFocused) {
			resumeRenderer();
		}
		if (resumed && !windowFocused) {
			pauseRenderer();
		}
	}

}
