/*
 * Listens for the Play services SMS Retriever broadcast and forwards the message text to one
 * listener. register stores the listener in a static field and registers a new receiver instance.
 * unregister removes that instance and clears the listener, so messages arriving afterwards are
 * not forwarded.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.util.Consumer;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsRetrievedReceiver extends BroadcastReceiver {

    private static Consumer<String> smsListener;
    private static SmsRetrievedReceiver instance;

    private SmsRetrievedReceiver() {
    }

    public static void register(Context context, Consumer<String> smsListener) {
        SmsRetrievedReceiver.smsListener = smsListener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        instance = new SmsRetrievedReceiver();
        // Only broadcasts from senders holding the given permission are delivered to this
        // receiver.
        context.registerReceiver(instance, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
    }

    public static void unregister(Context context) {
        if (instance != null) {
            context.unregisterReceiver(instance);
            instance = null;
        }
        SmsRetrievedReceiver.smsListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // The status tells whether a message arrived; only SUCCESS forwards the text, and
            // other codes are ignored.
            Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
            int statusCode = status.getStatusCode();
            if (statusCode == CommonStatusCodes.SUCCESS) {
                if (smsListener != null) {
                    String smsMessage = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    smsListener.accept(smsMessage);
                }
            }
        }
    }
}
