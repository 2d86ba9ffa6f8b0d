/*
 * Runs payment-profile requests and reports their results by broadcast. Each start command spawns
 * a thread that builds a ProfileProcessor, passes it the profile XML from the intent extra and
 * hands the returned text to handleXml. Binding with the matching action returns a new processor
 * as the binder. The volatile field holds the last processor created by either path, and onUnbind
 * and onDestroy call onClosed on it.
 */
package com.symbol.paymentmgr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class PaymentMgrService extends Service {
    private static final String TAG = PaymentMgrService.class.getCanonicalName();
    final static String INTENT_ACTION_PAYMNT_SERVICE_RESULT = "com.symbol.paymentmgr.RESULT";
    final static String INTENT_ACTION_BIND_PAYMNT_SERVICE = "com.symbol.paymentmgr";
    final static String PAYMENT_SERVICE_PROFILE_EX_DATA_NAME = "com.symbol.paymentmgr.PROFILE_XML";
    final static String PAYMENT_SERVICE_RESULT_EX_DATA_NAME = "com.symbol.paymentmgr.RESPONSE";
    volatile ProfileProcessor processor=null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        final Intent profileIntent = intent;
        final Context appContext = getApplicationContext();
        final Thread paymentSvcThread = new Thread(new Runnable(){
            // Becomes the exception message if the processor cannot be built, and that text is
            // then broadcast as the result.
            String sendResponse = "";
            @Override
            public void run() {
                // This request's own processor, whatever another thread puts in the field.
                ProfileProcessor startProcessor = null;
                try {
                    processor = startProcessor = new ProfileProcessor(appContext, null);
                }catch (Exception e){
                    e.printStackTrace();
                    sendResponse = e.getMessage();
                }
                String profileXml ="";
                // Without an intent profileXml stays empty; an intent lacking the extra gives null
                // instead.
                if (profileIntent != null)
                     profileXml = profileIntent.getStringExtra(PAYMENT_SERVICE_PROFILE_EX_DATA_NAME);
                try {
                    if(startProcessor !=null)
                        sendResponse = startProcessor.processXML(profileXml);
                    // Runs even when no processor was built; only a RemoteException from
                    // processXML skips the broadcast.
                    handleXml(sendResponse);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Thread.yield();
            }
        }
    );
    paymentSvcThread.start();
    return super.onStartCommand(intent, flags, startId);
}

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        if(processor!=null)
            processor.onClosed();
        return true;
    }

    public IBinder onBind(Intent intent)
    {
        // Any other action, or a failure building the processor, returns null so the client gets
        // no binder.
        if(INTENT_ACTION_BIND_PAYMNT_SERVICE.equals(intent.getAction()))
        {
            try {
                processor = new ProfileProcessor(getApplicationContext(), this);
            }catch (Exception e){
                e.printStackTrace();
                return  null;
            }
            return processor;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if(processor!=null){
            processor.onClosed();
        }
        super.onDestroy();
    }

    /**
     * A null response is sent as a null extra.
     */
    public void handleXml(String sendResponse) {
        Intent send_intent = new Intent();
        send_intent.setAction(INTENT_ACTION_PAYMNT_SERVICE_RESULT);
        send_intent.putExtra(PAYMENT_SERVICE_RESULT_EX_DATA_NAME, sendResponse);
        sendBroadcast(send_intent);
    }
}
