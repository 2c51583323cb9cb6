/*
 * Drives a bus ticket purchase through the UI against the test server. BusSearchFragment is shown
 * in ScreenHost and its form is filled and submitted, and tapping the single result opens
 * PayMojaDialogFragment as a child fragment. The test reads and changes server state directly:
 * cardPaymentsPaid decides whether a card payment goes through, and the busLocks and trainPayments
 * lists show the lock's status and the payments made. A first attempt while payments are unpaid
 * must leave the lock LOCKED with no payment. A retry after the flag is set must mark the lock
 * PAID and close the dialog.
 */
package bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.google.gson.JsonArray;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.Fragment;

import app.payment.PayMojaDialogFragment;

/** Bus tickets (BusSearchFragment, PayMojaDialogFragment): search a trip, lock and pay with a MOJA card. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    @Before
    public void setUp() throws Exception {
        // Runs before the token is issued, because the token below comes from
        // TestSupport.server(), which must be the server this test uses.
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void aBusTripFoundIsLockedAndPaidWithAMojaCardOnlyWhenThePaymentIsPaid() throws Exception {
        BusSearchFragment screen = BusSearchFragment.newInstance();
        // showing attaches the fragment, so requireView on the next line has a view to return.
        ScreenHost.showing(screen);
        View root = screen.requireView();
        ((CommonText) root.findViewById(R.id.f_bus_search_from)).setText("Riyadh");
        ((CommonText) root.findViewById(R.id.f_bus_search_to)).setText("Dammam");
        ((CommonText) root.findViewById(R.id.f_bus_search_date)).setText("2030-01-01");
        root.findViewById(R.id.f_bus_search_btn).performClick();
        ListView list = root.findViewById(R.id.f_bus_search_list);
        // The search answers asynchronously, so waitFor polls until exactly one trip is listed.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        // performItemClick needs a row view, so one is built with getView for position 0 and
        // passed with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, new FrameLayout(screen.requireContext())), 0, 0);
        // The dialog is found by its simple class name used as tag. Its view can appear later than
        // the fragment, hence the second wait.
        TestSupport.waitFor(() -> screen.getChildFragmentManager()
                .findFragmentByTag(PayMojaDialogFragment.class.getSimpleName()) != null);
        Fragment pay = screen.getChildFragmentManager().findFragmentByTag(PayMojaDialogFragment.class.getSimpleName());
        TestSupport.waitFor(() -> pay.getView() != null);
        View d = pay.requireView();
        ((CommonMaskedNumber) d.findViewById(R.id.d_pay_moja_pan)).setNumber("1234567812345670");
        ((SwitchAccent) d.findViewById(R.id.d_pay_moja_switch_pay)).setChecked(true);
        d.findViewById(R.id.d_pay_moja_btn_pay).performClick();

        // The card acquirer's stand-in answers unpaid: the dialog says so and nothing is bought.
        TextView error = d.findViewById(R.id.common_msg_error);
        // An unpaid answer shows the err_network text in the dialog's error bar.
        TestSupport.waitFor(() -> pay.getString(R.string.err_network).equals(error.getText().toString()));
        // The dialog stays open for a retry.
        assertTrue(pay.isAdded());
        JsonArray locks = TestSupport.server().state.list("busLocks");
        // The latest lock is the last element of busLocks, and it is still LOCKED.
        assertEquals("LOCKED", locks.get(locks.size() - 1).getAsJsonObject().get("status").getAsString());
        assertEquals(0, TestSupport.server().state.list("trainPayments").size());

        // Once this server flag is set, the next card payment succeeds. The retry uses the same
        // dialog view.
        TestSupport.server().state.cardPaymentsPaid = true;
        d.findViewById(R.id.d_pay_moja_btn_pay).performClick();
        // Success is reported on the search screen, not in the dialog.
        TextView message = root.findViewById(R.id.f_bus_search_message);
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Payment accepted", message.getText().toString());
        // The dialog has been removed.
        assertTrue(!pay.isAdded());
        assertEquals("PAID", locks.get(locks.size() - 1).getAsJsonObject().get("status").getAsString());
        // One payment of 9000 is recorded, and it is kept in trainPayments even for a bus ticket.
        assertEquals(9000, TestSupport.server().state.list("trainPayments").get(0).getAsJsonObject().get("amount").getAsLong());
    }
}
