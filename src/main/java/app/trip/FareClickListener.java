package app.trip;

import com.garratro.billet.commonlib.data.dto.Fare;

/** Told when a fare row is tapped. */
public interface FareClickListener {
    void onFareClick(Fare fare);
}
