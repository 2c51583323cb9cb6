/*
 * Lists TrainPerson entries with a check mark, and a tap on a row toggles that person's selection.
 * The selection is stored in each TrainPerson's selected flag, not in the views, so it survives
 * redraws and getSelectedPassengers reads it straight from the items. Every getView call inflates
 * a new row and never reuses the one offered.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public final class PassengerAdapter extends ArrayAdapter<TrainPerson> {

    public PassengerAdapter(Context context, List<TrainPerson> data) {
        super(context, R.layout.item_profile, data);
    }

    private void onPassengerClicked(View view, int layoutPosition, View itemView) {
        togglePassenger(view, layoutPosition);
    }

    /**
     * Flips the flag first, then fades the check mark to match it; a null item is ignored.
     */
    private void togglePassenger(View itemView, int position) {
        TrainPerson p = getItem(position);
        if (p == null) {
            return;
        }
        p.selected = !p.selected;
        ViewUtils.fadeToVisibility(itemView.findViewById(R.id.item_passenger_check), p.selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns a new list, in adapter order, of the items whose flag is set; it is empty if none
     * are.
     */
    public List<TrainPerson> getSelectedPassengers() {
        List<TrainPerson> list = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == null) {
                continue;
            }
            if (getItem(i).selected) {
                list.add(getItem(i));
            }
        }
        return list;
    }

    /**
     * convertView is never reused, which is why the view-holder lint warning is suppressed.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_passenger, parent, false);

        TrainPerson p = getItem(position);
        ((TextView) itemView.findViewById(R.id.item_passenger_name)).setText(p.getNameFull());
        itemView.findViewById(R.id.item_passenger_check).setVisibility(p.selected ? View.VISIBLE: View.INVISIBLE);
        // The position captured here always fits this row, since rows are rebuilt on every call.
        itemView.setOnClickListener(v -> onPassengerClicked(itemView, position, v));

        return itemView;
    }
}
