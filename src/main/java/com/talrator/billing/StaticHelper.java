/*
 * Shows a modal dialog asking whether to quit the game and passes the player's choice to an
 * ITalraTorExitCallbackListener: confirm calls onConfirmExit and cancel calls onCancelExit.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class StaticHelper {
    /**
     * Asks whether to leave the game; the answer goes to the listener.
     */
    public static void showMySDKExitConfirmDialog(Activity activity, final ITalraTorExitCallbackListener listener) {
        // setCancelable(false) stops the back key and outside touches from dismissing the dialog,
        // so the player must press one of the two buttons and one listener method runs.
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗?")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirmExit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancelExit();
                    }
                })
                .show();
    }
}
