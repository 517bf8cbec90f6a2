/*
 * Checks the web video path: the game's web player starts a player activity for result, which
 * loads the URL in a WebView and talks to the page through a JavaScript interface named "Android".
 * State changes, closing, Back and a main-page load error are each forwarded to the engine, and
 * all but a running state finish the activity. A new activity is built for each case, and a second
 * one opened at the same time makes the first finish.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zf.ytplayer.ZWebPlayer;
import com.zf.ytplayer.ZWebPlayerActivity;
import com.zf.ytplayer.ZWebPlayerInterface;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameWebVideoTest {
    /**
     * The WebView id comes from another package's R class.
     */
    private static WebView webView(ZWebPlayerActivity player) {
        return (WebView) player.findViewById(com.talrator.billing.R.id.web_view);
    }

    /**
     * Fixed request for the trailer URL; only mainFrame varies, letting the test tell a page load
     * from a sub-resource.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://video.example/trailer"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void webPlayerOpensTheUrlAndReportsToTheEngine() {
        CTRMActivity game = GameHarness.startGame(null).get();
        ((ZWebPlayer) game.gameView.getJNIManager().get("webPlayer")).playVideo("https://video.example/trailer");
        // The request code must equal PLAY_VIDEO_REQUEST, which the game uses to match the
        // player's result.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ZWebPlayer.PLAY_VIDEO_REQUEST, started.requestCode);
        Intent request = started.intent;

        ZWebPlayerActivity player = Robolectric.buildActivity(ZWebPlayerActivity.class, request).setup().get();
        ShadowWebView web = shadowOf(webView(player));
        assertEquals("https://video.example/trailer", web.getLastLoadedUrl());
        // The page reaches the activity only through this interface, so calling it directly stands
        // in for the player's JavaScript.
        ZWebPlayerInterface page = (ZWebPlayerInterface) web.getJavascriptInterface("Android");
        // State 1 is forwarded but leaves the activity open; state 0 below is forwarded and closes
        // it.
        page.onPlayerStateChange(1);
        awaitEngine("ZWebPlayerInterface.onStateChanged(1)", 1);
        assertFalse(player.isFinishing());
        page.onPlayerStateChange(0);
        awaitEngine("ZWebPlayerInterface.onStateChanged(0)", 1);
        assertTrue("the end of the video closes the player", player.isFinishing());

        player = Robolectric.buildActivity(ZWebPlayerActivity.class, request).setup().get();
        ZWebPlayerActivity second = Robolectric.buildActivity(ZWebPlayerActivity.class, request).setup().get();
        // Building a second player finishes the one already open.
        assertTrue("one player at a time", player.isFinishing());
        ((ZWebPlayerInterface) shadowOf(webView(second)).getJavascriptInterface("Android")).onPlayerClose(2);
        // The close count runs across the test, so Back below waits for a second close.
        awaitEngine("ZWebPlayerInterface.onClosed()", 1);
        assertTrue(second.isFinishing());

        player = Robolectric.buildActivity(ZWebPlayerActivity.class, request).setup().get();
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitEngine("ZWebPlayerInterface.onClosed()", 2);
        assertTrue("Back closes the player", player.isFinishing());

        player = Robolectric.buildActivity(ZWebPlayerActivity.class, request).setup().get();
        WebView view = webView(player);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a request outside the main frame is ignored.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), error);
        assertFalse("a failing image leaves the page playing", player.isFinishing());
        // A main-frame error is reported to the engine as a connection error and closes the
        // player.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error);
        awaitEngine("ZWebPlayerInterface.onConnectionError()", 1);
        assertTrue("a load error closes the player", player.isFinishing());
    }
}
