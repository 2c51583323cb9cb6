/*
 * Checks the home-screen widget provider under Robolectric with two widgets: one shows an
 * account's balance and one pays by NFC. The test stores the first account the stub server
 * returns. It then saves each widget's settings through ActivityWidgetConfig, keyed by widget id,
 * and calls onUpdate for both ids at once. The views Robolectric rendered for each id are then
 * read, and a click on the pay widget's content must start ActivityPayNfc.
 */
package com.garratro.billet.clientv2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/** The home-screen widget: the balance of the chosen account, and the NFC pay widget opening NFC pay. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    @SuppressWarnings("unchecked")
    public void balanceWidgetShowsTheAccountAndThePayWidgetOpensNfcPay() throws Exception {
        // A fresh stub server with its seeded accounts; it is read back later through
        // TestSupport.server().
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        // The accounts list is the first value that await hands back from the callback.
        List<AccountRaw> raws = (List<AccountRaw>) TestSupport.<List<AccountRaw>>await(
                cb -> RetrofitClient.getInstance().getAccounts(cb))[0];
        Account account = Account.fromRaw(raws.get(0));
        // The widget reads the account from the local box, so the account is stored before any
        // update.
        App.getBoxStore().boxFor(Account.class).put(account);

        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager widgets = Shadows.shadowOf(manager);
        int balanceId = widgets.createWidget(WidgetProvider.class, R.layout.app_widget);
        // Settings are stored per widget id before onUpdate, which decides from them what each
        // widget shows.
        ActivityWidgetConfig.saveWidgetSetting(RuntimeEnvironment.getApplication(), "Action", balanceId, "BALANCE");
        ActivityWidgetConfig.saveWidgetSetting(RuntimeEnvironment.getApplication(), "Account", balanceId, String.valueOf(account.getId()));
        int payId = widgets.createWidget(WidgetProvider.class, R.layout.app_widget);
        ActivityWidgetConfig.saveWidgetSetting(RuntimeEnvironment.getApplication(), "Action", payId, "PAY_NFC");
        // Both ids go through one onUpdate call, so each widget must be drawn from its own
        // settings.
        new WidgetProvider().onUpdate(RuntimeEnvironment.getApplication(), manager, new int[]{balanceId, payId});

        View balance = widgets.getViewFor(balanceId);
        assertEquals(account.getName(), ((TextView) balance.findViewById(R.id.widget_account)).getText().toString());
        // The seeded main account holds 2500 halalas.
        assertEquals("25.00", ((TextView) balance.findViewById(R.id.widget_balance)).getText().toString());

        // Clicking the rendered view fires its pending intent, which Robolectric records as a
        // started activity.
        widgets.getViewFor(payId).findViewById(R.id.widget_content).performClick();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivityPayNfc.class.getName(), started.getComponent().getClassName());
    }
}
