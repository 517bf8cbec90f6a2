package com.xiaomi.gamecenter.sdk;

/**
 * Test-only switches of the Xiaomi stand-in: the account that logs in, the login's answer, and
 * whether payments are paid.
 */
public class XiaomiSwitches {
    public static void account(String uid) {
        MiCommplatform.accountUid = uid;
    }

    public static void loginCode(int code) {
        MiCommplatform.loginCode = code;
    }

    public static void paid(boolean paid) {
        MiCommplatform.payPaid = paid;
    }
}
