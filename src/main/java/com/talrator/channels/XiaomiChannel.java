package com.talrator.channels;

import android.app.Activity;

import com.talrator.billing.MyBilling;
import com.talrator.common.Log;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The Xiaomi channel: its login, reported to the listeners as IChannelEventListener events.
 */
public class XiaomiChannel {
    private final List<IChannelEventListener> listeners = new ArrayList<>();
    /** The account logged in; dropped once "logging out" has named it. */
    private MiAccountInfo account;
    private boolean loggedIn;

    public synchronized void addListener(IChannelEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void fire(int eventId, Object data) {
        List<IChannelEventListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (IChannelEventListener listener : copy) {
            listener.onChannelEvent(eventId, data);
        }
    }

    /**
     * Logs in with Xiaomi: 14 first, then 11 with the account, 13 on cancel, 12 on failure.
     */
    public void checkLogin() {
        login(12);
    }

    /**
     * Logs the current account out and logs in again; a failure counts as a cancel here, so a
     * failed switch does not start another one.
     */
    public void doSwitchAccount() {
        logout();
        login(13);
    }

    private void login(final int failureEvent) {
        Activity activity = MyBilling.getCurrentActivity();
        if (activity == null) {
            Log.e("MySDK_Channel", "No activity to log in from.");
            fire(failureEvent, null);
            return;
        }
        fire(14, null);
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                if (code == 0) {
                    account = accountInfo;
                    loggedIn = true;
                    fire(11, accountInfo);
                } else {
                    account = null;
                    fire(code == -12 ? 13 : failureEvent, null);
                }
            }
        });
    }

    public void logout() {
        if (loggedIn) {
            loggedIn = false;
            fire(20, account);
            account = null;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The logged-in user as JSON, or an empty object.
     */
    public String getCurrentUserInfo() {
        JSONObject info = new JSONObject();
        if (account != null) {
            try {
                info.put("user_unique_identifier", account.getUid());
                info.put("nickname", account.getNikename());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info.toString();
    }
}
