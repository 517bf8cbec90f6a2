package com.talrator.common;

/**
 * Reports an exception caught in the SDK.
 */
public class ExceptionHandler {
    public static void HandleException(String className, String methodName, Exception e, boolean printStackTrace) {
        Log.e("MySDK_Exception", className + "." + methodName + ": " + e);
        if (printStackTrace) {
            e.printStackTrace();
        }
    }
}
