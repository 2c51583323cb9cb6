package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.accounts.AccountStore;
import prefs.Prefs;

/** Background sync: with stored credentials it fills the store and warns of a low balance. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncAdapterTest {

    @Test
    public void syncStoresAccountsAndTagsAndRaisesLowBalanceNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        AccountStore store = new AccountStore(context);
        store.saveCredentials(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
        Account account = store.findAccount(Prefs.getString("s20"));
        App.getBoxStore().boxFor(AccountLimit.class).put(new AccountLimit(0, 101, 50.0, false));
        Prefs.putString("accLimitNotifyText", "%1$s: %2$s below %3$s");
        App.setAccessToken(null);

        new AccountSyncAdapter(context, true).onPerformSync(account, new Bundle(), context.getString(R.string.sync_authority), null, new SyncResult());

        TestSupport.waitFor(() -> App.getBoxStore().boxFor(com.garratro.billet.commonlib.data.dto.Account.class).count() == 2
                && App.getBoxStore().boxFor(NfcTag.class).count() == 2
                && !shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        String text = String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("25.00") && text.contains("50.00"));
        assertEquals(1, notifications.size());
    }
}
