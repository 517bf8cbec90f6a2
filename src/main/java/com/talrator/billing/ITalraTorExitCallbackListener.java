package com.talrator.billing;

/**
 * The player's answer to the exit question.
 */
public interface ITalraTorExitCallbackListener {
    void onCancelExit();

    void onConfirmExit();
}
