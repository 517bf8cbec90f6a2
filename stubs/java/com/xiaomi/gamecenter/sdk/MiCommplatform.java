/*
 * Stand-in for the Xiaomi game-center SDK (not part of this project): only the members the
 * game shell calls.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Login answers code 0 with the stand-in account; payment records each order and answers unpaid
 * (-18003), unless code among the tests set payments to be paid. The answers come on the main
 * thread, as the SDK's own screens would give them.
 */
public class MiCommplatform {
    public static final int LOGIN_OK = 0;
    public static final int PAY_OK = 0;
    public static final int PAY_FAILED = -18003;
    public static final int EXIT_CONFIRMED = 10001;
    public static final int EXIT_CANCELLED = 10000;

    private static final MiCommplatform instance = new MiCommplatform();
    /** The uid and nickname of the account that logs in. */
    static String accountUid = "20240001";
    static String accountNickname = "stand-in player";
    static int loginCode = LOGIN_OK;
    static boolean payPaid = false;
    private static final Map<String, Boolean> orders = new ConcurrentHashMap<>();

    private MiAppInfo appInfo;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static void setNeedCheckPayment(boolean needCheckPayment) {
        Log.i("XiaomiStandIn", "setNeedCheckPayment " + needCheckPayment);
    }

    public static void Init(Context context, MiAppInfo info, final OnInitProcessListener listener) {
        instance.appInfo = info;
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishInitProcess(new ArrayList<String>(), 0);
            }
        });
    }

    /**
     * Whether the order was paid; null for an order this SDK never saw.
     */
    public static Boolean isOrderPaid(String cpOrderId) {
        return orders.get(cpOrderId);
    }

    public MiAppInfo getMiAppInfo() {
        return appInfo;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = loginCode;
        final MiAccountInfo account = code == LOGIN_OK
                ? new MiAccountInfo(accountUid, UUID.randomUUID().toString(), accountNickname) : null;
        Log.i("XiaomiStandIn", "miLogin answers " + code);
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final boolean paid = payPaid;
        orders.put(buyInfo.getCpOrderId(), paid);
        Log.i("XiaomiStandIn", "miUniPay " + buyInfo.getProductCode() + " order " + buyInfo.getCpOrderId() + (paid ? " paid" : " unpaid"));
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(paid ? PAY_OK : PAY_FAILED);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onExit(EXIT_CONFIRMED);
                    }
                })
                .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onExit(EXIT_CANCELLED);
                    }
                })
                .show();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
