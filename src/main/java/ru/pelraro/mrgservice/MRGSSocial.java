package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Social reports. The reporting server behind them is not part of this module: what they are
 * handed goes to the log.
 */
public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void setUserInfo(Bundle userInfo) {
        MRGSLog.vp("MRGSSocial setUserInfo " + userInfo.keySet());
    }

    public static void onLogin(String social) {
        MRGSLog.vp("MRGSSocial onLogin " + social);
    }
}
