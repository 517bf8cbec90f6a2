/*
 * Manages a banner ad view by adding it at the bottom centre of a shared RelativeLayout and
 * removing it again, and tracks whether the banner is meant to be visible. showBanner and
 * hideBanner change a volatile flag right away on the calling thread, then post the layout change
 * to the UI thread through the ThreadDispatcher. Clicks are sent on to the game thread, where a
 * subclass handles them in nativeOnClick. The layout, dispatcher and current activity are looked
 * up in the ServiceLocator on every call, and if the layout or dispatcher is missing the call only
 * logs a debug message.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

public abstract class AndroidRegularBanner {
	protected final ZAdContext m_context;
	/**
	 * Records the requested state, not whether the view is attached: it changes before the posted
	 * UI work runs, and stays set even if that work is skipped because the dispatcher or layout is
	 * missing.
	 */
	private volatile boolean m_adIsShown = false;
	
	public AndroidRegularBanner(ZAdContext context) {
		m_context = context;
	}

	protected void addView(View view) {
		final RelativeLayout layout = ServiceLocator
				.getInstance().get(RelativeLayout.class);
		if (layout == null) {
			ZLog.debug("Ads", "Layout is not set.");
			return;
		}
		layout.addView(view);
	}

	/**
	 * Only clears the flag, so the next showBanner posts a new add; it does not remove any view
	 * from the layout.
	 */
	protected void destroyBanner() {
		m_adIsShown = false;
	}
	
	protected RelativeLayout.LayoutParams getLayoutParams() {
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the banner to the bottom edge and centres it horizontally; alignWithParent makes
		// the parent the anchor when a rule's anchor view is missing.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.alignWithParent = true;
		return params;
	}
	
	protected Activity getMainActivity() {
		return ServiceLocator.getInstance().getCurrentActivity();
	}

	protected void hideBanner(final View view) {
		if (!m_adIsShown) {
			// banner already in hide state
			return;
		}
		// The flag is cleared before the removal is posted, so a second hideBanner before the UI
		// task runs returns early instead of queueing another removal.
		m_adIsShown = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					removeView(view);
				}
			}
		});
	}
	
	protected abstract void nativeOnClick();
	
	protected void onClick() {
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				nativeOnClick();
			}
		});
	}

	protected void removeView(View view) {
		final RelativeLayout layout = ServiceLocator
				.getInstance().get(RelativeLayout.class);
		if (layout == null) {
			ZLog.debug("Ads", "Layout is not set.");
			return;
		}
		layout.removeView(view);
	}

	protected void runOnGameThread(Runnable runnable) {
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug("Ads", "Thread manager is not set.");
			return;
		}
		dispatcher.runOnGameThread(runnable);
	}
	
	protected void runOnUiThread(Runnable runnable) {
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug("Ads", "Thread manager is not set.");
			return;
		}
		dispatcher.runOnUiThread(runnable);
	}
	
	protected void showBanner(final View view) {
		showBanner(view, null);
	}
	
	protected void showBanner(final View view, final Runnable onAdded) {
		if (m_adIsShown) {
			// banner already in show state
			return;
		}
		// Set even when view is null, so later show calls are ignored until hideBanner or
		// destroyBanner clears it.
		m_adIsShown = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					addView(view);
					if (onAdded != null) {
						// Runs on the UI thread after addView returns, including the case where
						// addView found no layout and returned early.
						onAdded.run();
					}
				} 
			}
		});
	}
}
