/*
 * Full-screen activity that shows a WebView, loads the URL from the webViewUrl extra and exposes a
 * ZWebPlayerInterface to page scripts as Android. A static activeInstance keeps one player
 * registered, so finishActive can close it without a reference. The interface, the error handlers
 * and ZWebPlayer.stopVideo all call finishActive. A main-frame load error reports a connection
 * error to native code and closes the player, and the back key reports a close first.
 */
package com.zf.ytplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrator.billing.R;
import com.zaldelix.ctrm.analytics.trackers.Tracking;
import com.zf.ZActivities;
import com.zf.startup.Trackers;
import com.zf.util.Logger;

public class ZWebPlayerActivity extends Activity {
	private WebView webView = null;
	/**
	 * Set in onCreate, and cleared by finishActive and by onDestroy of the same instance.
	 */
	private static ZWebPlayerActivity activeInstance = null;
	public static final Class<?> activityClass = ZWebPlayerActivity.class;
	
	/**
	 * Nulls the field after finish, so a second call does nothing until another player is created.
	 */
	public static void finishActive() {
		if (activeInstance != null) {
			activeInstance.finish();
			activeInstance = null;
		}
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void makeFullScreen() {
        ZActivities.makeFullScreen(this);
    }
	
    private Runnable pendingAction = null;
    private ZWebPlayerInterface playerInterface = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Finishes any earlier player before taking its place, so only the newest one is reachable
    	// through activeInstance.
    	if(activeInstance != this) {
    		finishActive();
    	}
    	activeInstance = this;
    	
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        makeFullScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // No system UI flags are set.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && pendingAction != null) {
                                pendingAction.run();
                            }
                        }
                    });
        }
        
        playerInterface = new ZWebPlayerInterface();

        Tracking.PurchaseTracker purchaseTracker = Trackers.purchaseTracker;
        View playerView = View.inflate(this, R.layout.web_player, null);
        Tracking.InstallTracker installTracker = Trackers.installTracker;
        
        webView = playerView.findViewById(R.id.web_view);
        // The request-based error overload exists only from API 23. Older devices use the
        // errorCode overload, which hears of the page alone. Both report a connection error of the
        // page, not of an image or script in it, and close the player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Logger.debug("ZWebPLayerActivity", "error code2:" + error.getDescription());
                    super.onReceivedError(view, request, error);
                    // Errors for images or scripts inside the page are logged but leave the player
                    // open.
                    if (request.isForMainFrame()) {
                        ZWebPlayerInterface.onConnectionError();
                        ZWebPlayerActivity.finishActive();
                    }
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Logger.debug("ZWebPLayerActivity", "error code:" + errorCode);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    ZWebPlayerInterface.onConnectionError();
                    ZWebPlayerActivity.finishActive();
                }
            });
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // A fully transparent background lets whatever is behind the WebView show around the page.
        webView.setBackgroundColor(0x00000000);
        
        setContentView(playerView);
        
        String url = getIntent().getStringExtra("webViewUrl");
        
        // Registered before loadUrl, so the loaded page's scripts can reach window.Android.
        webView.addJavascriptInterface(playerInterface, "Android");
        webView.loadUrl(url);
    }

	@Override
	public void onDestroy() {
		// Loading about:blank before destroy replaces the playing page, and clearing history and
		// cache leaves nothing of it for the next player.
		if(webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.destroy();
		}
		// Clears the static field only if it still points here. Destroying an older player after a
		// newer one took over therefore leaves the newer one registered.
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Reports a forced end to native code before closing. Returning true consumes the key,
			// so the default back handling doesn't run as well.
			playerInterface.onBackPressed();
			finish();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
		// Forwarding pause and resume lets the WebView suspend and restart its own processing
		// along with the activity.
		webView.onPause();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    webView.onResume();
	}
	
	@Override
	public boolean onSearchRequested() {
		//disable search feature
		return false;
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }
}
