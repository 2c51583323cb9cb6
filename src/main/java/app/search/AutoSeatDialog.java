/*
 * Dialog fragment where travellers pick only a coach class, while the seat inside that class is
 * chosen automatically. On creation a CoachGrouper splits the trip's coaches into groups by class
 * and fills each group with persons up to its capacity. PersonSeatAdapter then lets the user move
 * persons between groups, changing the same grouper state. Confirm gives every grouped person a
 * coach and seat from its group's seat choices and writes them into the host's booking state. It
 * then either passes the persons on for the next step or, on the last step, locks the tickets on
 * the server.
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
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.garratro.billet.commonlib.ThemeColors;

import prefs.Prefs;

import binding.DialogSelectClassBinding;

public class AutoSeatDialog extends AppCompatDialogFragment
{
	/**
	 * Persons are copied into an ArrayList for the bundle; unlike the manual dialog, no standing
	 * flag is passed.
	 */
	public static AutoSeatDialog newInstance(Trip coaches, List<TrainPerson> persons) {
		Bundle	args	=	new Bundle();
		args.putParcelable("argCoaches", coaches);
		args.putParcelableArrayList("argPersons", new ArrayList<>(persons));
		AutoSeatDialog dialog	=	new AutoSeatDialog();
		dialog.setArguments(args);
		return dialog;
	}

	////--- PROPERTIES --///////////////////////////////////

	private Trip coaches;
	private List<TrainPerson> persons;

	private MessageBar messageBar;
	private CommonButtonLightAccent cancelButton;
	private CommonButtonLight confirmButton;
	private ListView listView;

	/**
	 * Same host interface as the manual seat dialog.
	 */
	private SeatSelectDialog.SeatDialogListener listener;
	/**
	 * Built in onCreate and shared with the adapter; both read and change its groups.
	 */
	private CoachGrouper grouper;

	////--- CALLBACKS --//////////////////////////////////////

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
		// A reply that arrives after the dialog has left its host is dropped.
		if (getContext() == null) {
			return;
		}

		confirmButton.setEnabled(true);

		if (ticketsCreated != null) {
			for (LockedTicket ticket : ticketsCreated) {
				// Stamps each ticket with the send time captured before the request.
				ticket.initCreated(requestCreationTime);
			}
		}

		String		msg;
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
	) {
		for (TrainPerson person : persons) {
			// Every person must belong to a group; anyone the grouper could not fit is reported
			// here by name.
			if (grouper.groupOf(person) == null) {
				showError(getString(R.string.err_choose_coach, person.getNameFull()));
				return;
			}
		}

		// give every person of each group one of the group's seat choices

		for (CoachGroup group : grouper.groupsByType.values()) {
			// Groups without seat choice put everyone on their single stored pair, the first seat
			// of the group's first coach.
			if (group.noSeatChoice) {
				for (TrainPerson p : group.persons) {
					p.seat	=	group.seatChoices.iterator().next().second;
					p.coach	=	group.seatChoices.iterator().next().first;
				}
				continue;
			}

			// Person i of the group takes choice i in the sets' iteration order; hasFreeCapacity
			// keeps the person count at or below the choice count, so the indices stay in range.
			List<Pair<TCoach, TSeat>>	assignments	=	new ArrayList<>(group.seatChoices);
			List<TrainPerson>			temp		=	new ArrayList<>(group.persons);
			for (int i = 0; i < temp.size(); i++) {
				temp.get(i).coach	=	assignments.get(i).first;
				temp.get(i).seat	=	assignments.get(i).second;
			}
		}
		
		// The second argument is true for this automatic assignment.
		listener.getBookingState().assignPersons(persons, true);
		
		// Last step when index + 1 reaches the number of steps; e.g. index 2 of 3 steps sends the
		// lock request.
		if (listener.getBookingState().selectedStepIndex + 1 >= listener.getBookingState().steps.size()) {
			// latest step, lock all tickets
			long requestTimestamp = new Date().getTime();
			RetrofitClient.ApiCallback<List<LockedTicket>> callback =
				(List<LockedTicket> list, AuthException error) -> {
					onLocksReceived(requestTimestamp, list, error);
				};
			
			confirmButton.showLoading();
			// The auto-seat lock request is built from every step, not only the current one.
			RetrofitClient.getInstance().lockTickets(
				LockTicketsRequest.autoSeats(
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

	private final View.OnClickListener confirmClickListener = this::onConfirmClicked;

	////--- PRIVATE --///////////////////////////////////

	private static int compareByName(
		TrainPerson p1,
		TrainPerson p2
	) {
		return p1.getNameFull().compareTo(p2.getNameFull());
	}

	private void setupList() {
		if (getContext() == null) {
			return;
		}
		// Rows come from the grouper, not from this list; the sort only decides which person
		// confirm reports first.
		Collections.sort(persons, AutoSeatDialog::compareByName);
		ListAdapter adapter	=	new PersonSeatAdapter(getContext(), grouper);
		listView.setAdapter(adapter);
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

	////--- FRAGMENT --//////////////////////////////////

	@Override
	public void onAttach(
		Context context
	) {
		super.onAttach(context);
		// The activity is preferred over the parent fragment; if neither implements the listener,
		// attaching throws.
		if (context instanceof SeatSelectDialog.SeatDialogListener) {
			listener	=	(SeatSelectDialog.SeatDialogListener)	context;
		}
		else if (getParentFragment() instanceof SeatSelectDialog.SeatDialogListener) {
			listener	=	(SeatSelectDialog.SeatDialogListener) getParentFragment();
		}
		else {
			throw new RuntimeException(
				this.getClass().getSimpleName()
				+ " can be attached only to " + SeatSelectDialog.SeatDialogListener.class.getSimpleName() + " implementation."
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
		// Grouping runs once per creation, before any view exists, so the adapter can read
		// finished groups.
		grouper	=	new CoachGrouper(coaches, persons);

		ViewUtils.debugPrint("----- " + AutoSeatDialog.class.getSimpleName() + ".ONCREATE");
	}

	@NonNull
	@Override
	public View onCreateView(
		@NonNull LayoutInflater inflater,
		@Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState
	) {
		DialogSelectClassBinding binding	=	DialogSelectClassBinding.inflate(inflater);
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

		messageBar		=	binding.msgError;
		listView		=	binding.classList;
		cancelButton	=	binding.cancelButton;
		confirmButton	=	binding.continueButton;

		// Posted on the root view so the list and button listeners appear 400 ms after the view is
		// created.
		binding.getRoot().postDelayed(this::setupList, 400L);
		return binding.getRoot();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener	=	null;
	}

	////--- GROUPER --//////////////////////////////////

	static class CoachGrouper {
		/**
		 * Keyed by coach class; the map's iteration order decides which group the constructor
		 * fills first.
		 */
		final Map<String, CoachGroup>	groupsByType	=	new HashMap<>();

		CoachGrouper(
			Trip coaches,
			List<TrainPerson> persons
		) {
			// at first, find out coach groups to display
			for (TCoach coach : coaches.coaches) {
				CoachGroup	group	=	groupsByType.get(coach.coachClass);
				if (group == null) {
					group = new CoachGroup(coach);
					groupsByType.put(coach.coachClass, group);
				}
				// The coach that creates a group is added to it as well, so its seats are counted.
				group.addCoach(coach);
			}
			// put as many persons into each group as it is allowed by the group
			List<TrainPerson>	temp	=	new ArrayList<>(persons);
			// Persons fill groups greedily in map order; e.g. five persons with classes of two and
			// three seats fill both, but if a class without seat choice comes first, all five go
			// there because it never fills up.
			for (CoachGroup group : groupsByType.values()) {
				while (group.hasFreeCapacity() && temp.size() > 0) {
					group.addPerson(temp.get(0));
					temp.remove(0);
				}
			}
		}

		/**
		 * Groups without seat choice are always listed; others only while they have more seat
		 * choices than persons.
		 */
		List<String> availableTypeNames() {
			List<String>	tmp	=	new ArrayList<>();
			for (CoachGroup group : groupsByType.values()) {
				if (group.hasFreeCapacity()) {
					tmp.add(group.type);
				}
			}
			return tmp;
		}

		/**
		 * Collecting through a set drops duplicates, and the result follows hash order rather than
		 * name order.
		 */
		List<TrainPerson> assignedPersons() {
			Set<TrainPerson>	temp	=	new HashSet<>();
			for (CoachGroup group : groupsByType.values()) {
				temp.addAll(group.persons);
			}
			return new ArrayList<>(temp);
		}

		/**
		 * Linear search over groups; a person in no group yields null.
		 */
		CoachGroup	groupOf(
			TrainPerson person
		) {
			for (CoachGroup group : groupsByType.values()) {
				if (group.persons.contains(person)) {
					return group;
				}
			}
			return null;
		}
	}

	static class CoachGroup {
		final String type;
		final boolean noSeatChoice;
		final double price;
		final String currencyCode;

		final Set<TrainPerson> persons;
		/**
		 * Each free seat of the group's coaches paired with its coach; a group without seat choice
		 * holds only one pair.
		 */
		final Set<Pair<TCoach,TSeat>>	seatChoices;

		/**
		 * Type, price, currency and seat selectability come only from the coach that creates the
		 * group.
		 */
		CoachGroup(
			TCoach archetype
		) {
			type			=	archetype.coachClass;
			noSeatChoice	=	!archetype.isSeatSelectable();
			price			=	archetype.price;
			currencyCode = archetype.currency;
			persons			=	new HashSet<>();
			seatChoices		=	new HashSet<>();
		}

		void addCoach(TCoach coach) {
			// A group without seat choice stores one pair from its first coach, and later coaches
			// add nothing.
			if (noSeatChoice && seatChoices.size() == 0) {
				seatChoices.add(Pair.of(coach, (TSeat) coach.seats.get(0)));
			}
			else if (!noSeatChoice) {
				for	(TSeat seat : coach.getSeatList()) {
					seatChoices.add(Pair.of(coach, seat));
				}
			}
		}

		void addPerson(TrainPerson person) {
			persons.add(person);
		}

		/// returns whether another person can book a seat in coaches of this group
		boolean	hasFreeCapacity() {
			// Groups without seat choice never fill up; otherwise there must be one seat choice
			// per person, e.g. three choices and two persons leave room for one more.
			return noSeatChoice
				|| seatChoices.size() > persons.size();
		}

		void removePerson(TrainPerson person) {
			persons.remove(person);
		}
	}
}
