/*
 * Row holder of a TripPathItem: its title, and the selection mark in the item's colours.
 */
package app.trip;

import android.view.View;
import android.widget.TextView;

import com.saptco.android.afct.R;

import app.path.PathItem;
import app.path.TripPathItem;

/**
 * bind casts its item to TripPathItem, so only such items may be bound here. Any other kind throws
 * ClassCastException.
 */
public class TripItemHolder extends PathViewHolder {

    private final TextView titleText;
    private final View selectView;

    public TripItemHolder(View itemView, PathListener listener) {
        super(itemView, listener);
        titleText = itemView.findViewById(R.id.item_path_transit_title);
        selectView = itemView.findViewById(R.id.item_path_base_select);
    }

    @Override
    public void refreshSelection() {
        PathItem item = getPath();
        // The mark is repainted from the item's own flag and colours. A selected item shows its
        // selectedColor, otherwise its unselectedColor.
        selectView.setBackgroundColor(item.selected ? item.selectedColor : item.unselectedColor);
    }

    @Override
    public void bind(PathItem pathItem, String language) {
        // The base bind runs first, then the title is set.
        super.bind(pathItem, language);
        titleText.setText(((TripPathItem) pathItem).title);
    }
}
