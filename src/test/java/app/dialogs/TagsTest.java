/*
 * Robolectric tests for the card list screen TagsFragment against a stub server. setUp starts a
 * new server, signs in, empties the local NfcTag box and sets four hint flags. Most tests show the
 * screen inside Host, drive a row's popup menu, the add menu or a dialog, and then poll with
 * waitFor until the server rows, the box store or the RecyclerView show the change. The helpers
 * find rows by item id, trigger popup menu items through ShadowPopupMenu and press the positive
 * button of the latest AlertDialog. The QR test instead opens the screen from the signed-in main
 * screen.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.InputDialogFragment2;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import debt.DebtDialogFragment;
import hints.FragmentNavigator;
import prefs.Prefs;
import stub.server.StubServer;

/** The card list screen (TagsFragment): block and unblock a card, delete a card, add a scanned transport card. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    /**
     * Stub server for the current test, recreated in setUp; serverTag and serverTagByAlias read
     * its idtags list.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Empties the stored cards so that cards saved by an earlier test cannot show up in this
        // test's list.
        App.getBoxStore().boxFor(NfcTag.class).removeAll();
        for (String hint : new String[] {"hsDrawer", "hsTagAdd", "hsTagItem", "hsTagAction"}) {
            Prefs.putBoolean(hint, true);
        }
    }

    @After
    public void tearDown() {
        // Drops the settings a test changed (they live in the selected city's settings).
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void aBlockedCardIsMarkedOnTheServerAndInItsRowUntilItIsUnblocked() throws Exception {
        TagsFragment screen = Host.showing(new TagsFragment());

        // Picking Block opens an input dialog, found under the tag "dlgBlockComment"; the text
        // confirmed there is stored on the server as blockReason.
        pickFromCardMenu(screen, 201, 4); // Block
        InputDialogFragment2 comment = (InputDialogFragment2) screen.getChildFragmentManager().findFragmentByTag("dlgBlockComment");
        assertNotNull(comment);
        ((CommonText) comment.requireView().findViewById(ViewIds.inputViewId)).setText("Lost on the bus");
        comment.requireView().findViewById(ViewIds.confirmButtonId).performClick();
        // The server marks a blocked card with status -1 and an unblocked one with 1. The test
        // waits for the server first, then for the row label.
        TestSupport.waitFor(() -> serverTag("201").get("status").getAsInt() == -1);
        // blockLabel looks up the row's holder again on each poll rather than keeping one view.
        TestSupport.waitFor(() -> blockLabel(screen, 201).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.item_tag_blocked_user), blockLabel(screen, 201).getText().toString());
        assertEquals("Lost on the bus", serverTag("201").get("blockReason").getAsString());

        pickFromCardMenu(screen, 201, 5); // Unblock
        // Unblock asks for confirmation in an AlertDialog rather than a comment dialog; confirm
        // presses its positive button.
        confirm();
        TestSupport.waitFor(() -> serverTag("201").get("status").getAsInt() == 1);
        TestSupport.waitFor(() -> blockLabel(screen, 201).getVisibility() == View.GONE);
        // The local box store copy of card 201 must also lose its user-blocked flag, not only the
        // server row.
        assertTrue(!App.getBoxStore().boxFor(NfcTag.class).get(201).isUserBlocked());
    }

    @Test
    public void aDeletedCardLeavesTheServerTheStoreAndTheList() throws Exception {
        TagsFragment screen = Host.showing(new TagsFragment());
        // Two cards come from the seeded server; Host.showing has already waited for at least two.
        assertEquals(2, list(screen).getAdapter().getItemCount());

        pickFromCardMenu(screen, 201, 6); // Delete
        confirm();
        // serverTag returns null once no idtags row has id 201.
        TestSupport.waitFor(() -> serverTag("201") == null);
        TestSupport.waitFor(() -> list(screen).getAdapter().getItemCount() == 1);
        assertNull(App.getBoxStore().boxFor(NfcTag.class).get(201));
    }

    @Test
    public void aCardsBalanceIsCheckedFromTheAddMenu() throws Exception {
        TagsFragment screen = Host.showing(new TagsFragment());
        screen.requireView().findViewById(R.id.f_tags_fab).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 4 of the add menu opens AddTagDialog, which is found below by its class's simple
        // name.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(4)); // Check balance
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View d = screen.getChildFragmentManager().findFragmentByTag(AddTagDialog.class.getSimpleName()).requireView();

        // A card the user has not added yet, on an account that holds 25.00.
        JsonObject card = serverTag("201").deepCopy();
        card.addProperty("id", "299");
        card.addProperty("alias", "1000200030009999");
        card.addProperty("owner", "966500000099");
        server.state.list("idtags").add(card);
        ((CommonText) d.findViewById(R.id.d_addtag_number)).setText("1000200030009999");
        d.findViewById(R.id.ac_addtag_btn_save).performClick();
        TextView amount = d.findViewById(R.id.d_addtag_balance_amount);
        TestSupport.waitFor(() -> amount.getText().toString().contains("25.00"));

        // A card already in the list is checked the same way.
        amount.setText("");
        ((CommonText) d.findViewById(R.id.d_addtag_number)).setText("1000200030004000");
        d.findViewById(R.id.ac_addtag_btn_save).performClick();
        TestSupport.waitFor(() -> amount.getText().toString().contains("25.00"));
    }

    @Test
    public void anOpenDebtIsShownInTheCurrencysUnits() throws Exception {
        // An open AUTHORIZATION of 1250 minor units for the test user; 1250 / 100 should show as
        // 12.50.
        server.state.list("uevents").add(JsonParser.parseString("{\"owner\":\"" + TestSupport.USER + "\",\"id\":900,"
                + "\"action\":\"AUTHORIZATION\",\"status\":\"OPEN\",\"amount\":1250,\"amountCurrency\":\"SAR\",\"idTagName\":\"Transport card\"}"));
        TagsFragment screen = Host.showing(new TagsFragment());
        Host host = (Host) screen.getParentFragment();
        // The screen reports the debt through showAction. Host keeps that action, and running it
        // opens DebtDialogFragment.
        TestSupport.waitFor(() -> host.messageAction != null);

        host.messageAction.run();
        ShadowLooper.idleMainLooper();
        ListView debts = screen.getChildFragmentManager().findFragmentByTag(DebtDialogFragment.class.getSimpleName())
                .requireView().findViewById(R.id.d_debts_list);
        TestSupport.waitFor(() -> debts.getAdapter().getCount() == 1);
        // The item's text is passed as the failure message, so a failing run shows what was
        // listed.
        assertTrue(debts.getAdapter().getItem(0).toString(), debts.getAdapter().getItem(0).toString().contains("12.50"));
    }

    @Test
    public void aScannedTransportCardIsAddedToTheServerAndTheList() throws Exception {
        // Writes 1 into the active settings by reflection before the screen opens; the visibility
        // check on d_tag_new_scan below depends on it.
        setting("tagNumberScanMode", 1);
        TagsFragment screen = Host.showing(new TagsFragment());

        screen.requireView().findViewById(R.id.f_tags_fab).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 2 of the add menu is Transport card, which opens AddTagDialog.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2)); // Transport card
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AddTagDialog add = (AddTagDialog) screen.getChildFragmentManager().findFragmentByTag(AddTagDialog.class.getSimpleName());
        View d = add.requireView();
        assertEquals(View.VISIBLE, d.findViewById(R.id.d_tag_new_scan).getVisibility());

        // The number as the camera scan hands it to the dialog (CameraTagDialog -> SearchListener.onQuery).
        add.onQuery("5500 6600 7700");
        // The dialog stores the scanned number without its spaces: "5500 6600 7700" becomes
        // "550066007700".
        assertEquals("550066007700", ((CommonText) d.findViewById(R.id.d_addtag_number)).getText());
        ((CommonText) d.findViewById(R.id.d_addtag_code)).setText("4321");
        ((CommonText) d.findViewById(R.id.ac_addtag_tag_name)).setText("School card");
        d.findViewById(R.id.ac_addtag_btn_save).performClick();

        // The new card is looked up by its alias, the number entered, because the test doesn't
        // know its id.
        TestSupport.waitFor(() -> serverTagByAlias("550066007700") != null);
        JsonObject stored = serverTagByAlias("550066007700");
        assertEquals("School card", stored.get("name").getAsString());
        assertEquals("4321", stored.get("code").getAsString());
        // Two seeded cards plus the new one make three.
        TestSupport.waitFor(() -> list(screen).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aCardsQrButtonShowsTheCodeOfTheTokenTheServerIssued() throws Exception {
        // Signs in through MainScreens and navigates to the all-cards item, so here TagsFragment
        // runs inside the main screen rather than Host.
        com.garratro.billet.clientv2.MainFragment main = MainScreens.mainFragment(MainScreens.signedIn(server).get());
        main.navigateToItem(ItemType.CARDS_ALL, false);
        MainScreens.idle();
        TagsFragment screen = (TagsFragment) MainScreens.screen(main);
        View qrButton = row(screen, 201).findViewById(R.id.item_tag_btn_qr);
        assertEquals(View.VISIBLE, qrButton.getVisibility());
        qrButton.performClick();
        // The QR image view may not exist yet when the click is handled, so the wait checks both
        // that it exists and that it has a drawable.
        TestSupport.waitFor(() -> screen.requireView().findViewById(R.id.c_qr_image) != null
                && ((ImageView) screen.requireView().findViewById(R.id.c_qr_image)).getDrawable() != null);
        // One click must lead to exactly one QR token in the server state.
        assertEquals(1, server.state.list("qrTokens").size());
    }

    /** Opens the row's action menu (the card's menu button) and picks the item. */
    private static void pickFromCardMenu(TagsFragment screen, long tagId, int itemId) throws Exception {
        // getLatestPopupMenu returns the last popup Robolectric saw shown, which here is the one
        // this click opens.
        row(screen, tagId).findViewById(R.id.item_tag_action_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fails with the item id in the message when the menu lacks that item.
        assertNotNull("menu item " + itemId, menu.getMenu().findItem(itemId));
        // Calls the menu's click listener directly, which is what a user's pick would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        // Idles for 100 ms so the dialog or request the item starts gets posted and run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void confirm() {
        // The cast expects the last shown dialog to be an AlertDialog; any other kind fails here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(TagsFragment screen) {
        return screen.requireView().findViewById(R.id.ac_main_tags_list);
    }

    private static View row(TagsFragment screen, long tagId) throws Exception {
        // findViewHolderForItemId returns null until layout has bound the row and needs the
        // adapter's stable ids, so waitFor polls until the row for tagId exists.
        TestSupport.waitFor(() -> list(screen).findViewHolderForItemId(tagId) != null);
        return list(screen).findViewHolderForItemId(tagId).itemView;
    }

    private static TextView blockLabel(TagsFragment screen, long tagId) {
        // Doesn't wait; callers use it after row() has found the row or inside waitFor.
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForItemId(tagId);
        return holder.itemView.findViewById(R.id.item_tag_text_block);
    }

    private JsonObject serverTag(String id) {
        // TestSupport.row looks up the idtags row by id; the delete test relies on it returning
        // null when the row is gone.
        return TestSupport.row(server, "idtags", id);
    }

    private JsonObject serverTagByAlias(String alias) {
        for (JsonElement e : server.state.list("idtags")) {
            // Each idtags row needs an alias field; a row without one makes getAsString throw on
            // null.
            if (alias.equals(e.getAsJsonObject().get("alias").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A value of the selected city's settings, as a settings file would give it. */
    private static void setting(String name, Object value) throws Exception {
        // Reads SettingsManager's private activeSettings object and writes the named field by
        // reflection. Field.set unboxes an Integer into an int field. The change lasts until
        // tearDown selects the city again.
        Field f = SettingsManager.class.getDeclaredField("activeSettings");
        f.setAccessible(true);
        Object settings = f.get(SettingsManager.getInstance());
        Field field = settings.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(settings, value);
    }

    /** The main screen's part for the card list: a TicketScreenView that also takes the balance banner. */
    public static class Host extends ScreenHost implements TagsFragment.HostCallbacks {
        /**
         * Navigator handed out by getNavigator, created empty for each Host.
         */
        private final FragmentNavigator hints = new FragmentNavigator();

        /**
         * Puts the screen into a Host under CONTAINER in a plain AppCompatActivity. It returns
         * only after the list adapter holds at least two cards.
         */
        static TagsFragment showing(TagsFragment screen) throws Exception {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Host host = new Host();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            host.getChildFragmentManager().beginTransaction().add(CONTAINER, screen).commitNow();
            // Idles for 600 ms before and after the wait so that delayed work posted on the main
            // looper runs.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            TestSupport.waitFor(() -> ((RecyclerView) screen.requireView().findViewById(R.id.ac_main_tags_list)).getAdapter() != null
                    && ((RecyclerView) screen.requireView().findViewById(R.id.ac_main_tags_list)).getAdapter().getItemCount() >= 2);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return screen;
        }

        /**
         * The last action passed to showAction; it stays null until the screen shows one, and the
         * debt test waits for it.
         */
        Runnable messageAction;

        @Override public FragmentNavigator getNavigator() { return hints; }
        @Override public void showAction(int messageRes, Runnable action) { messageAction = action; }
        /**
         * Banner texts go into ScreenHost's shown list.
         */
        @Override public void setBannerMessage(String text) { shown.add(text); }
    }
}
