/*
 * Asks for the arrival window of the transit map: the least and the most minutes ahead for which a
 * stop shows the buses coming to it. The two values come back to the parent fragment (or the
 * activity) through RangeListener; a minimum above the maximum is swapped.
 */
package app.map;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.saptco.android.afct.R;

/**
 * Values arrive through the arguments and leave only through the OK button. Cancel or dismissing
 * the dialog reports nothing.
 */
public class RangeDialog extends DialogFragment {

    public interface RangeListener {
        void onRangeChosen(int minRange, int maxRange);
    }

    private static final int MAX_MINUTES = 120;

    public static RangeDialog newInstance(int minRange, int maxRange) {
        RangeDialog dialog = new RangeDialog();
        Bundle args = new Bundle();
        args.putInt("min", minRange);
        args.putInt("max", maxRange);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NumberPicker minPicker = new NumberPicker(requireContext());
        NumberPicker maxPicker = new NumberPicker(requireContext());
        // Both pickers share the same range, 0 to MAX_MINUTES minutes.
        for (NumberPicker picker : new NumberPicker[] {minPicker, maxPicker}) {
            picker.setMinValue(0);
            picker.setMaxValue(MAX_MINUTES);
        }
        // requireArguments throws when the dialog was not built with newInstance.
        minPicker.setValue(requireArguments().getInt("min"));
        maxPicker.setValue(requireArguments().getInt("max"));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 splits the row into two equal halves: minimum on the left,
        // maximum on the right.
        layout.addView(minPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(maxPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.f_maps_range_title)
                .setView(layout)
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    // Picks are ordered before reporting: a minimum picker at 40 and a maximum
                    // picker at 15 are reported as 15 and 40.
                    int min = Math.min(minPicker.getValue(), maxPicker.getValue());
                    int max = Math.max(minPicker.getValue(), maxPicker.getValue());
                    // The listener is looked up at the moment of the tap rather than kept, so a
                    // recreated parent still gets the result. The parent fragment wins over the
                    // activity. If neither listens, the choice is dropped.
                    RangeListener listener = getParentFragment() instanceof RangeListener
                            ? (RangeListener) getParentFragment()
                            : getActivity() instanceof RangeListener ? (RangeListener) getActivity() : null;
                    if (listener != null) {
                        listener.onRangeChosen(min, max);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
