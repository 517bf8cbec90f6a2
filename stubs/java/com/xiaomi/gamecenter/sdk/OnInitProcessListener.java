/*
 * Stand-in for the Xiaomi game-center SDK (not part of this project): only the members the
 * game shell calls.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> loginMethods, int code);
}
