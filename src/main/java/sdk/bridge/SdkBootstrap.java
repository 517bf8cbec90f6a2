/*
 * Creates the shared "CTRM" PreferenceStore once, registers it with the ServiceLocator and wraps
 * it in a PrefsWrapper. It tears all of this down when the game activity reports its destroy on
 * the event bus. init needs a current activity in the locator, and does nothing when a store is
 * already registered.
 */
package sdk.bridge;

import com.zf.PreferenceStore;
import com.zf3.core.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.Subscribe;

/**
 * SDK bootstrap — initializes PreferenceStore and cleans up on activity destroy.
 */
public class SdkBootstrap
{
	/**
	 * Holds the instance registered on the event bus until the destroy event clears it.
	 */
	static private SdkBootstrap m_lifecycleInstance;
	static private PrefsWrapper m_wrapperInstance;

	private SdkBootstrap()
	{
		ServiceLocator.getInstance().getEventBus().register(this);
	}

	/**
	 * Returns null before init, after destroy, or when init found a store already registered.
	 */
	static public Object getWrapper() { return m_wrapperInstance; }

	static public void init()
	{
		ServiceLocator svc = ServiceLocator.getInstance();
		if (svc.get(PreferenceStore.class) == null)
		{
			PreferenceStore prefs = new PreferenceStore(svc.getCurrentActivity(), "CTRM");
			svc.register(PreferenceStore.class, prefs);
			m_lifecycleInstance = new SdkBootstrap();
			m_wrapperInstance = new PrefsWrapper(prefs);
		}
	}

	@Subscribe
	public void onMainActivityDestroyed(GameActivityOnDestroyCalled event)
	{
		ServiceLocator.getInstance().getEventBus().unregister(this);
		// Waits for queued writes first, then clears the store's static instance and the locator
		// entry, so the next init builds a fresh store.
		if (PreferenceStore.instance != null)
			PreferenceStore.instance.waitForPendingWrites();
		PreferenceStore.instance = null;
		ServiceLocator.getInstance().register(PreferenceStore.class, null);
		m_lifecycleInstance = null;
		m_wrapperInstance = null;
	}
}
