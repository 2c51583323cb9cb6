/*
 * Checks the favourites fragment against favourites put straight into the object store. Two items
 * with use counts 1 and 5 are stored, and the list must show the count-5 item first. The use
 * button on the second row must raise its stored count from 1 to 2. Its remove button, once
 * confirmed, must delete it from both the list and the box.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.objectbox.Box;

/** Favourites (FavoritesFragment): listed most used first, a use is counted, a confirmed delete removes one. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void favouritesAreListedMostUsedFirstCountUsesAndAreDeletedAfterConfirming() throws Exception {
        Box<TicketsItemFavorite> box = App.getBoxStore().boxFor(TicketsItemFavorite.class);
        TicketsItemFavorite rare = new TicketsItemFavorite();
        rare.setUseCount(1);
        TicketsItemFavorite frequent = new TicketsItemFavorite();
        frequent.setUseCount(5);
        // The put assigns ids to both objects, which the later assertions read with getId().
        box.put(rare, frequent);

        FavoritesFragment screen = FavoritesFragment.newInstance();
        ScreenHost.showing(screen);
        ListView list = screen.requireView().findViewById(R.id.f_favorites_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Comparing ids at position 0 checks the order: the item with use count 5 comes before the
        // one with 1.
        assertEquals(frequent.getId(), ((TicketsItemFavorite) list.getAdapter().getItem(0)).getId());

        // A fresh FrameLayout serves as parent for the built view, and position 1 holds the rare
        // item given the order checked above.
        View row = list.getAdapter().getView(1, null, new FrameLayout(screen.requireContext()));
        row.findViewById(R.id.item_favorite_btn_use).performClick();
        // The count is read back from the box, so the click must have stored 1 + 1 = 2.
        assertEquals(2, box.get(rare.getId()).getUseCount());

        row.findViewById(R.id.item_favorite_btn_remove).performClick();
        ShadowLooper.idleMainLooper();
        // Remove asks for confirmation first, and the AlertDialog is taken as the latest dialog
        // Robolectric has shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, box.count());
        // The only item left must be the frequent one, which shows the deletion hit the rare item.
        assertEquals(frequent.getId(), box.getAll().get(0).getId());
    }
}
