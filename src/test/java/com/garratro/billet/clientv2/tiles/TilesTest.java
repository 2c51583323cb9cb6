/*
 * Tests the tile pieces without the full main screen. Dialogs are shown on a bare Host fragment
 * inside a HostActivity, and Host receives each dialog's callbacks in place of the tiles screen.
 * The TileCreateDialog tests drive its presets, action spinner, photo pick with square crop,
 * symbol input and save checks. The MenuTileList tests check the order after a move, an update and
 * a remove, reading through a new list each time to see what was stored. The QR, NFC and ticket
 * dialogs are opened directly with card 202 from the stub server, and the server's recorded
 * qrTokens show whether a token was issued.
 */
package com.garratro.billet.clientv2.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import prefs.Prefs;
import stub.server.StubServer;

/** Home tiles: making a tile (TileCreateDialog with a preset, a cropped photo), their order, and what the QR, NFC and ticket tiles open. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {

    /**
     * Replaced in setUp before every test; issuedToken reads its recorded tokens.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Tests index stored tiles from 0, so the box must start empty.
        App.getBoxStore().boxFor(MenuTile.class).removeAll();
    }

    @Test
    public void aTileMadeFromAPresetANameAndAnActionIsStoredAfterTheOthers() throws Exception {
        MenuTile first = new MenuTile();
        first.actionType = MenuTile.MenuTileAction.NAVIGATE.name();
        first.description = "Cards";
        // An existing tile, so the new one must be appended after it at position 1.
        new MenuTileList().addTile(first);

        Host host = Host.show();
        // open waits for the dialog's view, so requireView works right after it.
        TileCreateDialog dialog = open(host, new MenuTile());
        View d = dialog.requireView();
        LinearLayout presets = d.findViewById(R.id.d_tile_create_embedded_container);
        // Two presets are offered; tapping the first gives the tile a picture that may be
        // recoloured, as the getBitmap and canColorize checks below confirm.
        assertEquals(2, presets.getChildCount());
        presets.getChildAt(0).performClick();
        ((CommonText) d.findViewById(R.id.d_tile_create_desc)).setText("Last trip");
        // Choosing the action also swaps in its help text, taken from the action's subtitleResId.
        pickAction(d, MenuTile.MenuTileAction.SHOW_LAST_TRIP);
        assertEquals(dialog.getString(MenuTile.MenuTileAction.SHOW_LAST_TRIP.subtitleResId),
                ((TextView) d.findViewById(R.id.d_tile_create_action_help)).getText().toString());
        d.findViewById(R.id.d_tile_create_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // One save reaches Host exactly once; Host then adds the tile to the list, which is why
        // two tiles are stored.
        assertEquals(1, host.saved.size());
        List<MenuTile> stored = MenuTile.findAll();
        assertEquals(2, stored.size());
        assertEquals("Cards", stored.get(0).description);
        assertEquals("Last trip", stored.get(1).description);
        assertEquals(MenuTile.MenuTileAction.SHOW_LAST_TRIP, stored.get(1).getActionType());
        assertNotNull(stored.get(1).getBitmap());
        assertTrue(stored.get(1).canColorize);
        // A new MenuTileList reads the stored order again, so index 1 proves the tile was appended
        // rather than inserted.
        assertEquals("Last trip", new MenuTileList().getTile(1).description);
    }

    @Test
    public void aPickedPhotoIsCroppedSquareAndBecomesTheTilePicture() throws Exception {
        // Turns on the tilesAdvanced preference that this test relies on for the photo button.
        Prefs.putBoolean("tilesAdvanced", true);
        // The photo is read through the content resolver below, and the app is granted read
        // permission for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A 300 x 200 picture is not square, so equal sides afterwards can only come from the
        // crop.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The encoded PNG is served for the photo URI, and each read gets a new stream over the
        // same bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));

        Host host = Host.show();
        TileCreateDialog dialog = open(host, new MenuTile());
        View d = dialog.requireView();
        d.findViewById(R.id.d_tile_create_btn_photo).performClick();
        // Robolectric records the started intent instead of showing a chooser, so the test only
        // checks that a chooser was requested.
        Intent chooser = shadowOf(host.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Delivers the photo URI to the dialog as the picker's successful result.
        dialog.onActivityResult(21, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // The crop dialog is shown among the tile dialog's children.
        CropImageDialog crop = (CropImageDialog) dialog.getChildFragmentManager()
                .findFragmentByTag(CropImageDialog.class.getSimpleName());
        assertNotNull(crop);
        // Accepting the crop sends the square picture back into the tile dialog's preview.
        crop.requireView().findViewById(R.id.d_tile_create_btn_add).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        ImageView preview = d.findViewById(R.id.tile_preview_image);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());
        // Once a photo is chosen the colour switch is hidden, and the saved tile is marked as not
        // colourable.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.d_tile_create_switch_color).getVisibility());

        ((CommonText) d.findViewById(R.id.d_tile_create_desc)).setText("My card");
        d.findViewById(R.id.d_tile_create_btn_save).performClick();
        ShadowLooper.idleMainLooper();
        MenuTile stored = MenuTile.findAll().get(0);
        assertEquals("My card", stored.description);
        assertFalse(stored.canColorize);
        // The stored picture keeps the cropped width shown in the preview.
        assertEquals(shown.getWidth(), stored.getBitmap().getWidth());
    }

    @Test
    public void aTileIsNotSavedWithoutANameOrAPictureOrACardToPayFrom() throws Exception {
        Host host = Host.show();
        TileCreateDialog dialog = open(host, new MenuTile());
        View d = dialog.requireView();
        MessageBar error = d.findViewById(R.id.common_msg_error);

        // Saving with nothing filled in reports the missing name first.
        d.findViewById(R.id.d_tile_create_btn_save).performClick();
        assertEquals(dialog.getString(R.string.err_tile_description_empty), error.getText().toString());

        ((CommonText) d.findViewById(R.id.d_tile_create_desc)).setText("Pay");
        // With a name but no picture, the picture error comes next: the checks run name, then
        // picture, then action.
        d.findViewById(R.id.d_tile_create_btn_save).performClick();
        assertEquals(dialog.getString(R.string.err_tile_image_empty), error.getText().toString());

        // No cards stored: the QR tile has no card to pay from.
        ((LinearLayout) d.findViewById(R.id.d_tile_create_embedded_container)).getChildAt(1).performClick();
        // pickActionView also asserts that the spinner really landed on PAY_QR, so the error below
        // is about the missing card, not a wrong action.
        pickActionView(dialog, d, MenuTile.MenuTileAction.PAY_QR);
        d.findViewById(R.id.d_tile_create_btn_save).performClick();
        assertEquals(dialog.getString(R.string.err_tile_action_not_set), error.getText().toString());
        // A refused save must neither reach the listener nor write to the box.
        assertTrue(host.saved.isEmpty());
        assertTrue(MenuTile.findAll().isEmpty());
    }

    @Test
    public void movedAndRemovedTilesComeBackInTheirNewOrder() {
        MenuTileList list = new MenuTileList();
        for (String name : new String[] {"A", "B", "C"}) {
            MenuTile tile = new MenuTile();
            tile.actionType = MenuTile.MenuTileAction.SHOW_LAST_TRIP.name();
            tile.description = name;
            list.addTile(tile);
        }
        // moveTile(0, 2) takes A from the front and puts it at the end: A B C becomes B C A.
        list.moveTile(0, 2);
        assertEquals("B C A", names(new MenuTileList()));

        // After the move, position 1 holds C.
        MenuTile c = list.getTile(1);
        c.description = "C2";
        // updateTile returns the position of the tile it updated, 1 here.
        assertEquals(1, list.updateTile(c));
        assertEquals("B C2 A", names(new MenuTileList()));

        // removeTile returns the removed tile's position, 0 for B, and the tiles after it move up.
        assertEquals(0, list.removeTile(list.getTile(0)));
        assertEquals("C2 A", names(new MenuTileList()));
    }

    @Test
    public void anEmptySymbolIsRefused() throws Exception {
        Prefs.putBoolean("tilesAdvanced", true);
        Host host = Host.show();
        TileCreateDialog dialog = open(host, new MenuTile());
        dialog.requireView().findViewById(R.id.d_tile_create_btn_symbol).performClick();
        // Gives the symbol dialog time to be shown as a child of the tile dialog.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        InputSymbolDialog symbol = (InputSymbolDialog) dialog.getChildFragmentManager()
                .findFragmentByTag(InputSymbolDialog.class.getSimpleName());
        // Adding with the symbol field left empty is refused with an error inside the symbol
        // dialog itself.
        symbol.requireView().findViewById(R.id.d_input_symbol_btn_add).performClick();
        assertEquals("Enter symbol", ((TextView) symbol.requireView().findViewById(R.id.common_msg_error)).getText().toString());
    }

    @Test
    public void aBlockedCardGetsNoQrAndTheServerSaysWhy() throws Exception {
        storeCards();
        // Changes card 202's status in the server's state after the card was stored locally, so
        // only the server's answer can refuse it.
        for (JsonElement e : server.state.list("idtags")) {
            if ("202".equals(e.getAsJsonObject().get("id").getAsString())) {
                e.getAsJsonObject().addProperty("status", -1);
            }
        }
        Host host = Host.show();
        ShowQrDialog dialog = ShowQrDialog.newInstance(202, "");
        dialog.show(host.getChildFragmentManager(), "qr");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        MessageBar error = dialog.requireView().findViewById(R.id.common_msg_error);
        // The error arrives with the server's reply, so the test waits for text to appear.
        TestSupport.waitFor(() -> error.getText().length() > 0);
        assertTrue(error.getText().toString(), error.getText().toString().contains("blocked"));
        assertNull(((ImageView) dialog.requireView().findViewById(R.id.c_qr_image)).getDrawable());
        // No token was recorded for the card, so the server refused before issuing one.
        assertNull(issuedToken("202"));
    }

    @Test
    public void theNfcTileGetsATokenAndAsksToHoldThePhoneToTheValidator() throws Exception {
        storeCards();
        Host host = Host.show();
        NfcDialog dialog = NfcDialog.newInstance(202, "");
        dialog.show(host.getChildFragmentManager(), "nfc");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        TextView prompt = dialog.requireView().findViewById(R.id.c_nfc_error);
        // Waits until the token request returns and the prompt is filled.
        TestSupport.waitFor(() -> prompt.getText().length() > 0);

        assertEquals(dialog.getString(R.string.nfc_msg_apply_phone), prompt.getText().toString());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.c_nfc_logo).getVisibility());
        // The token is recorded among the server's qrTokens, the same list the QR tests read.
        assertNotNull(issuedToken("202"));

        // The app goes to the background: the sheet still closes itself after 30 s.
        host.app.pause().stop();
        // Moves the main looper's clock ahead by the full 30 s, so any delayed close posted to it
        // runs.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void anNfcSheetClosedAtOnceStartsNoRead() throws Exception {
        Host host = Host.show();
        NfcDialog dialog = NfcDialog.newInstance(0, "T-1");
        dialog.show(host.getChildFragmentManager(), "nfc");
        ShadowLooper.idleMainLooper();
        // Dismissed right after showing, before the 400 ms idle below lets pending work run; the
        // sheet must end up removed.
        dialog.dismiss();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theTicketTileShowsTheTicketAndItsCard() throws Exception {
        storeCards();
        // Tickets come from the stub server; the first stub built from them is used.
        Object[] loaded = TestSupport.<List<TicketRaw>>await(RetrofitClient.getInstance()::getTickets);
        SubscriptionStub ticket = SubscriptionStub.fromTickets((List<TicketRaw>) loaded[0], null).get(0);

        Host host = Host.show();
        TicketDialog dialog = TicketDialog.newInstance(ticket);
        dialog.show(host.getChildFragmentManager(), "ticket");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View d = dialog.requireView();

        assertEquals(ticket.name, ((TextView) d.findViewById(R.id.d_display_ticket_name)).getText().toString());
        // The card name comes from the stored cards, which is why storeCards runs first.
        assertEquals("Transport card", ((TextView) d.findViewById(R.id.d_display_ticket_card_name)).getText().toString());
        d.findViewById(R.id.d_display_ticket_btn_store).performClick();
        ShadowLooper.idleMainLooper();
        // The store button reports the ticket's card id, 201, to Host, and exactly one request is
        // sent.
        assertEquals(List.of(201L), host.storeRequests);
    }

    // ----- helpers

    private static TileCreateDialog open(Host host, MenuTile tile) {
        // Shows the dialog among Host's children and idles 200 ms, so its view exists when the
        // dialog is returned.
        TileCreateDialog dialog = TileCreateDialog.newInstance(tile);
        dialog.show(host.getChildFragmentManager(), "tile");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return dialog;
    }

    /** Picks the action in the dialog's list as a person does, and lets the action view swap in. */
    private static void pickAction(View d, MenuTile.MenuTileAction action) {
        SpinnerString actions = d.findViewById(R.id.d_tile_create_action);
        // SpinnerString wraps its Spinner, so the Spinner is found by walking the wrapper's
        // children.
        Spinner spinner = findSpinner(actions);
        // The position is the index of the action's title in the list that getTitles builds.
        List<String> titles = MenuTile.MenuTileAction.getTitles(d.getContext(), false);
        spinner.setSelection(titles.indexOf(d.getContext().getString(action.titleResId)));
        // A full second lets the selection callback run and the action view swap in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void pickActionView(TileCreateDialog dialog, View d, MenuTile.MenuTileAction action) {
        pickAction(d, action);
        // fromTitle maps the spinner's selected title back to an action, confirming that the
        // selection really took.
        assertEquals(action.name(), MenuTile.MenuTileAction.fromTitle(d.getContext(),
                ((SpinnerString) d.findViewById(R.id.d_tile_create_action)).getItem()).name());
    }

    /**
     * Depth-first search for the first Spinner under group; returns null when there is none.
     */
    private static Spinner findSpinner(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Spinner) {
                return (Spinner) child;
            }
            if (child instanceof ViewGroup) {
                Spinner found = findSpinner((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String names(MenuTileList list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.tileCount(); i++) {
            // Joins the descriptions with single spaces, such as B C A, for the order checks.
            text.append(i == 0 ? "" : " ").append(list.getTile(i).description);
        }
        return text.toString();
    }

    /**
     * Stores every card the stub server returns, so dialogs for card 202 can find it locally.
     */
    private static void storeCards() throws Exception {
        Object[] loaded = TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags);
        for (TagRaw raw : (List<TagRaw>) loaded[0]) {
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
    }

    /**
     * Same lookup as in the screen test: the last token recorded for the card, or null if none was
     * recorded.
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

    /** The tiles screen's part: it keeps the confirmed tiles in the tile list and hears back from the tile dialogs. */
    public static class Host extends Fragment implements TileCreateDialog.TileSaveListener, ShowQrDialog.DismissListener,
            NfcDialog.NfcDialogListener, TicketDialog.TicketDialogListener {
        /**
         * Each tile Host was told to save, in order.
         */
        final List<MenuTile> saved = new ArrayList<>();
        /**
         * Card ids passed to onStoreRequested, in order.
         */
        final List<Long> storeRequests = new ArrayList<>();
        /**
         * Kept so a test can pause and stop the activity.
         */
        ActivityController<HostActivity> app;

        static Host show() {
            // setup drives the activity to the resumed state before the fragment is added.
            ActivityController<HostActivity> app = Robolectric.buildActivity(HostActivity.class).setup();
            Host host = new Host();
            host.app = app;
            // commitNow adds Host synchronously, so its child fragment manager can be used as soon
            // as show returns.
            app.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty frame: Host shows nothing itself and only holds the dialogs.
            return new FrameLayout(inflater.getContext());
        }

        @Override public void onTileConfirmed(MenuTile tile) {
            saved.add(tile);
            // Saving through a new list appends after any tiles already stored.
            new MenuTileList().addTile(tile);
        }
        /**
         * The remaining callbacks are not checked by these tests.
         */
        @Override public void onQrDialogDismissed() { }
        @Override public void onDismissed(Boolean cancelled) { }
        @Override public void onDeleteRequested(long ticketId) { }
        @Override public void onStoreRequested(long tagId) { storeRequests.add(tagId); }
        @Override public void onTicketDialogDismissed(boolean refreshOnDismiss) { }
    }
}
