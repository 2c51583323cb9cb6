/*
 * Helpers for adapters wrapped by drag.DragDropManager.
 */
package adapters;

import androidx.recyclerview.widget.RecyclerView;

import drag.DragDropManager;

public final class AdapterUtils {

    private AdapterUtils() {
    }

    /**
     * Releases every wrapper in the chain that starts at the given adapter, so that none of them
     * keeps the adapter it wraps (or its listener) alive.
     */
    public static void releaseAll(RecyclerView.Adapter<?> adapter) {
        while (adapter instanceof DragDropManager.WrapperAdapter) {
            DragDropManager.WrapperAdapter wrapper = (DragDropManager.WrapperAdapter) adapter;
            adapter = wrapper.getWrappedAdapter();
            wrapper.release();
        }
    }
}
