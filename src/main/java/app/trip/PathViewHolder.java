/*
 * Base for path rows. `bind` stores the item, lets the subclass paint its selection state and
 * installs a click handler. The handler flips the item's selected flag, repaints and reports the
 * path id to the listener. Subclasses supply `refreshSelection` and may extend `bind`.
 */
package app.trip;

import android.view.View;
import android.widget.LinearLayout;

import com.saptco.android.afct.R;

import app.path.PathItem;

/**
 * Base view holder for path list items.
 */
public abstract class PathViewHolder
{
    private final PathListener listener;

    protected PathItem path;
    private final LinearLayout root;

    public PathViewHolder(View itemView, PathListener listener)
    {
        root = itemView.findViewById(R.id.item_path_base_root);
        this.listener = listener;
    }

    private void onPathClick(PathItem pathItem, View v)
    {
        // The flag lives on the shared `PathItem`, so the selection survives when that item is
        // bound to another row.
        pathItem.selected = !pathItem.selected;
        refreshSelection();
        if(listener != null) listener.onPathToggled(pathItem.pathId);
    }

    /**
     * Changes selection color.
     */
    public abstract void refreshSelection();

    /**
     * Returns bound path item.
     */
    public PathItem getPath()
    {
        return path;
    }

    /**
     * Binds path to this view holder.
     */
    public void bind(PathItem pathItem, String language)
    {
        this.path = pathItem;

        // `path` is assigned just above, so a subclass `refreshSelection` that calls `getPath`
        // sees the new item.
        refreshSelection();

        root.setOnClickListener(v -> onPathClick(pathItem, v));
    }

    public interface PathListener
    {
        public void onPathToggled(int pathId);
    }
}
