/*
 * One option in the path results list. pathId (and id) are the item's position in the found
 * path, which the row reports back when tapped; index is stamped by the list adapter. selected
 * follows the row's toggle; selectedColor and unselectedColor paint the row's selection mark.
 * Subclasses name their row layout and build their row holder.
 */
package app.path;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.trip.PathViewHolder;

public abstract class PathItem {

    public int id;
    public int pathId;
    public int index;
    public boolean selected;
    public int selectedColor = Color.parseColor("#3F51B5");
    public int unselectedColor = Color.LTGRAY;

    public abstract int getLayoutId();

    public abstract PathViewHolder createHolder(View view, PathViewHolder.PathListener listener);

    /**
     * Lets an item restyle its row for the current selection; the base items need nothing more
     * than the selection colour.
     */
    public void applyStyle(Context context) {
    }

    public void deselect(Context context) {
        selected = false;
    }
}
