package com.talrator.common.antiaddiction;

/**
 * Called once the user has seen the restrictions that apply.
 */
public interface AntiAddictionRestrictionCheckListener {
    void onCheckCompleted();
}
