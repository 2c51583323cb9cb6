package com.garratro.billet.clientv2.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The home tiles screen (TilesFragment): it shows the stored tiles, and a tap runs the tile's action. */
@RunWith(RobolectricTestRunner.class)
public class TilesScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        App.getBoxStore().boxFor(MenuTile.class).removeAll();
    }

    @Test
    public void theScreenShowsTheStoredTilesAndATapOnTheQrTileShowsTheCardsToken() throws Exception {
        storeCardsAndAccounts();
        MenuTileList stored = new MenuTileList();
        stored.addTile(MenuTile.createHeader("Pay"));
        MenuTile qr = new MenuTile();
        qr.actionType = MenuTile.MenuTileAction.PAY_QR.name();
        qr.description = "My QR";
        qr.id1 = 202;
        stored.addTile(qr);

        TilesFragment screen = TilesFragment.newInstance();
        ScreenHost.showing(screen);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecyclerView grid = screen.requireView().findViewById(R.id.f_tiles_recycler_view);

        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Pay", ((TextView) grid.getChildAt(0)).getText().toString());
        View cell = grid.getChildAt(1);
        assertEquals("My QR", ((TextView) cell.findViewById(R.id.tile_preview_text)).getText().toString());

        cell.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ShowQrDialog dialog = (ShowQrDialog) screen.getChildFragmentManager()
                .findFragmentByTag(ShowQrDialog.class.getSimpleName());
        assertNotNull("the QR tile opens the QR of its card", dialog);
        TestSupport.waitFor(() -> ((ImageView) dialog.requireView().findViewById(R.id.c_qr_image)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) dialog.requireView().findViewById(R.id.c_qr_image)).getDrawable()).getBitmap();
        assertEquals(issuedToken("202"), decode(shown));
    }

    @SuppressWarnings("unchecked")
    private static void storeCardsAndAccounts() throws Exception {
        Object[] tags = TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags);
        for (TagRaw raw : (List<TagRaw>) tags[0]) {
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
        Object[] accounts = TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts);
        for (AccountRaw raw : (List<AccountRaw>) accounts[0]) {
            App.getBoxStore().boxFor(Account.class).put(Account.fromRaw(raw));
        }
    }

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
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
