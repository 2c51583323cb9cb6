/*
 * Lists train passengers, each row holding a coach spinner and a seat spinner whose choices are
 * written straight into that passenger's TrainPerson. Picking a coach rebuilds the seat list,
 * picking a seat updates the price and message, and bind replays the stored coach and seat onto a
 * recycled row. The row holder also acts as the seat spinner's owner checker, scanning every
 * passenger to label seats that are already taken.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.SpinnerTCoach;
import com.garratro.billet.clientv2.control.SpinnerTSeat;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dtotrain.TCoach;
import com.garratro.billet.commonlib.data.dtotrain.TSeat;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.Collections;
import java.util.List;

import currency.CurrencyFormat;

public final class SeatAdapter extends ArrayAdapter<TrainPerson> {

  private final Trip seatMap;
  /**
   * Holds the same list reference the adapter was given, so occupancy checks see every passenger,
   * including those off screen.
   */
  private final List<TrainPerson> persons;
  private final boolean allowStanding;

  public SeatAdapter(
      Context ctx,
      List<TrainPerson> coll,
      Trip seatMap, boolean allowStanding
  ) {
    super(ctx, R.layout.item_seat, R.id.item_seat_name, coll);
    this.seatMap = seatMap;
    this.persons = coll;
    this.allowStanding = allowStanding;
  }

  private Trip getSeatMap() {
    return seatMap;
  }

  @Override
  public View getView(
      int position,
      View cnv,
      ViewGroup ptr
  ) {
    SeatViewHolder holder;

    if (cnv == null) {
      cnv = LayoutInflater.from(getContext()).inflate(R.layout.item_seat,
          ptr, false);
      holder = new SeatViewHolder(cnv);
    } else
      holder = (SeatViewHolder) cnv.getTag();

    holder.bind(getItem(position));
    cnv.setTag(holder);

    return cnv;
  }

  class SeatViewHolder implements SpinnerTSeat.SeatOwnerChecker {

    private final TextView priceView;
    private final TextView nameView;
    private final TextView messageView;
    private final SpinnerTCoach coachSpinner;
    private final SpinnerTSeat seatSpinner;
    private final LabeledSpinner.SelectListener<TSeat>
        seatSelectListener = this::applySeat;
    private final LabeledSpinner.SelectListener<TCoach>
        coachSelectListener = this::applyCoach;
    private TrainPerson person;

    public SeatViewHolder(View root) {
      priceView = root.findViewById(R.id.item_seat_price);
      nameView = root.findViewById(R.id.item_seat_name);
      messageView = root.findViewById(R.id.item_seat_message);
      coachSpinner = root.findViewById(R.id.item_seat_coach);
      seatSpinner = root.findViewById(R.id.item_seat_seat);
      // Coach choices come from the trip and are set once per inflated row, not on every bind.
      coachSpinner.setItems(seatMap.coaches);
      coachSpinner.setOnSelectListener(coachSelectListener);
      seatSpinner.setOnSelectListener(seatSelectListener);
    }

    private void applySeat(TSeat val) {
      person.seat = val;
      refreshSeatInfo();
    }

    private void applyCoach(TCoach val) {
      // A null coach pick is ignored, keeping the current coach and seat list.
      if (val != null) {
        person.coach = val;
        updateSeatChoices();
      }
    }

    private void showSeatInfo(TCoach coach, TSeat seat) {
      String msg = null;

      // With no coach or no seat, the price is cleared and the message is set to null.
      if (coach == null || seat == null) {
        priceView.setText(null);
      } else {
        CurrencyFormat cf =
            CurrencyFormat.forZone(getSeatMap().getZoneId());
        priceView.setText(DateFormatter.formatDecimalWithUnit(seat.price, cf.getUnit(),
            cf.getPrecision()));
        // Messages are checked in this order: external-reserve coach, then unseated coach, then
        // standing seat. A normal seat in a normal coach gets an empty message.
        if (coach.type == TCoach.CoachType.EXT_RESERVE)
          msg = getContext().getString(R.string.seat_external_reserve);
        else if (coach.type == TCoach.CoachType.UNSEATED)
          msg = getContext().getString(R.string.seat_unseated);
        else if (seat.type == TSeat.Type.STANDING) {
          msg = getContext().getString(R.string.seat_standing_warning);
        } else {
          msg = "";
        }

      }

      messageView.setText(msg);
    }

    private void updateSeatChoices() {

      TCoach coach = this.person.coach;
      // A normal coach lists its seats, plus a standing seat when allowed, with a blank seat put
      // first at index 0 and selected. Every coach change therefore resets the passenger to no
      // specific seat. Other coach types offer only their first seat, which must exist, and hide
      // the spinner; INVISIBLE keeps its space in the row.
      if (coach.type == TCoach.CoachType.NORMAL) {
        List<TSeat> lst = coach.getSeats();
        if (allowStanding) {
          lst.add(person.coach.createStandingSeat(
              getContext().getString(R.string.seat_standing_number)));
        }
        TSeat noSpecificSeat = TSeat.create("");
        lst.add(0, noSpecificSeat);
        seatSpinner.setItems(lst);
        seatSpinner.select(noSpecificSeat);
        person.seat = noSpecificSeat;
        refreshSeatInfo();

        ViewUtils.fadeToVisibility(seatSpinner, View.VISIBLE);
      } else {
        TSeat seat = coach.seats.get(0);
        seatSpinner.setItems(Collections.singletonList(seat));
        seatSpinner.select(seat);
        this.person.seat = seat;
        refreshSeatInfo();
        ViewUtils.fadeToVisibility(seatSpinner, View.INVISIBLE);
      }

    }

    private void refreshSeatInfo() {
      TSeat seat = this.person.seat;
      // An EMPTY seat clears both the price and the message instead of showing coach details.
      if (this.person.seat.type == TSeat.Type.EMPTY)
        showSeatInfo(null, null);
      else {
        showSeatInfo(person.coach, seat);
      }
    }

    public void bind(TrainPerson curPerson) {
      this.person = curPerson;
      nameView.setText(curPerson.getNameFull());
      // The stored seat is saved first because updateSeatChoices overwrites person.seat with the
      // blank choice. For a normal coach, a non-EMPTY saved seat is put back; for other coach
      // types, the coach's first seat replaces it.
      TSeat seat = curPerson.seat;
      coachSpinner.select(curPerson.coach);
      updateSeatChoices();
      if (curPerson.coach.type == TCoach.CoachType.NORMAL) {
        if (seat.type != TSeat.Type.EMPTY) {
          curPerson.seat = seat;
          seatSpinner.select(seat);
          showSeatInfo(curPerson.coach, curPerson.seat);
        }
      }
      seatSpinner.setOwnerChecker(this, curPerson.id);
    }

    @Override
    public Pair<String, Boolean> checkSeatOwner(
        TSeat seatToCheck,
        String skipPersonId
    ) {
      Pair<String, Boolean> nullable =
          Pair.of("", Boolean.TRUE);
      // Seats that are not NORMAL are never reported as occupied. Otherwise, the first passenger
      // holding an equal seat gives their full name, with TRUE only if that passenger's id is
      // skipPersonId. A seat nobody holds returns an empty name with TRUE.
      if (seatToCheck.type != TSeat.Type.NORMAL)
        return nullable;

      for (TrainPerson p : persons) {
        if (seatToCheck.equals(p.seat)) {
          return Pair.of(p.getNameFull(),
              p.id.equals(skipPersonId));
        }
      }

      return nullable;
    }
  }
}
