/*
 * Connects the game's native side to MyBilling account, gift, promo-code and exit features. setup
 * registers m_channelListener with the channel SDK and starts a login check. Login events then
 * become nativeAfterLogin or nativeBeforeLogout calls queued on the GL thread, carrying the id
 * from getUserId. showPromoCode opens a dialog on the UI thread; its callback marks the code used
 * and sends the rewards as JSON to nativeSetReward. UI work goes through runOnUiThread and native
 * calls through m_view.queueEvent.
 */
package com.zf.billing.talrator;

import android.app.Activity;
import android.app.Application;
import android.opengl.GLSurfaceView;
import android.util.Base64;
import android.util.Log;

import com.talrator.billing.ITalraTorExitCallbackListener;
import com.talrator.billing.MyBilling;
import com.talrator.billing.TalraTorExitCallback;
import com.talrator.channels.IChannelEventListener;
import com.talrator.common.Consts;
import com.talrator.common.PromoCodeSystem;
import com.talrator.common.Settings;
import com.zf.util.Logger;

import org.json.JSONObject;

public class ZTalratorHelper {

    private static final String TAG = "TalratorHelper";

    private final Activity m_activity;
    private final GLSurfaceView m_view;
    private final PromoCodeSystem m_promoCodeSystem;

    /**
     * A result counts only if it has at least one reward. The code is marked used before the
     * rewards are sent, and the JSON is built on the callback thread while only its string is
     * passed to the GL thread. Rewards of the same type overwrite each other, so two "coins"
     * rewards of 10 and 20 end up as coins: 20. Any exception is printed, and nothing is queued.
     */
    final PromoCodeSystem.PromoCodeCallback m_promoCodeCallback = new PromoCodeSystem.PromoCodeCallback() {
        @Override
        public void onResultReceived(PromoCodeSystem.PromoCodeResult result) {
            try {
                PromoCodeSystem.PromoCodeResult.Reward[] rewards = result.getRewards();
                if (rewards.length > 0) {
                    Logger.info(TAG, "PromoCode promo_code '" + result.getPromo_code() + "'");
                    m_promoCodeSystem.setPromoCodeUsed(result.getPromo_code());
                    final JSONObject rewardJson = new JSONObject();
                    for (PromoCodeSystem.PromoCodeResult.Reward reward : rewards) {
                        Logger.info(TAG, reward.getType() + " : " + reward.getAmount());
                        rewardJson.put(reward.getType(), reward.getAmount());
                    }
                    m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetReward(rewardJson.toString());
                        }
                    });
                } else {
                    Logger.info(TAG, "PromoCode error_message: " + result.getError_message());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cases 11 and 13 both queue nativeAfterLogin, and getUserId runs later on the GL thread. Case
     * 12 switches account on the UI thread. Case 14 and unknown ids only log.
     */
    final IChannelEventListener m_channelListener = new IChannelEventListener() {
        @Override
        public void onChannelEvent(int eventId, Object data) {
            switch (eventId) {
                case 12: // login failed
                    Log.i(TAG, "Login faild. Current user info is: " + MyBilling.getCurrentUserInfo());
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Settings.Instance.getChannelSdk().doSwitchAccount();
                        }
                    });
                    break;

                case 14: // login in progress
                    Log.i(TAG, "Login in progress. Please wait.");
                    break;

                case 11: // logged in
                    Log.i(TAG, "Current user info is: " + MyBilling.getCurrentUserInfo());
                    m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeAfterLogin(getUserId());
                        }
                    });

                    break;

                case 13: // login cancelled
                    Log.i(TAG, "Login was cancelled. Current user info is: " + MyBilling.getCurrentUserInfo());
                    m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeAfterLogin(getUserId());
                        }
                    });
                    break;

                case 20: // logging out
                    Log.i(TAG, "Logging out user info is: " + MyBilling.getCurrentUserInfo());
                    // The id is read now, before the logout goes on, so native code gets the user
                    // who was logged in when the event arrived.
                    final String userId = getUserId();
                    m_view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeBeforeLogout(userId);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    };

    public ZTalratorHelper(Activity activity, GLSurfaceView view) {
        m_activity = activity;
        m_view = view;
        m_promoCodeSystem = new PromoCodeSystem(activity);
    }

    /**
     * The gift accessors pass the billing-index key straight to MyBilling.
     */
    public int getGiftAmount(String key) {
        return MyBilling.getIAPGiftAmountForBillingIndex(key);
    }

    public boolean getGiftEnabled(String key) {
        return MyBilling.isIAPGiftEnabledForBillingIndex(key);
    }

    public boolean getGiftShown(String key) {
        return MyBilling.isIAPGiftDialogShownForBillingIndex(key);
    }

    public String getGiftText(String key) {
        return MyBilling.getIAPGiftText(key);
    }

    public long getGiftTime(String key) {
        return MyBilling.getIAPGiftRemainingTimeForBillingIndex(key);
    }

    /**
     * Parses the current user info as JSON, takes "user_unique_identifier" and Base64-encodes its
     * default-charset bytes as URL-safe text with no padding or line breaks: "ab" becomes "YWI".
     * Any failure, such as missing info, an absent key or bad JSON, returns "".
     */
    public static String getUserId() {
        try {
            String userInfo = MyBilling.getCurrentUserInfo();
            JSONObject userInfoJson = new JSONObject(userInfo);
            String informal_user_unique_id = userInfoJson.getString("user_unique_identifier");
            String result = android.util.Base64.encodeToString(informal_user_unique_id.getBytes(),
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isChinaTelecom() {
        return Consts.Operators.ChinaTelecom.equals(Settings.Instance.getOperator());
    }

    /**
     * Maps the music flag 0 to 0 and 1 to 7; -1 and any other value return def.
     */
    public static int loadState(int def) {
        switch(MyBilling.isMusicEnabled()) {
            case 0: return 0;
            case 1: return 7;
            case -1: default: return def;
        }
    }

    public void onGamePause() {
        MyBilling.onGameEventPauseGame();
    }

    public static void onCreate(Application application) {
        MyBilling.onApplicationCreate(application);
    }

    /**
     * Shows the library's exit flow; only a confirmation finishes the activity, and a cancel just
     * logs.
     */
    public static void onExit(final Activity activity) {
        MyBilling.exit(activity, new TalraTorExitCallback(new ITalraTorExitCallbackListener() {
            @Override
            public void onCancelExit() {
                Logger.debug(TAG, "Exit cancelled");
            }

            @Override
            public void onConfirmExit() {
                Logger.debug(TAG, "Exit confirmed");
                activity.finish();
            }
        }));
    }

    public void onLogout() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyBilling.doLogout();
            }
        });
    }

    public void onMoreGames() {
        MyBilling.viewMoreGames(m_activity);
    }

    /**
     * Each of these native methods is called only from runnables queued on m_view, so it always
     * runs on the GL thread.
     */
    private static native void nativeBeforeLogout(String userId);

    private static native void nativeAfterLogin(String userId);

    private static native void nativeSetReward(String rewardCode);

    public void setGiftShown(String key, boolean shown) {
        MyBilling.setIAPGiftDialogShownForBillingIndex(key, shown);
    }

    /**
     * Must be called for login events to reach m_channelListener. The listener is added before
     * checkLogin, so events raised by that check are not missed.
     */
    public void setup() {
        Settings.Instance.getChannelSdk().addListener(m_channelListener);
        Settings.Instance.getChannelSdk().checkLogin();

    }

    public boolean shouldShowLogoutButton() {
        return MyBilling.isShowLogoutButton();
    }

    /**
     * The dialog is shown on the UI thread, and its result is handled by m_promoCodeCallback.
     */
    public void showPromoCode() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_promoCodeSystem.showDefaultDialog(m_promoCodeCallback);
            }
        });
    }
}
