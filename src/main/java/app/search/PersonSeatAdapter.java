/*
 * Lists every person the grouper has placed in a coach group and lets each one move to another
 * coach class through a spinner that shows the chosen class's price. Each row's holder keeps its
 * current person. Choosing a class moves that person between groups in the shared grouper. It then
 * rebuilds the class lists of all other rows, because a move can fill one group or free room in
 * another. Holders are collected in a set so that this refresh can reach every row created so far.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.search.AutoSeatDialog.CoachGroup;
import app.search.AutoSeatDialog.CoachGrouper;
import currency.CurrencyFormat;

public final class PersonSeatAdapter extends ArrayAdapter<TrainPerson> {
	private final CoachGrouper grouper;
	/**
	 * Every holder created by getView; recycled views reuse their holder, so the set grows only
	 * when a new row is inflated.
	 */
	private final Set<PersonSeatHolder> holders;

	public PersonSeatAdapter(
		Context context,
		CoachGrouper grouper
	) {
		// The item list is taken once from the grouper's assigned persons, so a person the grouper
		// could not place in any group never gets a row.
		super(context, R.layout.item_seat, R.id.item_seat_name, grouper.assignedPersons());
		this.grouper = grouper;
		holders	=	new HashSet<>();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PersonSeatHolder holder;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_select_class, parent, false);
			holder = new PersonSeatHolder(view);
			holders.add(holder);
		}
		else {
			// A recycled view carries the holder stored by an earlier call to getView.
			holder = (PersonSeatHolder) view.getTag();
		}
		holder.bind(getItem(position));
		view.setTag(holder);
		return view;
	}

	class PersonSeatHolder {
		private TrainPerson person;

		private final TextView priceView;
		private final TextView nameView;
		private final SpinnerString classSpinner;

		public PersonSeatHolder(
			View view
		) {
			priceView	=	view.findViewById(R.id.item_seat_price);
			nameView	=	view.findViewById(R.id.item_seat_name);
			classSpinner	=	view.findViewById(R.id.item_seat_class);
		}

		private void showPrice(
			@Nullable String coachType
		) {
			// A null class leaves the price view with its previous text.
			if (coachType == null) {
				return;
			}
			// Price and currency come from the group keyed by the class name, which is the coach
			// class of the coach that created the group.
			CoachGroup group	=	grouper.groupsByType.get(coachType);
			final CurrencyFormat currencyFormat = CurrencyFormat.forCurrency(group.currencyCode);
			final int decimals = currencyFormat.decimals();
			final String currencySymbol = currencyFormat.symbol();
			priceView.setText(DateFormatter.formatDecimalWithUnit(group.price, decimals, currencySymbol));
		}

		private void refreshClassList() {
			// The listener is detached while items are replaced, so any selection event raised by
			// setItems cannot reach onClassSelected and move the person again.
			classSpinner.setOnSelectListener(null);
			List<String>	coachTypes	=	grouper.availableTypeNames();
			CoachGroup		group		=	grouper.groupOf(person);
			// The person's own class is moved to the front, even when its group is full and absent
			// from the available list; e.g. available [A, B] with current class B becomes [B, A].
			coachTypes.remove(group.type);
			coachTypes.add(0, group.type);
			classSpinner.setItems(coachTypes);
			classSpinner.setOnSelectListener(this::onClassSelected);
		}

		///--- CALLBACKS --////////////////////////////

		void onClassSelected(String coachType) {
			// The person leaves the old group before joining the new one, so the old group's
			// capacity is freed first.
			grouper.groupOf(person).removePerson(person);
			grouper.groupsByType.get(coachType).addPerson(person);
			// Other rows are rebuilt because the move changes which groups still have free
			// capacity; this row keeps its spinner as it is.
			for (PersonSeatHolder holder : holders) {
				if (!holder.equals(this)) {
					holder.refreshClassList();
				}
			}
			showPrice(coachType);
		}

		///--- PUBLIC API --////////////////////////////

		void bind(
			TrainPerson person
		) {
			this.person	=	person;
			nameView.setText(person.getNameFull());
			refreshClassList();
			showPrice(classSpinner.getItem());
		}
	}
}
