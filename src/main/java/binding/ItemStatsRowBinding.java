/*
 * A view binding that wraps R.layout.item_stats_row: one statistics row (title, count, amount).
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.saptco.android.afct.R;

/**
 * Inflates one statistics row on its own and exposes its title, count and amount texts. They are
 * found once by unchecked findViewById, so a missing ID leaves its field null.
 */
public final class ItemStatsRowBinding {
    private final LinearLayout rootView;
    public final LinearLayout layoutRow;
    public final TextView textTitle;
    public final TextView textCount;
    public final TextView textAmount;

    private ItemStatsRowBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The row itself is the root, so layoutRow and getRoot return the same LinearLayout.
        layoutRow = rootView;
        textTitle = rootView.findViewById(R.id.text_title);
        textCount = rootView.findViewById(R.id.text_count);
        textAmount = rootView.findViewById(R.id.text_amount);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemStatsRowBinding inflate(LayoutInflater inflater) {
        // The root is built without a parent, so the caller attaches it.
        View root = inflater.inflate(R.layout.item_stats_row, null, false);
        return new ItemStatsRowBinding((LinearLayout) root);
    }
}
