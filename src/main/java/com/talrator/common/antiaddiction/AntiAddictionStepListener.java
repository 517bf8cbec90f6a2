package com.talrator.common.antiaddiction;

/**
 * Called on each anti-addiction step.
 */
public interface AntiAddictionStepListener {
    void onStep();
}
