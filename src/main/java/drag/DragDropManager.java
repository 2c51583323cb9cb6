/*
 * Drag and drop of a RecyclerView's items to reorder them (the home tiles grid). wrapAdapter wraps
 * the list's adapter (the RecyclerView is given the wrapper); attach hooks the drag into the
 * RecyclerView. A drag starts on a long press (after the long-press timeout) when dragOnLongPress
 * is set; dragOnMove would start it at once on a move. Each step of a drag moves the item in the
 * wrapped adapter, which must implement Movable to keep the new order.
 */
package drag;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Call wrapAdapter before attach, because onMove reorders only through the wrapper. The press
 * listener and DragCallback share pressed, downX/downY and the posted startPressed runnable, all
 * used on the main thread.
 */
public class DragDropManager {

    /** An adapter whose items can be moved; returns false when the move is refused. */
    public interface Movable {
        /**
         * Positions are adapter positions for one step of the drag. The RecyclerView sees the move
         * only if the adapter notifies it; the wrapper's observer relays that notification.
         */
        boolean moveItem(int fromPosition, int toPosition);
    }

    /**
     * The main looper runs the delayed drag start on the same thread that delivers the touch
     * events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delay is read when ACTION_DOWN posts the runnable, so a new timeout applies only to
     * presses that start afterwards.
     */
    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private boolean dragOnMove;
    private boolean dragOnLongPress;
    private Drawable shadow;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private WrapperAdapter wrapper;
    /**
     * This is the holder under the finger at ACTION_DOWN. It is kept until a drag starts or the
     * press is cancelled.
     */
    private RecyclerView.ViewHolder pressed;
    private float downX;
    private float downY;
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the start that was posted.
     */
    private final Runnable startPressed = this::startPressedDrag;

    public void setLongPressTimeout(int timeoutMs) {
        longPressTimeout = timeoutMs;
    }

    public void setDragOnMove(boolean enabled) {
        dragOnMove = enabled;
    }

    public void setDragOnLongPress(boolean enabled) {
        dragOnLongPress = enabled;
        if (!enabled) {
            cancelPress();
        }
    }

    /** A drawable drawn behind the dragged item; null draws none. */
    public void setShadow(Drawable shadow) {
        this.shadow = shadow;
    }

    /**
     * Each call replaces the stored wrapper. The returned wrapper must be the RecyclerView's
     * adapter, or drag moves reach an adapter the list does not show.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> wrapAdapter(RecyclerView.Adapter<?> adapter) {
        wrapper = new WrapperAdapter(adapter);
        return wrapper;
    }

    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        // An item touch listener sees each event before the children do, which lets it time
        // presses on any item.
        recyclerView.addOnItemTouchListener(pressListener);
    }

    /** Stops a drag in progress (the item stays where it was moved to) and a pending press. */
    public void cancelDrag() {
        // The press is cancelled first, so the posted timer cannot start a new drag after the
        // gesture is ended.
        cancelPress();
        if (touchHelper != null && recyclerView != null) {
            // re-attaching ends the current gesture
            touchHelper.attachToRecyclerView(null);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Only the reference to the wrapper is dropped here; WrapperAdapter.release is what
     * unregisters it from the wrapped adapter.
     */
    public void release() {
        cancelPress();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(pressListener);
        }
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = null;
        recyclerView = null;
        wrapper = null;
    }

    private void cancelPress() {
        handler.removeCallbacks(startPressed);
        pressed = null;
    }

    /**
     * This runs from the timer or from a move. It clears pressed in both cases, so a second
     * trigger for the same press does nothing.
     */
    private void startPressedDrag() {
        if (pressed != null && touchHelper != null) {
            touchHelper.startDrag(pressed);
        }
        pressed = null;
    }

    /**
     * onInterceptTouchEvent returns false in every case, so the gesture is never taken over and
     * scrolling and item clicks keep working.
     */
    private final RecyclerView.OnItemTouchListener pressListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new press drops any press still pending from an earlier gesture.
                    cancelPress();
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && (dragOnLongPress || dragOnMove)) {
                        pressed = rv.getChildViewHolder(child);
                        downX = e.getX();
                        downY = e.getY();
                        // Only long-press mode posts the timer; with dragOnMove alone, the drag
                        // waits for a move past the slop.
                        if (dragOnLongPress) {
                            handler.postDelayed(startPressed, longPressTimeout);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                    // With a slop of 8 px, a press at (100,100) and a move to (105,110), dy is 10
                    // > 8, so the finger has left the press point.
                    if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
                        // In move mode the drag starts now. Otherwise the press is cancelled, so a
                        // scroll does not turn into a drag when the timer fires.
                        if (dragOnMove && pressed != null) {
                            handler.removeCallbacks(startPressed);
                            startPressedDrag();
                        } else {
                            cancelPress();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancelPress();
                    break;
            }
            // Returning false keeps the events flowing to the RecyclerView and to ItemTouchHelper,
            // which tracks the drag once startDrag is called.
            return false;
        }
    };

    private class DragCallback extends ItemTouchHelper.Callback {
        private Drawable savedBackground;
        private boolean shadowed;

        @Override
        public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            // All four directions allow dragging in a grid; swipe flags are 0.
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(drag, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // long presses are timed by the press listener (its own timeout)
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            // Adapter positions can be NO_POSITION while a layout is pending; move turns that into
            // a refused step.
            return wrapper != null && wrapper.move(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            // The item's own background is saved before the shadow replaces it. With no shadow
            // set, nothing is saved and nothing is restored later.
            if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG && shadow != null) {
                savedBackground = holder.itemView.getBackground();
                shadowed = true;
                holder.itemView.setBackground(shadow);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            // The shadowed flag, not the current shadow field, decides the restore, so clearing
            // the shadow during a drag still puts the original background back.
            if (shadowed) {
                holder.itemView.setBackground(savedBackground);
                shadowed = false;
                savedBackground = null;
            }
        }
    }

    /**
     * Passes everything to the wrapped adapter and its changes to the RecyclerView; a move goes to
     * the wrapped adapter when it is Movable.
     */
    public static class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * This field is null after release(), and the overrides below that do not check it expect
         * it to be set.
         */
        private RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
        private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            // Each moved item is relayed one by one; for a single item moved from 2 to 5, this is
            // one notifyItemMoved(2, 5).
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        };

        @SuppressWarnings("unchecked")
        WrapperAdapter(RecyclerView.Adapter<?> adapter) {
            // The unchecked cast lets holders pass straight through; the wrapped adapter creates
            // and binds them itself.
            wrapped = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
            wrapped.registerAdapterDataObserver(observer);
        }

        public RecyclerView.Adapter<?> getWrappedAdapter() {
            return wrapped;
        }

        boolean move(int from, int to) {
            // A non-Movable adapter or a NO_POSITION end refuses the step, so the order stays
            // unchanged.
            if (wrapped instanceof Movable && from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
                return ((Movable) wrapped).moveItem(from, to);
            }
            return false;
        }

        /** Lets go of the wrapped adapter; the wrapper shows nothing afterwards. */
        public void release() {
            if (wrapped != null) {
                wrapped.unregisterAdapterDataObserver(observer);
                wrapped = null;
                // After release the item count drops to 0, and this notification makes the list
                // clear its items.
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return wrapped.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            wrapped.onBindViewHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            wrapped.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            // The null check pairs with release(), so an emptied wrapper reports no items.
            return wrapped == null ? 0 : wrapped.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return wrapped.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return wrapped.getItemId(position);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // A view can be recycled after release(), when there is no adapter left to forward it
            // to.
            if (wrapped != null) {
                wrapped.onViewRecycled(holder);
            }
        }
    }
}
