/*
 * Runs the home tiles screen under Robolectric against a stub server. It checks that tiles stored
 * through MenuTileList appear in the grid, and that a tap on a tile opens the right dialog or
 * screen. setUp gives each test a fresh server, a selected city, an issued access token and an
 * empty MenuTile box, so each test sees only the tiles it adds. The QR test first copies cards and
 * accounts from the server into the local box. It then compares the token decoded from the shown
 * QR image with the token the stub server recorded for card 202.
 */
package com.garratro.billet.clientv2.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.SettingsFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/** The home tiles screen (TilesFragment): it shows the stored tiles, and a tap runs the tile's action; the drawer follows a tile's navigation. */
@RunWith(RobolectricTestRunner.class)
public class TilesScreenTest {

    /**
     * Rebuilt before every test; issuedToken reads the tokens recorded in its state.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new stub server per test, so recorded tokens and seeded records start from the same
        // state each time.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The first of the issued tokens becomes the app's access token, so server calls made by
        // the screens run as TestSupport.USER.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Stored tiles are emptied because MenuTileList reads this box, and a tile left over from
        // an earlier test would shift the grid positions the tests tap.
        App.getBoxStore().boxFor(MenuTile.class).removeAll();
    }

    @Test
    public void theScreenShowsTheStoredTilesAndATapOnTheQrTileShowsTheCardsToken() throws Exception {
        // The QR tile needs its card stored locally before the tap, or it has no card to pay from.
        storeCardsAndAccounts();
        MenuTileList stored = new MenuTileList();
        // A header takes an adapter position too, so the grid counts two items: the header at 0
        // and the QR tile at 1.
        stored.addTile(MenuTile.createHeader("Pay"));
        MenuTile qr = new MenuTile();
        qr.actionType = MenuTile.MenuTileAction.PAY_QR.name();
        qr.description = "My QR";
        // The card id for this PAY_QR tile; issuedToken later looks up the token the server
        // recorded under the same id.
        qr.id1 = 202;
        stored.addTile(qr);

        TilesFragment screen = TilesFragment.newInstance();
        ScreenHost.showing(screen);
        // Lets the fragment load its tiles and lay out the RecyclerView, so getChildAt returns
        // bound rows.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecyclerView grid = screen.requireView().findViewById(R.id.f_tiles_recycler_view);

        assertEquals(2, grid.getAdapter().getItemCount());
        // The header row's view is itself a TextView, unlike a tile cell, whose text sits in
        // tile_preview_text.
        assertEquals("Pay", ((TextView) grid.getChildAt(0)).getText().toString());
        View cell = grid.getChildAt(1);
        assertEquals("My QR", ((TextView) cell.findViewById(R.id.tile_preview_text)).getText().toString());

        // The tap must open the dialog for the card in id1.
        cell.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The dialog is found by its simple class name, the tag it is shown under, among the tiles
        // fragment's children.
        ShowQrDialog dialog = (ShowQrDialog) screen.getChildFragmentManager()
                .findFragmentByTag(ShowQrDialog.class.getSimpleName());
        assertNotNull("the QR tile opens the QR of its card", dialog);
        // The QR image is set only after the token request returns, so the test polls rather than
        // idling a fixed time.
        TestSupport.waitFor(() -> ((ImageView) dialog.requireView().findViewById(R.id.c_qr_image)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.requireView().findViewById(R.id.c_qr_image)).getDrawable()).getBitmap();
        // Decoding the pixels proves the image encodes the exact token the server issued for card
        // 202, not just that some image is shown.
        assertEquals(issuedToken("202"), decode(shown));
    }

    @Test
    public void theMonitorTileCountsTheTripsLeftAsItsTicketDialogDoes() throws Exception {
        MenuTile monitor = new MenuTile();
        monitor.actionType = MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR.name();
        monitor.description = "10 trips";
        // id3 points the monitor tile at ticket 401.
        monitor.id3 = 401;
        // Stored before the signed-in activity is built, so the tiles screen starts with this
        // single tile at position 0.
        new MenuTileList().addTile(monitor);

        // Signs in against the stub server and takes the screen the main fragment shows; the cast
        // holds only if that screen is the tiles screen.
        TilesFragment screen = (TilesFragment) MainScreens.screen(MainScreens.mainFragment(MainScreens.signedIn(server).get()));
        // The seeded ticket 401 is a 10-trip fare with 1 trip used: 9 left, 90%.
        TestSupport.waitFor(() -> "90%".equals(MenuTile.findAll().get(0).percentDisplay));
        RecyclerView grid = screen.requireView().findViewById(R.id.f_tiles_recycler_view);
        grid.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        TicketDialog dialog = (TicketDialog) screen.getChildFragmentManager()
                .findFragmentByTag(TicketDialog.class.getSimpleName());
        // The dialog shows the trips left, not the trips used, and must agree with the percentage
        // the tile displays.
        assertEquals("9", ((TextView) dialog.requireView().findViewById(R.id.d_display_ticket_use_count)).getText().toString());
    }

    @Test
    public void afterATileOpensAScreenTilesInTheDrawerComesBack() throws Exception {
        MenuTile settings = new MenuTile();
        settings.actionType = MenuTile.MenuTileAction.NAVIGATE.name();
        settings.description = "Settings";
        // name1 holds the ItemType that the NAVIGATE tile opens.
        settings.name1 = ItemType.SETTINGS.name();
        new MenuTileList().addTile(settings);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = MainScreens.mainFragment(activity);

        // Opens the tiles screen from the drawer first, so the later drawer tap is a return to it
        // rather than a first visit.
        MainScreens.drawerItem(activity, R.string.drawer_menu_tiles).performClick();
        MainScreens.idle();
        RecyclerView grid = MainScreens.screen(main).requireView().findViewById(R.id.f_tiles_recycler_view);
        grid.getChildAt(0).performClick();
        MainScreens.idle();
        // The message names the current screen if the assertion fails.
        assertTrue(String.valueOf(MainScreens.screen(main)), MainScreens.screen(main) instanceof SettingsFragment);

        // The same drawer entry must replace the settings screen that the tile opened with a tiles
        // screen again.
        MainScreens.drawerItem(activity, R.string.drawer_menu_tiles).performClick();
        MainScreens.idle();
        assertTrue(String.valueOf(MainScreens.screen(main)), MainScreens.screen(main) instanceof TilesFragment);
    }

    @SuppressWarnings("unchecked")
    private static void storeCardsAndAccounts() throws Exception {
        // The list the server sent is taken from the first slot of the array that await returns.
        Object[] tags = TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags);
        for (TagRaw raw : (List<TagRaw>) tags[0]) {
            // Each server record is turned into a stored card entity before the screen opens.
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
        Object[] accounts = TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts);
        for (AccountRaw raw : (List<AccountRaw>) accounts[0]) {
            App.getBoxStore().boxFor(Account.class).put(Account.fromRaw(raw));
        }
    }

    /**
     * Scans every token the stub server recorded and keeps the last one whose idtag matches,
     * compared as strings; returns null if none was issued.
     */
    private String issuedToken(String tagId) {
        String token = null;
        for (JsonElement e : server.state.list("qrTokens")) {
            JsonObject issued = e.getAsJsonObject();
            if (tagId.equals(issued.get("idtag").getAsString())) {
                token = issued.get("token").getAsString();
            }
        }
        return token;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills the array row by row with ARGB ints, the form RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white for QRCodeReader, which throws
        // if it finds no code, so a missing QR fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
