/*
 * Android service that creates one AccountSyncAdapter for the whole process the first time it
 * starts, and hands that adapter's binder to every client that binds.
 */
package com.garratro.billet.commonlib.transport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.network.AccountSyncAdapter;

public class SyncAdapterService extends Service {
    /**
     * Static, so every instance of this service shares one adapter; the lock stops two onCreate
     * calls from each building one.
     */
    private static AccountSyncAdapter syncAdapter = null;

    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null)
                syncAdapter = new AccountSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }

}
