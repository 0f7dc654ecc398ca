/*
 * Reports 1 or 0 for whether the active network is connected, using the ConnectivityManager
 * obtained through MRGService's Context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class MRGSDevice {

    private static final MRGSDevice INSTANCE = new MRGSDevice();

    private MRGSDevice() {
    }

    public static MRGSDevice instance() {
        return INSTANCE;
    }

    /**
     * 1 when a network is connected, else 0.
     */
    @SuppressWarnings("deprecation")
    public int getReachability() {
        ConnectivityManager manager = (ConnectivityManager) MRGService.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Having no active network gives 0, the same as a network that is present but not
        // connected.
        return network != null && network.isConnected() ? 1 : 0;
    }
}
