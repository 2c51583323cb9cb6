/*
 * Runs the app from its launcher and main screen against a fresh test server. The tests cover
 * start-up from ActivitySplash into ActivityMain, the sign-in city choice and the city settings
 * the server sends, every shipped menu item, logout, a top-up that ends in the online checkout,
 * and a news push. Most tests reach a signed-in ActivityMain through MainScreens.signedIn and move
 * around with navigateToItem followed by idle. Sign-in flows instead go through fromLauncher,
 * cityChoice and chooseCityAtSignIn, which poll the main looper until the expected fragment sits
 * in fragment_container. SettingsManager is a singleton that keeps the chosen city across steps,
 * so tests that change server or city settings put them back.
 */
package com.garratro.billet.clientv2;

import static com.saptco.android.afct.MainScreens.mainFragment;
import static com.saptco.android.afct.MainScreens.screen;
import static com.saptco.android.afct.MainScreens.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.navigation.BottomNavigationPanel;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.control.navigation.NavigationPanel;
import com.garratro.billet.clientv2.tiles.TilesFragment;
import com.garratro.billet.clientv2.transport.MessagingService;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LanguageFragment;
import com.garratro.billet.commonlib.WelcomeFragment;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;
import com.google.firebase.messaging.RemoteMessage;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.accounts.AccountStore;
import prefs.Prefs;
import stub.server.StubServer;

/**
 * The launcher, the main screen (MainFragment in ActivityMain) with its menu, a top-up through
 * ActivityMain, a news push and logout from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Riyadh is selected before each test, as the city-config test's finally block also does,
        // so a city chosen at sign-in does not carry over.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void launcherRunsTheStartUpAndTheCityChosenFromTheServersSettingsTurnsOnTheMojaCardJobs() throws Exception {
        ActivityMain main = fromLauncher();
        Fragment shown = current(main);
        // The launcher first leads to either the welcome screen or the language screen.
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment || shown instanceof LanguageFragment);

        // The sign-in's city choice preselects Riyadh and lists Makkah from the server's city settings, which turn
        // the Moja card on there.
        SpinnerString cities = cityChoice(main);
        // The label is Arabic with the English name in parentheses, and Riyadh is preselected.
        assertEquals("الرياض (Riyadh)", cities.getItem());
        // selectItem is retried until it returns true, since Makkah is listed only once the
        // server's city settings have loaded.
        TestSupport.waitFor(() -> cities.selectItem("مكة (Makkah)"));
        main.findViewById(R.id.submit_button).performClick();
        TestSupport.waitFor(() -> SettingsManager.getInstance().isAllowMojaCard());

        // Signed in there, the drawer shows the first account's balance from the server, and its refresh button the new one.
        ActivityMain activity = MainScreens.signedIn(server).get();
        // The balance row shows here because this city allows the Moja card (Riyadh hides it, as
        // another test checks).
        TestSupport.waitFor(() -> activity.findViewById(R.id.nav_panel_container_balance).getVisibility() == android.view.View.VISIBLE);
        // With the server's first account set to 7300, the refresh should show 73.00, since server
        // amounts are in hundredths.
        server.state.list("accounts").get(0).getAsJsonObject().addProperty("balance", 7300);
        activity.findViewById(R.id.nav_panel_btn_balance_refresh).performClick();
        TextView drawerBalance = activity.findViewById(R.id.nav_panel_balance);
        TestSupport.waitFor(() -> drawerBalance.getText().toString().contains("73.00"));

        // An account row's details action opens the account's top-up by Moja card.
        mainFragment(activity).navigateToItem(ItemType.ACCOUNTS, false);
        idle();
        AccountsFragment accounts = (AccountsFragment) screen(mainFragment(activity));
        android.widget.ListView list = accounts.requireView().findViewById(R.id.f_accounts_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the row menu's listener directly, in the same way AccountsTest.rowAction does.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
        idle();
        // The top-up opens as a child dialog of the accounts screen, tagged with TopupDialog's
        // simple name.
        assertNotNull(accounts.getChildFragmentManager().findFragmentByTag(topup.TopupDialog.class.getSimpleName()));
    }

    @Test
    public void signingInAtJeddahFromTheLauncherReachesItsHost() throws Exception {
        ActivityMain main = chooseCityAtSignIn("جدة (Jeddah)");
        TestSupport.waitFor(() -> current(main) instanceof com.garratro.billet.commonlib.AssetPageFragment);
        // The chosen city switches the app to Jeddah's own host URL.
        assertEquals("http://localhost:18081", SettingsManager.getInstance().getHostUrl());
        main.findViewById(com.garratro.billet.commonlib.ViewIds.termsCheckBox).performClick();
        // The terms checkbox is ticked before the icon button moves on to the phone screen.
        main.findViewById(com.garratro.billet.commonlib.ViewIds.iconButton).performClick();

        // The phone screen's Next asks Jeddah's host whether the number is known: a known one is asked its password.
        TestSupport.waitFor(() -> current(main) instanceof com.garratro.billet.commonlib.PhoneLoginFragment2);
        // Binds ProfileFormBinding to the phone screen's view to reach its input field and action
        // button.
        app.ui.binding.ProfileFormBinding form = app.ui.binding.ProfileFormBinding.bind(current(main).requireView());
        form.inputField.setText(TestSupport.USER);
        form.actionButton.performClick();
        TestSupport.waitFor(() -> current(main) instanceof com.garratro.billet.commonlib.NumberFragment);
    }

    @Test
    public void aMinimalVersionAboveTheAppsFromTheServersCitySettingsStopsTheStartWithTheUpdateDialog() throws Exception {
        com.google.gson.JsonObject city = com.google.gson.JsonParser.parseString(
                "{\"countryCode\":\"SA\",\"cityNameEn\":\"Riyadh\",\"config\":{\"minimalVersionBlock\":99999}}").getAsJsonObject();
        server.state.list("cityConfigs").add(city);
        try {
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            Fragment dialog = null;
            // Polls up to 60 times, 50 ms apart (about 3 s), for the alert tagged with
            // AlertDialogFragment's canonical name.
            for (int i = 0; i < 60 && dialog == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                dialog = splash.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getCanonicalName());
            }
            assertNotNull(dialog);
            // No further activity was started, so start-up stopped at the dialog.
            assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        } finally {
            // Removes the config from the server, the local box and SettingsManager, then
            // reselects Riyadh, so later tests see normal settings even if an assertion failed.
            server.state.list("cityConfigs").remove(city);
            App.getBoxStore().boxFor(com.garratro.billet.commonlib.data.dto.CityConfig.class).removeAll();
            SettingsManager.getInstance().reloadCityConfigs();
            SettingsManager.getInstance().selectCity("SA", "Riyadh");
        }
    }

    @Test
    public void signedInUserReachesTheMainScreenWithTheShippedMenuAndEveryItemOpensItsScreen() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        // The shipped settings start on the tiles and fill the drawer and the bottom bar.
        assertTrue(String.valueOf(screen(main)), screen(main) instanceof TilesFragment);
        NavigationPanel drawer = activity.findViewById(R.id.nav_header_panel);
        BottomNavigationPanel bottomBar = activity.findViewById(R.id.tab_layout);
        assertTrue(drawer.hasItem(ItemType.WALLET));
        // The shipped settings give the bottom bar 4 items.
        assertEquals(4, bottomBar.getItemCount());
        // Riyadh has no Moja card: the drawer shows no balance row.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.nav_panel_container_balance).getVisibility());
        // The device's push token was uploaded on resume, and the server keeps it with the user.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        TestSupport.waitFor(() -> server.state.user(TestSupport.USER).has("deviceToken"));
        assertEquals(token, server.state.user(TestSupport.USER).getAsJsonObject("deviceToken").get("fcm").getAsString());

        // Failures are collected and asserted once at the end, so one broken item does not hide
        // the others.
        List<String> failed = new ArrayList<>();
        // getMenuContent is a comma-separated list of ItemType names. An unknown name makes
        // valueOf throw outside the try and fails the test at once.
        for (String name : SettingsManager.getInstance().getMenuContent().split(",")) {
            ItemType type = ItemType.valueOf(name);
            // Actions open no screen. The track screen's cards need a bus coming on every nearby line, which
            // depends on where the stand-in's buses have moved by then: TrackMapTest opens it on a fresh network.
            if (type == ItemType.LOGOUT || type == ItemType.FEEDBACK || type == ItemType.DIVIDER
                    || type == ItemType.ROUTES_MAP_TRACK) {
                continue;
            }
            Fragment before = screen(main);
            // An exception while opening an item is recorded, not rethrown.
            try {
                main.navigateToItem(type, false);
                idle();
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
                continue;
            }
            // Each item must show a screen that differs from the one before. TILES is exempt
            // because it may already be showing.
            if (screen(main) == null || (screen(main) == before && type != ItemType.TILES)) {
                failed.add(name + ": no screen");
            }
        }
        // Comparing with an empty list prints every failure in the assertion message.
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void logoutFromTheMenuAsksFirstAndThenSignsOutToTheWelcomeScreen() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);

        main.navigateToItem(ItemType.LOGOUT, false);
        idle();
        AlertDialogFragment prompt = null;
        // Keeps the last AlertDialogFragment among the activity's fragments, which is the logout
        // prompt.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment) {
                prompt = (AlertDialogFragment) f;
            }
        }
        assertNotNull(prompt);
        // Credentials are still stored while the prompt is open.
        assertNotNull(new AccountStore(activity).reloadCredentials());

        // Calls the activity's dismissal callback directly instead of tapping a dialog button.
        // After it, both the credentials and the access token must be gone.
        activity.onDialogDismissed(-1121342334, false, true, null);
        idle();
        assertNull(new AccountStore(activity).reloadCredentials());
        assertNull(App.getAccessToken());
        TestSupport.waitFor(() -> current(activity) instanceof WelcomeFragment || current(activity) instanceof LanguageFragment);
    }

    @Test
    public void onlineTopUpAtJeddahRefusesAnAmountOverTheLimitThenStartsTheCheckoutAndItsCancelIsReported() throws Exception {
        // Jeddah chosen at sign-in: its city settings from the server make the wallet's top-up the online checkout.
        chooseCityAtSignIn("جدة (Jeddah)");
        // Waits until the server's city settings have been applied, as read through getTopupCode.
        TestSupport.waitFor(() -> SettingsManager.getInstance().getTopupCode() == 3);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        main.navigateToItem(ItemType.WALLET, false);
        idle();
        app.payment.WalletFragment wallet = (app.payment.WalletFragment) screen(main);
        wallet.requireView().findViewById(R.id.f_wallet_btn_topup).performClick();
        idle();
        // The top-up dialog is tagged with TopUpListener's simple name, not its own class.
        android.view.View dialog = wallet.getChildFragmentManager()
                .findFragmentByTag(app.topup.TopUpListener.class.getSimpleName()).requireView();
        com.garratro.billet.commonlib.control.CommonText amount = dialog.findViewById(R.id.d_transport_topup_amount);

        // Jeddah's limit is 500: 600 is refused in the dialog and no order is made.
        amount.setText("600");
        dialog.findViewById(R.id.d_transport_topup_btn_pay).performClick();
        TextView error = dialog.findViewById(R.id.d_transport_topup_msg);
        assertTrue(error.getText().toString(), error.getText().toString().startsWith("The amount is above the limit of 500"));
        // The refusal happens in the dialog before any order is made, so orders stays empty.
        assertEquals(0, server.state.list("orders").size());

        // The dialog's pay button hands amount, scheme and card to the wallet screen.
        amount.setText("50");
        dialog.findViewById(R.id.d_transport_topup_btn_pay).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = null;
        // The checkout starts only after the server has made the order, so this polls up to 40
        // idles for it.
        for (int i = 0; i < 40 && started == null; i++) {
            idle();
            started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(CheckoutActivity.class.getName(), started.intent.getComponent().getClassName());
        // The server made the order the checkout pays; its number waits for the confirmation.
        com.google.gson.JsonArray orders = server.state.list("orders");
        // The last order's number is kept in Prefs under s0 until the checkout is confirmed.
        assertEquals(orders.get(orders.size() - 1).getAsJsonObject().get("ordernumber").getAsString(), Prefs.getString("s0"));

        // The checkout (the provider's screen) answers; ActivityMain reports a cancel.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, started.intent).setup().get();
        Shadows.shadowOf(activity).receiveResult(started.intent, Shadows.shadowOf(checkout).getResultCode(),
                Shadows.shadowOf(checkout).getResultIntent());
        idle();
        TextView bottomBar = activity.findViewById(R.id.bottom_message_bar);
        // The cancel is reported in the bottom message bar, which becomes visible.
        assertEquals(activity.getString(R.string.msg_topup_canceled), bottomBar.getText().toString());
        assertEquals(android.view.View.VISIBLE, bottomBar.getVisibility());
    }

    @Test
    public void newsPushShowsItsNotificationAndTheNextStartOpensTheNews() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).saveCredentials(
                Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
        // The service is built directly, and onMessageReceived is called with the data a push
        // would carry.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server")
                .addData("dataType", "ASSET").addData("id", "7")
                .addData("title", "New fares").addData("content", "Fares change on Sunday").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        // Exactly one notification is shown, with its title and text taken from the push's data
        // fields.
        assertEquals(1, shown.size());
        assertEquals("New fares", Shadows.shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Fares change on Sunday", Shadows.shadowOf(shown.get(0)).getContentText().toString());

        MainFragment main = mainFragment(MainScreens.signedIn(server).get());
        // The next start opens the news screen instead of the tiles.
        assertTrue(String.valueOf(screen(main)), screen(main) instanceof app.news.NewsFragment);
    }

    /** The launcher's start-up, then the activity it opens. */
    private static ActivityMain fromLauncher() throws InterruptedException {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = null;
        // Polls up to 40 times, 50 ms apart, for the activity the splash starts. ActivityMain is
        // then built from that same intent so it gets the intent's extras.
        for (int i = 0; i < 40 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = Shadows.shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** From the language screen on, the sign-in's city choice. */
    private static SpinnerString cityChoice(ActivityMain main) throws InterruptedException {
        // The language screen's action button leads to StartFragment, which holds region_spinner.
        TestSupport.waitFor(() -> current(main) instanceof LanguageFragment);
        main.findViewById(R.id.action_button).performClick();
        TestSupport.waitFor(() -> current(main) instanceof com.garratro.billet.commonlib.StartFragment);
        return main.findViewById(R.id.region_spinner);
    }

    /** From the launcher to the sign-in's city choice, where the city is chosen and submitted. */
    private static ActivityMain chooseCityAtSignIn(String city) throws InterruptedException {
        ActivityMain main = fromLauncher();
        SpinnerString cities = cityChoice(main);
        // selectItem is retried until it returns true, that is, until the city is listed.
        TestSupport.waitFor(() -> cities.selectItem(city));
        main.findViewById(R.id.submit_button).performClick();
        return main;
    }

    private static Fragment current(ActivityMain activity) {
        // Idles 10 ms first so pending fragment transactions are applied before fragment_container
        // is read. Inside waitFor, each poll therefore also moves the looper on.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
