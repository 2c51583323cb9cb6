/*
 * Lists path options whose rows use one of two layouts, and keeps at most one option selected.
 * Each row holder reports taps to onPathToggled, which updates selectedPosition, deselects the old
 * item and passes the new and previous positions to the SelectionListener. getView reuses a
 * recycled row only when its holder type matches the item type.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.saptco.android.afct.R;

import app.path.PathItem;
import app.path.TransitPathItem;
import app.path.TripPathItem;
import app.trip.PathViewHolder;
import app.trip.TransitPathViewHolder;
import app.trip.TripItemHolder;

import java.util.List;

public final class PathTransitAdapter extends ArrayAdapter<PathItem> implements PathViewHolder.PathListener {

    private final SelectionListener listener;
    private final String mode;
    /**
     * Position of the selected item, or -1 when none is selected; only onPathToggled changes it.
     */
    private int selectedPosition = -1;

    public interface SelectionListener {
        void onItemSelected(int position, int prevPosition);
    }

    public PathTransitAdapter(@NonNull final Context context, @NonNull final List<PathItem> paths,
                              @NonNull final SelectionListener listener, String mode) {
        super(context, R.layout.item_path_transit, paths);
        this.listener = listener;
        this.mode = mode;
        // Stamps each item with its list position and clears any earlier selection, so the items
        // in the caller's list are changed in place.
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).index = i;
            paths.get(i).selected = false;
        }
    }

    @Override
    public void onPathToggled(int position) {
        // Three cases: with nothing selected, tapping 2 reports (2, -1); tapping 2 again reports
        // (-1, -1) and clears the selection; tapping 5 while 2 is selected deselects item 2 and
        // reports (5, 2).
        int prevPosition = -1;
        if (selectedPosition == -1) {
            listener.onItemSelected(position, prevPosition);
        } else {
            if (position == selectedPosition) {
                listener.onItemSelected(-1, -1);
                selectedPosition = -1;
                return;
            } else {
                getItem(selectedPosition).selected = false;
                getItem(selectedPosition).deselect(getContext());
                listener.onItemSelected(position, selectedPosition);
            }
        }
        selectedPosition = position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PathItem item = getItem(position);
        PathViewHolder holder;
        // A recycled row is reused only for a TripItemHolder with a TripPathItem, or a
        // TransitPathViewHolder with a TransitPathItem; any other pairing, or no row at all,
        // inflates the item's own layout and builds a new holder.
        if (convertView == null || (!(convertView.getTag() instanceof TripItemHolder) || !(item instanceof TripPathItem)) && (!(convertView.getTag() instanceof TransitPathViewHolder) || !(item instanceof TransitPathItem))) {
            convertView = LayoutInflater.from(getContext()).inflate(item.getLayoutId(), parent, false);
            holder = item.createHolder(convertView, this);
        } else {
            holder = (PathViewHolder) convertView.getTag();
        }
        holder.bind(item, mode);
        convertView.setTag(holder);
        return convertView;
    }

}
