/*
 * Runs SyncAdapterService the way the system does: it resolves the service by the sync adapter
 * action, binds it and calls startSync through the binder as the system uid. Beforehand the test
 * user's credentials are stored as an Android account, a limit of 50 is put on account 101, and
 * the access token is cleared. The test waits for the finish callback, then for two accounts, two
 * NFC tags and a notification in local storage. It checks that the single notification names the
 * main account with its balance and its limit.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.SyncAdapterService;
import com.garratro.billet.commonlib.utils.Credentials;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.accounts.AccountStore;
import prefs.Prefs;

/**
 * Background sync as Android's sync manager runs it: it binds the declared sync adapter service and starts a sync
 * through the binder; with stored credentials the sync fills the store and warns of a low balance.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncAdapterTest {

    @Test
    public void syncThroughTheServiceStoresAccountsAndTagsAndRaisesLowBalanceNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        AccountStore store = new AccountStore(context);
        // Credentials are saved with a null second argument, and the account is then looked up by
        // the name kept in preference s20.
        store.saveCredentials(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
        Account account = store.findAccount(Prefs.getString("s20"));
        // A limit of 50 on the main account (balance 25), with the text AccountsFragment stores when a limit is set.
        App.getBoxStore().boxFor(AccountLimit.class).put(new AccountLimit(0, 101, 50.0, false));
        Prefs.putString("accLimitNotifyText", context.getString(R.string.notification_account_limit_text));
        // With no token set, whatever the sync fetches has to come through the stored credentials.
        App.setAccessToken(null);

        // The sync manager finds the service by its action, binds it and, as the system, starts a sync.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        // This checks that the app's manifest declares the service for this action within its own
        // package, where the sync manager looks for it.
        assertEquals(SyncAdapterService.class.getName(),
                context.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(SyncAdapterService.class, bind).create().get().onBind(bind);
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // Setting the calling uid makes the binder call below appear to come from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // sendHeartbeat does nothing, while onFinished keeps the result so that the wait below can
        // see it.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, context.getString(R.string.sync_authority), account, new Bundle());

        // onFinished may arrive on another thread, which is why the result is held in an
        // AtomicReference.
        TestSupport.waitFor(() -> finished.get() != null);
        assertFalse("no provider for the sync authority", finished.get().databaseError);
        // Storing accounts and tags and raising the notification can trail the finish callback, so
        // all three are polled together.
        TestSupport.waitFor(() -> App.getBoxStore().boxFor(com.garratro.billet.commonlib.data.dto.Account.class).count() == 2
                && App.getBoxStore().boxFor(NfcTag.class).count() == 2
                && !shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        String text = String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
        // A balance of 25.00 sits below the limit of 50.00, and both figures must appear in the
        // text next to the account name.
        assertTrue(text, text.contains("Main account") && text.contains("25.00") && text.contains("50.00"));
        assertEquals(1, notifications.size());
    }
}
