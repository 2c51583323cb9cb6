/*
 * Styleable attribute arrays of the app's custom views read in code: PathStopEdit (stopType).
 */
package app.dashboard;

import com.saptco.android.afct.R;

public final class StyleableIds {

    public static final int[] PathStopEdit = R.styleable.PathStopEdit;

    private StyleableIds() {
    }
}
