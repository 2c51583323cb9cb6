package app.nfc;

import static com.saptco.android.afct.MainScreens.screen;
import static com.saptco.android.afct.MainScreens.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.dialogs.AddTagDialog;
import app.dialogs.TagsFragment;
import stub.server.StubServer;

/**
 * A transport card added by holding it to the phone: on the card list's add dialog, the tag ActivityMain receives
 * (ACTION_TAG_DISCOVERED) is read over IsoDep (NfcTagReader) and its number fills the form, which saves it on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcCardReadTest.CardIsoDep.class)
public class NfcCardReadTest {

    /** The card's answer to the select command; 90 00 accepts it. */
    static byte[] selectAnswer;
    /** The card's answer to the UID command: bytes 1..8 are the card number. */
    static final byte[] UID_ANSWER = {0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x91, 0x00};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void aTransportCardHeldToThePhoneFillsTheAddFormAndIsSavedOnTheServer() throws Exception {
        ActivityController<ActivityMain> controller = MainScreens.signedIn(server);
        ActivityMain activity = controller.get();
        MainFragment main = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        main.navigateToItem(ItemType.CARDS_ALL, false);
        idle();
        TagsFragment cards = (TagsFragment) screen(main);

        // The card list's add button, "transport card".
        cards.requireView().findViewById(R.id.f_tags_fab).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AddTagDialog add = (AddTagDialog) cards.getChildFragmentManager().findFragmentByTag(AddTagDialog.class.getSimpleName());
        assertNotNull(add);
        View d = add.requireView();
        CommonText number = d.findViewById(R.id.d_addtag_number);

        // A card whose select command is refused is no transport card: the form stays empty.
        selectAnswer = new byte[]{0x6A, (byte) 0x82};
        controller.newIntent(tagIntent());
        idle();
        assertEquals("", number.getText());

        // The transport card answers 90 00: its number (bytes 1..8 of the UID answer) fills the form.
        selectAnswer = new byte[]{(byte) 0x90, 0x00};
        controller.newIntent(tagIntent());
        idle();
        assertEquals("123456789ABCDEF0", number.getText().toUpperCase());

        ((CommonText) d.findViewById(R.id.d_addtag_code)).setText("4321");
        ((CommonText) d.findViewById(R.id.ac_addtag_tag_name)).setText("Metro card");
        d.findViewById(R.id.ac_addtag_btn_save).performClick();
        TestSupport.waitFor(() -> serverTag(number.getText()) != null);
        assertEquals("Metro card", serverTag(number.getText()).get("name").getAsString());
    }

    /** The intent the system gives the app for a discovered tag that speaks IsoDep. */
    private static Intent tagIntent() throws Exception {
        Method mock = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class);
        Tag tag = (Tag) mock.invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3 /* TagTechnology.ISO_DEP */}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** The card: answers the select command with selectAnswer and the UID command with UID_ANSWER, anything else 6A 82. */
    @Implements(IsoDep.class)
    public static class CardIsoDep extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            if (command[0] == 0x00 && command[1] == (byte) 0xA4 && command.length == 13 && command[5] == (byte) 0xD2) {
                return selectAnswer;
            }
            if (command[0] == (byte) 0x90 && command[1] == (byte) 0xAD) {
                return UID_ANSWER;
            }
            return new byte[]{0x6A, (byte) 0x82};
        }
    }

    private JsonObject serverTag(String alias) {
        for (JsonElement e : server.state.list("idtags")) {
            if (alias.equalsIgnoreCase(e.getAsJsonObject().get("alias").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

}
