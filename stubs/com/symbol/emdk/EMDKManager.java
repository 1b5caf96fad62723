/*
 * Stand-in for Zebra's EMDK barcode-scanner library, which no registry here serves: a plain device
 * stand-in with only the members the app calls. Each application gets one manager, which owns the
 * device's one barcode manager, until it releases it; getEMDKManager hands it to the listener's
 * onOpened.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private static Context owner;
    private static EMDKManager manager;

    private final BarcodeManager barcodeManager = new BarcodeManager();

    public static void getEMDKManager(Context context, EMDKListener listener) {
        if (manager == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            manager = new EMDKManager();
        }
        listener.onOpened(manager);
    }

    public Object getInstance(FEATURE_TYPE featureType) {
        return barcodeManager;
    }

    /**
     * Gives the manager up: the next getEMDKManager opens a new one.
     */
    public void release() {
        if (manager == this) {
            manager = null;
        }
    }
}
