/*
 * Lets the player redeem promo codes. A dialog collects the code. checkPromoCode posts it with the
 * installation id to the check endpoint on a background thread and hands the parsed result to a
 * callback on the UI thread. setPromoCodeUsed posts the same JSON body to the use endpoint. A
 * failed check still yields a result carrying the error, so the callback runs once per check.
 */
package com.talrator.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.Gson;
import com.talrator.services.utils;

import org.json.JSONObject;

/**
 * Promo codes: asks the player for a code and has the server check it.
 */
public class PromoCodeSystem {
    private static final String CHECK_URL = "https://promo.example/v1/promo/check";
    private static final String USE_URL = "https://promo.example/v1/promo/use";

    private final Activity activity;

    public interface PromoCodeCallback {
        void onResultReceived(PromoCodeResult result);
    }

    public static class PromoCodeResult {
        /**
         * Gson fills these fields from the server's JSON, so their names must match its keys
         * exactly. Missing keys stay null, or 0 for amount.
         */
        private String promo_code;
        private String error_message;
        private Reward[] rewards;

        public String getPromo_code() {
            return promo_code;
        }

        public String getError_message() {
            return error_message;
        }

        public Reward[] getRewards() {
            return rewards;
        }

        public static class Reward {
            private String type;
            private int amount;

            public String getType() {
                return type;
            }

            public int getAmount() {
                return amount;
            }
        }
    }

    public PromoCodeSystem(Activity activity) {
        this.activity = activity;
    }

    public void showDefaultDialog(final PromoCodeCallback callback) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("兑换码")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The code is trimmed, so spaces around it are not sent. An empty entry is
                        // still checked.
                        checkPromoCode(input.getText().toString().trim(), callback);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Asks the server about the code in the background; the result comes on the UI thread.
     */
    public void checkPromoCode(final String code, final PromoCodeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PromoCodeResult result;
                try {
                    // Network errors, a non-200 status from postJson and malformed JSON all fall
                    // into the catch below.
                    result = new Gson().fromJson(utils.postJson(CHECK_URL, request(code)), PromoCodeResult.class);
                } catch (Exception e) {
                    Log.e("MySDK_Promo", "Promo code check failed: " + e);
                    // On failure the callback still gets a result: the code as typed, the
                    // exception message as error text and an empty rewards array. String.valueOf
                    // turns a null message into the text "null".
                    result = new PromoCodeResult();
                    result.promo_code = code;
                    result.error_message = String.valueOf(e.getMessage());
                    result.rewards = new PromoCodeResult.Reward[0];
                }
                // The inner Runnable needs a final variable, and result is assigned in two
                // branches, so it is copied here.
                final PromoCodeResult answer = result;
                // The callback runs on the UI thread, so it may update views directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResultReceived(answer);
                    }
                });
            }
        }, "PromoCode").start();
    }

    public void setPromoCodeUsed(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The answer body is ignored. Only failures are logged, and the caller is not
                    // told of them.
                    utils.postJson(USE_URL, request(code));
                } catch (Exception e) {
                    Log.e("MySDK_Promo", "Failed to mark promo code used: " + e);
                }
            }
        }, "PromoCode").start();
    }

    private static String request(String code) {
        try {
            // Builds the body {"promo_code": code, "installation_id": id}, taking the id from
            // Settings. If Settings.init has not run, the id is null and JSONObject.put leaves
            // that key out.
            return new JSONObject().put("promo_code", code).put("installation_id", Settings.Instance.getInstallationID()).toString();
        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException. It is rethrown unchecked here, and
            // the catch blocks in both callers handle it.
            throw new IllegalStateException(e);
        }
    }
}
