/*
 * Told which stop the user tapped in a stop list (StopAdapter).
 */
package app.trip;

import com.garratro.billet.commonlib.data.dto.Stop;

public interface StopSelectListener {

    void onStopSelected(Stop stop);
}
