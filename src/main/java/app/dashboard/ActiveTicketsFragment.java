/*
 * Lists the stored train tickets whose arrival is under two hours past, or unknown, and fills a
 * code view with a freshly generated tag when one is selected. The TicketScreenView host is
 * resolved on attach, from the activity first and then the parent fragment, and cleared on detach.
 * The list, code presenter and banner are bound in onCreateView, and the list is filled 200 ms
 * later by a posted task. Selecting a ticket shows a loading message, then a worker thread waits,
 * builds the tag and hands it to the presenter on the main thread.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.trip.HostCallback;
import app.trip.MediaController;
import app.trip.TicketScreenView;
import app.ui.adapter.TicketListAdapter;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.NfcTokenView;
import com.garratro.billet.clientv2.control.QrCodeView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.Query;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActiveTicketsFragment extends Fragment implements TicketListAdapter.TicketActionListener, HostCallback {

	private ListView        ticketsList;
	private MediaController qrPresenter;
	private FrameLayout     bannerContainer;
	private TicketScreenView host;

	/**
	 * Builds a new query on each call, so the two-hour cutoff is taken from the current clock
	 * every time.
	 */
	public static List<TrainTicket> getTickets() {
		return ticketQuery().find();
	}

	private static Query<TrainTicket> ticketQuery() {
		// The cutoff is now minus 7,200,000 ms. With an arrival at 10:00 and now at 11:30, the
		// cutoff is 9:30 and the ticket stays; at 12:30 the cutoff is 10:30 and the ticket is
		// dropped.
		Date date = new Date(new Date().getTime() - 120 * 60 * 1000L); // 120 minutes
		return App.getBoxStore().boxFor(TrainTicket.class)
				.query()
				.filter(ticket -> !arrivedBefore(ticket, date))
				.build();
	}

	/**
	 * A ticket whose arrival time is missing or does not parse stays listed.
	 */
	private static boolean arrivedBefore(TrainTicket ticket, Date date) {
		try {
			// The arrival time is parsed as an ISO date-time string and compared strictly, so
			// arriving exactly at the cutoff keeps the ticket.
			return ticket.timeFinish != null && DateFormatter.parseIsoDateTime(ticket.timeFinish).before(date);
		} catch (ParseException e) {
			return false;
		}
	}

	private void showQrCode(String tag) {
		qrPresenter.setSource(tag);
	} // showQrCode

	/**
	 * Runs on the worker thread started by onTicketSelect, so the sleep below blocks that thread
	 * and not the UI.
	 */
	private void loadQrCode() {
		// The host is read once, so the later call uses the same reference even if onDetach clears
		// the field meanwhile.
		final TicketScreenView callback = host;
		if (getContext() == null || callback == null || qrPresenter == null || bannerContainer == null) {
			return;
		}
		// Waits a random 750 to 1750 ms, because Math.random() is below 1 and the rounding adds at
		// most 1000.
		ViewUtils.sleepQuietly(750 + Math.round(1000 * Math.random()));
		// The tag is the current date text joined to a random UUID and Base64-encoded on one line,
		// so it differs on every call.
		String tag = Base64.encodeToString((new Date().toString() + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
		ViewUtils.fadeToVisibility(bannerContainer, View.VISIBLE);
		// The presenter is a view and is updated on the main thread.
		ViewUtils.runOnMainThread(() -> showQrCode(tag));
		callback.showLoading(null);
	} // loadQrCode

	public static ActiveTicketsFragment newInstance() {
		ActiveTicketsFragment fragment = new ActiveTicketsFragment();
		Bundle                args     = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private void populateTickets() {
		if (getContext() == null) {
			return;
		}
		if (ticketsList != null) {
			// The adapter gets this fragment as its action listener, so the list's select, share,
			// edit and refund actions come back to the methods below.
			ticketsList.setAdapter(new TicketListAdapter(getContext(), this, getTickets()));
		}
		host.showLoading(null);
	} // populateTickets

	@Override
	public void onTicketSelect(TrainTicket ticket) {
		if (getContext() == null) {
			return;
		}
		host.showLoading(getString(R.string.banner_load_qr));
		// The loading message is shown on the UI thread before the worker starts, and the worker
		// does the waiting.
		new Thread(() -> loadQrCode()).start();
	}

	@Override
	public void onTicketShare(View source, TrainTicket ticket) {
		return;
	}

	@Override
	public void onTicketEdit(View source, TrainTicket ticket) {
		return;
	}

	@Override
	public void onTicketRefund(View source, TrainTicket ticket) {
		return;
	}

	@Override
	public void setLoading(boolean isLoading) {
		if (getView() == null) {
			return;
		}
		LinearLayout container = getView().findViewById(R.id.ac_main_tags_list_banner);
		if (container == null) {
			return;
		}
		if (isLoading) {
			container.setVisibility(View.INVISIBLE);
		} else {
			ViewUtils.fadeToVisibility(container, View.INVISIBLE);
		}

	}

	@Override
	public ActivityMain getActivity2() {
		// Casts to ActivityMain, so the fragment must be hosted by that activity when this is
		// called.
		return (ActivityMain) getActivity();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The activity is checked before the parent fragment. If neither implements
		// TicketScreenView, attaching fails with a RuntimeException.
		if (context instanceof TicketScreenView) {
			host = (TicketScreenView) context;
		} else {
			if (getParentFragment() instanceof TicketScreenView) {
				host = (TicketScreenView) getParentFragment();
			} else {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
						+ TicketScreenView.class.getSimpleName() + " implementation.");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_active_tickets, container, false);

		new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.drawer_menu_active_tickets), () -> host.onHomeRequested());
		ticketsList = view.findViewById(R.id.f_tickets_list);
		qrPresenter = new QrCodeView(view, this);

		new NfcTokenView(view, this);
		bannerContainer = view.findViewById(R.id.f_tickets_banner);
		// Filling is posted 200 ms after the view is built, and populateTickets returns early if
		// the fragment has lost its context by then.
		view.postDelayed(() -> ActiveTicketsFragment.this.populateTickets(), 200);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the host here means later callbacks must not expect it, which is why loadQrCode
		// checks it for null.
		host = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@NonNull
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
