/*
 * Robolectric tests for the shop, the cart, the purchased tickets and the flow from upcoming
 * events to a sector to payment to a QR. setUp empties the purchase lists in Prefs, so each
 * tickets screen shows only the test's own order. Screens are shown either in a ScreenHost, which
 * also records shown messages in host.shown, or inside a signed-in ActivityMain. The dialog helper
 * idles the looper before looking up a child fragment by tag, because showing a dialog is a
 * fragment transaction that runs later. tap turns image coordinates into view coordinates before
 * sending a touch, and SectorHost is the minimal listener the picker needs.
 */
package com.garratro.billet.clientv2.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.tiles.ShowQrDialog;
import com.garratro.billet.commonlib.bitmapzoom.ImageViewTouch;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.MainScreens;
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

/** The demo shop (items from res/raw/demo_shop.json, cart in Prefs), the upcoming events and the event tickets screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void setUp() {
        // Both purchase lists are emptied, so a count of one on the tickets screen can only be
        // this test's order.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        Prefs.putString("purchasedItemIds", "");
        Prefs.putString("purchasedIds", "");
    }

    @Test
    public void anItemIsAddedToTheCartPaidAndShownWithTheTickets() throws Exception {
        ShopFragment shop = ShopFragment.newInstance();
        ScreenHost host = ScreenHost.showing(shop);
        RecyclerView list = shop.requireView().findViewById(R.id.f_shop_list);
        // Waits for the four items the shop loads.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // An extra idle lets the rows be laid out; findViewHolderForAdapterPosition returns null
        // for rows that have not been bound.
        ShadowLooper.idleMainLooper();

        // Tap the first item: its dialog adds it to the cart, and the cart button shows the count.
        ShopItemViewHolder row = (ShopItemViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Team scarf", ((TextView) row.itemView.findViewById(R.id.item_shop_text)).getText().toString());
        row.itemView.findViewById(R.id.item_shop_image).performClick();
        // The item dialog is found by its simple class name in the shop's child manager.
        DialogFragment item = dialog(shop, CartItemDialog.class.getSimpleName());
        item.requireView().findViewById(R.id.d_item_btn_action).performClick();
        // 400 ms of looper time lets the click's effects reach Prefs and the badge.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The cart in Prefs now holds the single id 1, and the badge shows a count of 1.
        assertEquals("1", Prefs.getString("cartItemIds"));
        TextView badge = shop.requireView().findViewById(R.id.f_tickets_fab_badge);
        assertEquals("1", badge.getText().toString());

        // The cart sheet lists it with its total; paying moves it to the purchases.
        shop.requireView().findViewById(R.id.f_tickets_fab).performClick();
        DialogFragment cart = dialog(shop, CartSheet.class.getSimpleName());
        RecyclerView checkout = cart.requireView().findViewById(R.id.d_cart_list);
        assertEquals(1, checkout.getAdapter().getItemCount());
        // The total text only has to contain 45, so formatting around the number is free.
        assertTrue(((TextView) cart.requireView().findViewById(R.id.d_cart_total)).getText().toString().contains("45"));
        cart.requireView().findViewById(R.id.d_cart_btn_pay).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The last message the host recorded mentions that the order was paid.
        assertTrue(host.shown.get(host.shown.size() - 1).contains("paid"));
        // Payment moves the id from the cart list to the purchased list and leaves the cart empty.
        assertEquals("1", Prefs.getString("purchasedItemIds"));
        assertEquals("", Prefs.getString("cartItemIds"));

        // The tickets screen lists the order.
        TicketsFragment tickets = TicketsFragment.newInstance();
        ScreenHost.showing(tickets);
        ListView ticketList = tickets.requireView().findViewById(R.id.f_tickets_list);
        assertEquals(1, ticketList.getAdapter().getCount());
        // The row is built straight from the adapter with no recycled view, so its text can be
        // read without any layout.
        View rowView = ticketList.getAdapter().getView(0, null, ticketList);
        assertEquals("Team scarf", ((TextView) rowView.findViewById(R.id.item_shop_name)).getText().toString());
    }

    @Test
    public void anUpcomingEventsSectorIsPaidAndItsTicketShownWithItsQr() throws Exception {
        // A full signed-in activity with a fresh server, because this flow uses the drawer, the
        // Back button and the bottom message bar.
        ActivityMain activity = MainScreens.signedIn(TestSupport.freshServer()).get();
        MainFragment main = MainScreens.mainFragment(activity);
        // The upcoming events have no drawer row: Back and the drawer's Event tickets both leave them.
        MainScreens.drawerItem(activity, R.string.drawer_event_tickets).performClick();
        MainScreens.idle();
        MainScreens.screen(main).requireView().findViewById(R.id.f_tags_fab).performClick();
        MainScreens.idle();
        activity.onBackPressed();
        MainScreens.idle();
        assertTrue(String.valueOf(MainScreens.screen(main)), MainScreens.screen(main) instanceof TicketsFragment);
        MainScreens.screen(main).requireView().findViewById(R.id.f_tags_fab).performClick();
        MainScreens.idle();
        MainScreens.drawerItem(activity, R.string.drawer_event_tickets).performClick();
        MainScreens.idle();
        assertTrue(String.valueOf(MainScreens.screen(main)), MainScreens.screen(main) instanceof TicketsFragment);
        MainScreens.screen(main).requireView().findViewById(R.id.f_tags_fab).performClick();
        MainScreens.idle();
        UpcomingEventsFragment upcoming = (UpcomingEventsFragment) MainScreens.screen(main);
        ListView events = upcoming.requireView().findViewById(R.id.f_events_list);
        // The first row is itself a TextView; its text joins the name, the date and time, and the
        // place.
        View first = events.getAdapter().getView(0, null, events);
        assertEquals("Final match\n20 May 2027, 20:00, City stadium", ((TextView) first).getText().toString());

        // The event opens its sector scheme; the user taps the west stand and goes on to pay.
        events.performItemClick(first, 0, 0);
        SectorPickerDialog picker = (SectorPickerDialog) dialog(upcoming, SectorPickerDialog.class.getSimpleName());
        // The looper runs first, so the scheme picture and its display matrix are ready before the
        // tap.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Image point (50, 120) lies in the west stand, which the sector field then shows.
        tap(picker.requireView().findViewById(R.id.d_coach_image), 50, 120);
        assertEquals("West stand", ((LabeledTextView) picker.requireView().findViewById(R.id.sector_data)).getText().toString());
        picker.requireView().findViewById(R.id.d_coach_btn_save).performClick();
        // Saving the sector opens the payment dialog in the upcoming screen's child manager; its
        // banner starts with the event and sector.
        CardPaymentDialog payment = (CardPaymentDialog) dialog(upcoming, CardPaymentDialog.class.getSimpleName());
        assertTrue(((TextView) payment.requireView().findViewById(R.id.d_card_payment_banner)).getText().toString()
                .startsWith("Final match, West stand: "));
        // The account radio is chosen before paying.
        payment.requireView().findViewById(R.id.d_card_payment_radio_account).performClick();
        payment.requireView().findViewById(R.id.d_card_payment_btn_pay).performClick();
        // 2.5 s of looper time lets the payment finish.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        // The payment message stays until tapped, on another screen too; the tap opens the event tickets, where
        // its QR button shows the QR.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        MainScreens.drawerItem(activity, R.string.action_drawer_news).performClick();
        MainScreens.idle();
        TextView message = activity.findViewById(R.id.bottom_message_bar);
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("Tap here to see your tickets"));
        // Tapping the message opens the tickets screen, and the purchase appears there as its only
        // row.
        message.performClick();
        MainScreens.idle();
        TicketsFragment tickets = (TicketsFragment) MainScreens.screen(main);
        ListView ticketList = tickets.requireView().findViewById(R.id.f_tickets_list);
        assertEquals(1, ticketList.getAdapter().getCount());
        View row = ticketList.getAdapter().getView(0, null, ticketList);
        assertEquals("Final match", ((TextView) row.findViewById(R.id.item_event_name)).getText().toString());
        assertEquals("City stadium  seat West stand", ((TextView) row.findViewById(R.id.item_event_seat)).getText().toString());
        row.findViewById(R.id.item_event_btn_qr).performClick();
        ShowQrDialog qr = (ShowQrDialog) dialog(tickets, ShowQrDialog.class.getSimpleName());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The QR is drawn asynchronously, so the test waits until the image has a drawable.
        TestSupport.waitFor(() -> ((ImageView) qr.requireView().findViewById(R.id.c_qr_image)).getDrawable() != null);
    }

    /** A tap at the given point of the scheme picture, as the finger lands on the screen. */
    private static void tap(ImageViewTouch image, float x, float y) {
        // mapPoints turns image coordinates into view coordinates through the current zoom and
        // pan. With a scale of 2 and no shift, (50, 120) becomes (100, 240).
        float[] point = {x, y};
        image.getDisplayMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same point 50 ms apart, so the view sees a tap rather than a
        // drag.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aSectorMustBeChosenBeforeContinuing() {
        // A bare host gives the picker a child fragment manager and a listener to report to.
        SectorHost host = new SectorHost();
        ScreenHost.showing(host);
        // One selectable sector, West, covers the square from (0,0) to (100,100) on a 200 by 100
        // scheme.
        String scheme = "{\"type\":\"generated\",\"basePrice\":100,\"size\":{\"x\":200,\"y\":100},\"sectors\":["
                + "{\"id\":1,\"name\":\"West\",\"selectable\":true,\"color\":\"#cccccc\",\"points\":[{\"x\":0,\"y\":0},{\"x\":100,\"y\":0},{\"x\":100,\"y\":100},{\"x\":0,\"y\":100}]}]}";
        SectorPickerDialog picker = SectorPickerDialog.newInstance(scheme, "Final match");
        picker.show(host.getChildFragmentManager(), "sectors");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Saving without tapping a sector shows the error and never calls the listener, so chosen
        // stays null.
        picker.requireView().findViewById(R.id.d_coach_btn_save).performClick();
        assertEquals("Please select a sector before continue",
                ((TextView) picker.requireView().findViewById(R.id.common_msg_error)).getText().toString());
        assertEquals(null, host.chosen);
    }

    /** A screen that opens the sector picker, as the upcoming-events screen does. */
    public static class SectorHost extends Fragment implements SectorPickerDialog.SectorSelectListener {
        /**
         * Stays null until the picker reports a sector through onSectorSelected.
         */
        String chosen;

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            // An empty FrameLayout is enough; the host shows nothing of its own.
            return new android.widget.FrameLayout(inflater.getContext());
        }

        @Override
        public void onSectorSelected(String name, double price) {
            chosen = name;
        }
    }

    private static DialogFragment dialog(Fragment parent, String tag) {
        // The idle first commits any pending show transaction; without it the tag lookup can find
        // nothing. The assertion message is the tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }
}
