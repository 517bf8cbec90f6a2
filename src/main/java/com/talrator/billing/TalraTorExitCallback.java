/*
 * Wraps an exit listener so callers can fire its confirm or cancel method, or get the listener
 * back, without holding it themselves.
 */
package com.talrator.billing;

/**
 * Hands the exit answer to its listener.
 */
public class TalraTorExitCallback {
    private final ITalraTorExitCallbackListener listener;

    public TalraTorExitCallback(ITalraTorExitCallbackListener listener) {
        this.listener = listener;
    }

    public void launchOnConfirmExit() {
        listener.onConfirmExit();
    }

    public void launchOnCancelExit() {
        listener.onCancelExit();
    }

    public ITalraTorExitCallbackListener getTalraTorCallback() {
        return listener;
    }
}
