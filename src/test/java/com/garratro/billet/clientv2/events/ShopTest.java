package com.garratro.billet.clientv2.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.clientv2.tiles.ShowQrDialog;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import prefs.Prefs;

/** The demo shop (items from res/raw/demo_shop.json, cart in Prefs) and the event tickets screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() {
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        Prefs.putString("purchasedItemIds", "");
        Prefs.putString("purchasedIds", "");
    }

    @Test
    public void anItemIsAddedToTheCartPaidAndShownWithTheTickets() throws Exception {
        ShopFragment shop = ShopFragment.newInstance();
        ScreenHost host = ScreenHost.showing(shop);
        RecyclerView list = shop.requireView().findViewById(R.id.f_shop_list);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);
        ShadowLooper.idleMainLooper();

        // Tap the first item: its dialog adds it to the cart, and the cart button shows the count.
        ShopItemViewHolder row = (ShopItemViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Team scarf", ((TextView) row.itemView.findViewById(R.id.item_shop_text)).getText().toString());
        row.itemView.findViewById(R.id.item_shop_image).performClick();
        DialogFragment item = dialog(shop, CartItemDialog.class.getSimpleName());
        item.requireView().findViewById(R.id.d_item_btn_action).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("1", Prefs.getString("cartItemIds"));
        TextView badge = shop.requireView().findViewById(R.id.f_tickets_fab_badge);
        assertEquals("1", badge.getText().toString());

        // The cart sheet lists it with its total; paying moves it to the purchases.
        shop.requireView().findViewById(R.id.f_tickets_fab).performClick();
        DialogFragment cart = dialog(shop, CartSheet.class.getSimpleName());
        RecyclerView checkout = cart.requireView().findViewById(R.id.d_cart_list);
        assertEquals(1, checkout.getAdapter().getItemCount());
        assertTrue(((TextView) cart.requireView().findViewById(R.id.d_cart_total)).getText().toString().contains("45"));
        cart.requireView().findViewById(R.id.d_cart_btn_pay).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(host.shown.get(host.shown.size() - 1).contains("paid"));
        assertEquals("1", Prefs.getString("purchasedItemIds"));
        assertEquals("", Prefs.getString("cartItemIds"));

        // The tickets screen lists the order and an event ticket, whose QR opens the QR dialog.
        Prefs.putString("purchasedIds", "[{\"id\":7,\"name\":\"Final match\",\"time\":\"20:00\",\"place\":\"North stand\","
                + "\"persons\":[{\"name\":\"Ali\",\"seat\":\"12\"}]}]");
        TicketsFragment tickets = TicketsFragment.newInstance();
        ScreenHost.showing(tickets);
        ListView ticketList = tickets.requireView().findViewById(R.id.f_tickets_list);
        assertEquals(2, ticketList.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View rowView = ticketList.getAdapter().getView(i, null, ticketList);
            TextView name = rowView.findViewById(R.id.item_event_name);
            if (name != null) {
                assertEquals("Final match", name.getText().toString());
                assertEquals("North stand  seat 12", ((TextView) rowView.findViewById(R.id.item_event_seat)).getText().toString());
                rowView.findViewById(R.id.item_event_btn_qr).performClick();
            } else {
                assertEquals("Team scarf", ((TextView) rowView.findViewById(R.id.item_shop_name)).getText().toString());
            }
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(tickets.getChildFragmentManager().findFragmentByTag(ShowQrDialog.class.getSimpleName()));
    }

    @Test
    public void aSectorMustBeChosenBeforeContinuing() {
        SectorHost host = new SectorHost();
        ScreenHost.showing(host);
        String scheme = "{\"type\":\"generated\",\"basePrice\":100,\"size\":{\"x\":200,\"y\":100},\"sectors\":["
                + "{\"id\":1,\"name\":\"West\",\"selectable\":true,\"color\":\"#cccccc\",\"points\":[{\"x\":0,\"y\":0},{\"x\":100,\"y\":0},{\"x\":100,\"y\":100},{\"x\":0,\"y\":100}]}]}";
        SectorPickerDialog picker = SectorPickerDialog.newInstance(scheme, "Final match");
        picker.show(host.getChildFragmentManager(), "sectors");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        picker.requireView().findViewById(R.id.d_coach_btn_save).performClick();
        assertEquals("Please select a sector before continue",
                ((TextView) picker.requireView().findViewById(R.id.common_msg_error)).getText().toString());
        assertEquals(null, host.chosen);
    }

    /** A screen that opens the sector picker, as the upcoming-events screen does. */
    public static class SectorHost extends Fragment implements SectorPickerDialog.SectorSelectListener {
        String chosen;

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            return new android.widget.FrameLayout(inflater.getContext());
        }

        @Override
        public void onSectorSelected(String name, double price) {
            chosen = name;
        }
    }

    private static DialogFragment dialog(Fragment parent, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }
}
