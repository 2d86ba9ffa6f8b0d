/*
 * Stand-in for the EMDK runtime, which these machines lack: it opens at once and hands out a
 * PaymentManager over the devices bonded in Android's BluetoothAdapter.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.payment.PaymentManager;

public class EMDKManager {
    public enum FEATURE_TYPE { PAYMENT }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private PaymentManager paymentManager;

    private EMDKManager() {
        paymentManager = new PaymentManager();
    }

    /**
     * The listener's onOpened runs on a thread of its own, as the runtime answers from its
     * service; the caller may be holding the lock that onOpened takes.
     */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Thread(() -> listener.onOpened(manager)).start();
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    /** Null once released. */
    public Object getInstance(FEATURE_TYPE type) {
        return paymentManager;
    }

    public void release() {
        if (paymentManager != null) {
            paymentManager.release();
        }
        paymentManager = null;
    }
}
