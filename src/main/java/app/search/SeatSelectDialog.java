/*
 * Dialog fragment where travellers pick a coach and seat by hand for one booking step. On creation
 * it unparcels the trip and persons and pre-places each person in a free seat of a normal coach.
 * When those seats run out, it falls back to the first non-normal coach or to an empty seat. The
 * list is built through a seat adapter after a short delay, and a seat-map dialog can push choices
 * back through onPersonsChosen. Confirm validates every person and writes the assignments into the
 * host's booking state. It then either hands the persons to the host for the next step or, on the
 * last step, asks the server to lock the tickets.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dtotrain.LockTicketsRequest;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.TCoach;
import com.garratro.billet.commonlib.data.dtotrain.TSeat;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.dashboard.SeatMapDialog;

import app.ui.adapter.SeatAdapter;

import com.garratro.billet.commonlib.ThemeColors;

import prefs.Prefs;

import binding.DialogSeatsBinding;

public class SeatSelectDialog extends AppCompatDialogFragment
	implements SeatMapDialog.SeatSelectionListener
{
	/**
	 * Arguments go into a bundle so the framework can rebuild the dialog with the same data;
	 * persons are copied into an ArrayList because putParcelableArrayList takes one.
	 */
	public static SeatSelectDialog newInstance(Trip coaches, List<TrainPerson> persons, boolean allowStandingTickets) {
		Bundle	args	=	new Bundle();
		args.putParcelable("argCoaches", coaches);
		args.putParcelableArrayList("argPersons", new ArrayList<>(persons));
		args.putBoolean("argAllowStanding", allowStandingTickets);
		SeatSelectDialog dialog	=	new  SeatSelectDialog();
		dialog.setArguments(args);
		return dialog;
	}

	////--- PROPERTIES --///////////////////////////////////

	private boolean allowStanding;
	private Trip coaches;
	private List<TrainPerson> persons;
	/**
	 * Becomes true when the trip has any non-normal coach or when not every person fit into a free
	 * normal seat; while true the seat-map button stays hidden.
	 */
	private boolean partialCoaches			=	false;

	private MessageBar messageBar;
	private CommonButtonLightAccent cancelButton;
	private CommonButtonLight confirmButton;
	private CommonButtonLight infoButton;
	private ListView listView;

	/**
	 * Host activity or parent fragment, set in onAttach and cleared in onDetach.
	 */
	private SeatDialogListener listener;

	///--- CALLBACKS --////////////////////////////////////

	private void onCancelClicked(
		View view
	) {
		dismiss();
	}

	private final View.OnClickListener cancelClickListener = this::onCancelClicked;

	private void onLocksReceived(
		long requestCreationTime,
		List<LockedTicket>	ticketsCreated,
		AuthException error
	) {
		// The reply can arrive after the dialog has left its host; then nothing is touched.
		if (getContext() == null) {
			return;
		}

		// Re-enables confirm after the loading state started in onConfirmClicked.
		confirmButton.setEnabled(true);

		if (ticketsCreated != null) {
			for (LockedTicket ticket : ticketsCreated) {
				// Each ticket receives the time the lock request was sent, not the time the reply
				// arrived.
				ticket.initCreated(requestCreationTime);
			}
		}

		String		msg;
		// One exact server message maps to its own text; any other error supplies its own user
		// message.
		if (error != null && "TransIT API unavailable!".equals(error.message)) {
			msg = getString(R.string.err_trans_it_api_error);
		}
		else if (error != null) {
			msg	=	error.toUserMessage(getContext());
		}
		else if (ticketsCreated != null && ticketsCreated.size() != 0 && ticketsCreated.get(0).getExpireDate() != null) {
			dismiss();
			listener.onTicketsLocked(ticketsCreated);
			return;
		}
		else {
			msg	=	getString(R.string.err_server_neutral);
		}
		showError(msg);
	}

	private void onConfirmClicked(
		View view
	)
	{
		String	msg;
		// Validation stops at the first failing person: every person needs a coach, and a person
		// in a normal coach needs a seat that is not of type EMPTY.
		for (TrainPerson person : persons) {
			if (person.coach == null) {
				msg = getString(R.string.err_choose_coach, person.getNameFull());
				showError(msg);
				return;
			}
			else if (
				person.coach.type == TCoach.CoachType.NORMAL
				&& person.seat == null
			) {
				msg	=	getString(R.string.err_choose_seat, person.getNameFull());
				showError(msg);
				return;
			}
			else if (
				person.coach.type == TCoach.CoachType.NORMAL
				&& person.seat.type == TSeat.Type.EMPTY
			) {
				msg	=	getString(R.string.err_choose_seat, person.getNameFull());
				showError(msg);
				return;
			}
		}

		for (TrainPerson person : persons) {
			// A standing choice is replaced by the coach's first seat with its standing flag set,
			// so the booking state receives a real seat of that coach.
			if (person.seat.type == TSeat.Type.STANDING) {
				person.seat	=	person.coach.seats.get(0);
				person.seat.standing = true;
			}
		}

		// The second argument is false for this manual assignment; the automatic dialog passes
		// true.
		listener.getBookingState().assignPersons(persons, false);

		// The current step is the last one when selectedStepIndex + 1 reaches the step count; e.g.
		// index 1 of 2 steps locks tickets, while index 0 of 2 moves on.
		if (
			listener.getBookingState().selectedStepIndex + 1 >= listener.getBookingState().getStepsCopy().size()
		) {
			// latest step, lock all tickets
			long requestTimestamp	=	new Date().getTime();
			RetrofitClient.ApiCallback<List<LockedTicket>> callback	=
				(List<LockedTicket> list, AuthException error) -> {
					onLocksReceived(requestTimestamp, list, error);
				};
			confirmButton.showLoading();
			// The lock request is built from every step's assignments, not only this one.
			RetrofitClient.getInstance().lockTickets(
				LockTicketsRequest.manualSeats(
					listener.getBookingState().getStepsCopy()
				),
				callback
			);
		}
		else {
			// jump to the next step
			dismiss();
			listener.onPersonsAssigned(persons);
		}
	}

	private final View.OnClickListener confirmClickListener	=	this::onConfirmClicked;

	////--- PRIVATE --//////////////////////////////////////

	private static int compareByName(
		TrainPerson p1,
		TrainPerson p2
	) {
		return p1.getNameFull().compareTo(p2.getNameFull());
	}

	private void showPersonsDialog(
		View view
	) {
		// The seat map is shown as a child dialog and gets its own copy of the person list.
		SeatMapDialog	dialog	=	SeatMapDialog.newInstance(new ArrayList<>(persons), coaches);
		dialog.show(getChildFragmentManager(), SeatMapDialog.class.getSimpleName());
	}

	private void setupList() {
		if (getContext() == null) {
			return;
		}
		// Sorting by full name fixes the row order and also the order in which confirm reports
		// errors, since both use the same list.
		Collections.sort(persons, SeatSelectDialog::compareByName);
		ListAdapter adapter	=	new SeatAdapter(getContext(), persons, coaches, allowStanding);
		listView.setAdapter(adapter);

		// The seat-map button is offered only when every coach is normal and every person got a
		// free normal seat.
		if (!partialCoaches) {
			infoButton.setOnClickListener(this::showPersonsDialog);
			infoButton.setVisibility(View.VISIBLE);
		}

		cancelButton.setOnClickListener(cancelClickListener);
		confirmButton.setOnClickListener(confirmClickListener);
	}

	private void showError(
		String error
	) {
		if (messageBar != null) {
			this.messageBar.setText(error);
		}
	}

	////--- Seat Selection Listener --///////////////////

	@Override
	public void onPersonsChosen(
		List<TrainPerson> persons
	) {
		// Ignored when the dialog has no context or its view was never built.
		if (getContext() == null || listView == null) {
			return;
		}

		// Seat and coach are copied onto this dialog's own person objects by matching id, so
		// confirm sees the choices made on the map.
		for (TrainPerson selected : this.persons) {
			for (TrainPerson temp : persons) {
				if (temp.id.equals(selected.id)) {
					selected.seat	=	temp.seat;
					selected.coach	=	temp.coach;
				}
			}
		}

		ListAdapter adapter	=	new SeatAdapter(getContext(), this.persons, coaches, allowStanding);
		listView.setAdapter(adapter);
	}

	////--- FRAGMENT --//////////////////////////////////

	@Override
	public void onAttach(
		Context context
	) {
		super.onAttach(context);
		// The activity is checked before the parent fragment; a host that implements neither fails
		// at once.
		if (context instanceof SeatDialogListener) {
			listener	=	(SeatDialogListener)	context;
		}
		else if (getParentFragment() instanceof SeatDialogListener) {
			listener	=	(SeatDialogListener) getParentFragment();
		}
		else {
			throw new RuntimeException(
				this.getClass().getSimpleName()
				+ " can be attached only to " + SeatDialogListener.class.getSimpleName() + " implementation."
			);
		}
	}

	@Override
	public void onCreate(
		Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MainDialog);


		coaches	=	getArguments().getParcelable("argCoaches");
		persons	=	getArguments().getParcelableArrayList("argPersons");
		allowStanding	=	getArguments().getBoolean("argAllowStanding");
		// True already when the trip has any coach that is not normal.
		partialCoaches	=	coaches.coaches.size() != coaches.getNormalCoaches().size();

		// put persons into the free seats of normal coaches
		List<TrainPerson> putatively	=	new ArrayList<>(persons);
		TCoach optionalCoach	=	null;
		// The first non-normal coach seen is kept as the fallback, while normal coaches hand out
		// free seats in order until everyone is placed; e.g. three persons with normal coaches of
		// two and five free seats put two in the first coach and one in the second.
		for (TCoach	coach : coaches.coaches) {
			if (coach.type != TCoach.CoachType.NORMAL) {
				if (optionalCoach == null) {
					optionalCoach	=	coach;
				}
				continue;
			}
			for (TSeat seat : coach.getSeatList()) {
				putatively.get(0).coach	=	coach;
				putatively.get(0).seat	=	seat;
				putatively.remove(0);
				if (putatively.size() == 0) {
					break;
				}
			}
			if (putatively.size() == 0) {
				break;
			}
		}

		// if putatively.size != 0 -> there are persons, who lack an assigned place

		if (putatively.size() > 0) {
			partialCoaches	=	true;
			if (optionalCoach == null)	{
				// there are no optional coaches, give everyone the first coach and an empty seat
				for (TrainPerson person : putatively) {
					person.coach	=	coaches.coaches.get(0);
					person.seat		=	TSeat.of("");
				}
			}
			else {
				// assign a special type place to every remaining person
				for (TrainPerson person : putatively) {
					// All leftover persons share the fallback coach's first seat, which is the
					// same seat confirm uses for standing places.
					person.coach	=	optionalCoach;
					person.seat		=	optionalCoach.seats.get(0);
				}
			}
		}

		ViewUtils.debugPrint("----- DialogSeats.ONCREATE");
	}

	@NonNull
	@Override
	public View onCreateView(
		@NonNull LayoutInflater inflater,
		@Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState
	) {
		DialogSeatsBinding binding			=	DialogSeatsBinding.inflate(inflater);
		// In night mode the header uses the dialog background attribute, falling back to the
		// primary dark color; otherwise it uses the primary dark color directly.
		binding.stations.setBackgroundColor(
			Prefs.isNightMode(inflater.getContext())
			?   ThemeColors.resolveAttrColor(inflater.getContext(), R.attr.colorBackgroundDialog, SettingsManager.getInstance().getPrimaryDarkColor())
			:	SettingsManager.getInstance().getPrimaryDarkColor()
		);

		LabeledTextView departure	=	binding.departure;
		departure.setText(coaches.fromStation.getName());
		departure.setLabel(coaches.getDepartureTimeText());

		LabeledTextView destination	=	binding.destination;
		destination.setText(coaches.toStation.getName());
		destination.setLabel(coaches.getArrivalTimeText());

		// Views are kept in fields because the callbacks use them after onCreateView returns.
		messageBar		=	binding.msgError;
		listView		=	binding.stopList;
		cancelButton	=	binding.cancelButton;
		confirmButton	=	binding.continueButton;
		infoButton		=	binding.chooseButton;

		// The list and both button listeners are set up 400 ms later on the main thread; until
		// then confirm and cancel have no click handlers from this class.
		ViewUtils.postDelayedOnMain(this::setupList, 400);
		return binding.getRoot();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the host the dialog has just left.
		listener	=	null;
	}

	@NonNull
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	////--- INTERFACES --/////////////////////////////////

	public interface SeatDialogListener {
		/**
		 * Called when a step that is not the last is confirmed.
		 */
		void onPersonsAssigned(List<TrainPerson> persons);

		/**
		 * Called with the locked tickets when the last step's lock request succeeds.
		 */
		void onTicketsLocked(List<LockedTicket> tickets);

		/**
		 * Shared booking state; confirm writes assignments into it and reads the step index and
		 * steps from it.
		 */
		TripResult getBookingState();
	}
}
