/*
 * Shows NFC tags in a RecyclerView and forwards user actions from each TagViewHolder to an
 * NfcTagListener. The tags list is the only backing store; adds, removes and replacements are
 * queued on the main thread and change the list under a lock on it. Holders bound through
 * onBindViewHolder are tracked in boundHolders, so touches can be sent to all of them. The
 * selected tag is reported to the listener at construction, in onAttachedToRecyclerView, and whenever the main tags list
 * stops scrolling. Calls through App.getBoxStore() happen only for ids of at least 1, and the NFC
 * and QR pay buttons share a one-second debounce.
 */
package app.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.trip.TagViewHolder;

public final class NfcTagAdapter extends RecyclerView.Adapter<TagViewHolder> implements TagViewHolder.TagActionListener {

    @NonNull
    private final ArrayList<NfcTag> tags;
    @Nullable
    private final NfcTagListener listener;

    /**
     * Minimum gap in milliseconds between two handled NFC or QR button clicks.
     */
    private final long debounceMs = 1000;
    /**
     * Each holder is added on every bind and dropped in onViewRecycled; onSetDefaultQr reaches only these. A set
     * keeps repeated binds of one holder from adding it twice.
     */
    private final Set<TagViewHolder> boundHolders = new HashSet<>();

    private boolean scrolling = false;
    private long lastClickMillis = 0;

    /**
     * A null list becomes a new empty one. Stable ids come from getItemId, so each tag's getId
     * must be unique within the list. The first tag, or null when the list is empty, is reported
     * as selected straight away.
     */
    public NfcTagAdapter(@Nullable final NfcTagListener listener, @Nullable ArrayList<NfcTag> tags) {
        this.listener = listener;
        if (tags == null) {
            tags = new ArrayList<>();
        }
        this.tags = tags;
        setHasStableIds(true);
        if (listener != null) listener.onSelectionChanged(tags.size() == 0 ? null : tags.get(0));
    }

    /**
     * Each async method runs its change later on the main thread. replaceTagAsync uses
     * ViewUtils.runOnMainThread, while the other two post through a Handler.
     */
    public void addTagAsync(NfcTag tag) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> addTag(tag));
    }

    public void replaceTagAsync(NfcTag tag) {
        ViewUtils.runOnMainThread(() -> replaceTag(tag));
    }

    public void removeTagAsync(NfcTag tag) {
        final Runnable runnable = () -> removeTag(tag);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Only a real change of the flag does anything. The tag found by findCenteredTag is then sent
     * through replaceTag, which rebinds its holder with the new scrolling value.
     */
    public void setScrolling(boolean newScrolling, RecyclerView rv) {
        if (scrolling != newScrolling) {
            this.scrolling = newScrolling;
            final NfcTag tag = findCenteredTag(rv);
            if (tag != null)
                replaceTagAsync(tag);
        }
    }

    /**
     * Returns the tag at the position reported by llm.findFirstCompletelyVisibleItemPosition(). It returns null when there is no list,
     * layout manager or adapter, when that position is -1, or when the position falls outside
     * tags.
     */
    @Nullable
    private NfcTag findCenteredTag(RecyclerView rv) {
        if (rv != null) {
            final LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
            if (llm != null && rv.getAdapter() != null) {
                final int firstPos = llm.findFirstCompletelyVisibleItemPosition();
                if (firstPos != -1) {
                    return tagAt(firstPos);
                }
            }
        }
        return null;
    }

    private NfcTag tagAt(int pos) {
        if (tags == null || pos < 0 || pos >= tags.size()) return null;
        return tags.get(pos);
    }

    /**
     * The index passed to notifyItemInserted is looked up by equality after the add.
     */
    private void addTag(NfcTag tag) {
        synchronized(tags) {
            tags.add(tag);
            notifyItemInserted(tags.indexOf(tag));
        }
    }

    private void removeTag(@Nullable NfcTag tag) {
        synchronized(tags) {
            if (tag == null || tags.size() == 0) {
                return;
            }

            // A tag that is not in the list is ignored; otherwise the element is removed and its
            // old index is passed to notifyItemRemoved.
            int index = tags.indexOf(tag);
            if (index > -1) {
                tags.remove(index);
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * Puts the given instance in place of the equal element and sends it as the change payload,
     * which the payload overload of onBindViewHolder reads. A tag that is not in the list is
     * ignored.
     */
    private void replaceTag(@Nullable NfcTag tag) {
        synchronized(tags) {
            int index = tags.indexOf(tag);
            if (index > -1) {
                tags.remove(index);
                tags.add(index, tag);
                notifyItemChanged(index, tag);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public long getItemId(int position) {
        return tags.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return TagViewFactory.getTagType(tags.get(position));
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = TagViewFactory.createTagView(viewGroup, viewType);
        return new TagViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(TagViewHolder viewHolder, int position) {
        NfcTag tag = tags.get(position);
        boundHolders.add(viewHolder);
        viewHolder.bind(tag, scrolling);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (position < 0 || payloads.size() == 0)
            return;
        if ((payloads.get(0) instanceof NfcTag)) {
            NfcTag patch = (NfcTag) payloads.get(0);
            NfcTag target = tags.get(position);
            target.setBalance(patch.getBalance());
            target.setState(patch.getState());
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull TagViewHolder holder) {
        boundHolders.remove(holder);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only the list with id ac_main_tags_list gets the scroll listener; for any other list the
        // method returns before the listener and the first selection report.
        if (recyclerView.getId() != R.id.ac_main_tags_list) return;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // 0: the list has come to rest
                if (newState != 0) return;
                NfcTag tag = findCenteredTag(recyclerView);
                if (listener != null) listener.onSelectionChanged(tag);
            }
        });
        // The first tag, or null, is reported as the selection so the listener starts in step with
        // the list.
        if (listener != null) listener.onSelectionChanged(tags != null && tags.size() > 0 ? tags.get(0) : null);
    }

    @Override
    public void onSetDefaultQr(long id) {
        // Every bound holder gets updateDefaultQrHighlight with the id, even holders showing other tags, before
        // the listener is told.
        for (TagViewHolder h : boundHolders) {
            h.updateDefaultQrHighlight(id);
        }
        if (listener != null) listener.onTagSetDefaultQr(id);
    }

    @Override
    public void onDeleteTag(long id) {
        if (listener != null && id > 0) {
            // Unlike the other handlers, this one does not pass on a null result from the box
            // store.
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            if (tag != null) listener.onTagDelete(tag);
        }
    }

    @Override
    public void onSystemUnblock(long id) {
        if (listener != null) listener.onTagSystemUnblock(id);
    }

    @Override
    public void onUnblockTag(long id) {
        if (id >= 1 && listener != null) {
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            listener.onTagUnblock(tag);
        }
    }

    @Override
    public void onPurchaseSubscription(long id) {
        if (listener != null) listener.onTagPurchaseSubscription(id);
    }

    @Override
    public void onTopUp(long id) {
        if (id >= 1 && listener != null) {
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            listener.onTagTopUp(tag);
        }
    }

    @Override
    public void onNfcClick(long id, ImageButtonAccent button) {
        // NFC and QR clicks share lastClickMillis. An NFC click at 10000 ms blocks a QR click at
        // 10600 ms, because 600 is less than 1000, but not one at 11000 ms. The time is stored
        // only when the event is handled, so an ignored id or a missing listener does not start
        // the window.
        final long nowMillis = new Date().getTime();
        if (nowMillis - lastClickMillis < debounceMs) return;
        if (id >= 1 && listener != null) {
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            listener.onTagNfcClick(tag, button);
            this.lastClickMillis = nowMillis;
        }
    }

    @Override
    public void onQrClick(long id, ImageButtonAccent button) {
        final long nowMillis = new Date().getTime();
        if (nowMillis - lastClickMillis < debounceMs) return;
        if (id >= 1 && listener != null) {
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            listener.onTagQrClick(tag, button);
            this.lastClickMillis = nowMillis;
        }
    }

    @Override
    public void onBlockTag(long id) {
        if (id >= 1 && listener != null) {
            final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
            listener.onTagBlock(tag);
        }
    }

    @Override
    public void onEditTag(long id) {
        if (id >= 1) {
            if (listener != null) {
                final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(id);
                listener.onTagEditClick(tag);
            }
        }
    }

    @Override
    public void onInfoClick(long id) {
        if (listener != null) listener.onTagInfoClick(id);
    }

    public interface NfcTagListener {

        void onTagSetDefaultQr(long id);

        void onTagUnblock(NfcTag tag);

        void onTagTopUp(NfcTag tag);

        void onTagEditClick(NfcTag tag);

        void onTagPurchaseSubscription(long id);

        void onTagBlock(NfcTag tag);

        void onTagInfoClick(long id);

        void onSelectionChanged(@Nullable NfcTag tag);

        void onTagSystemUnblock(long id);

        void onTagDelete(@NonNull NfcTag tag);

        void onTagNfcClick(@NonNull NfcTag tag, @NonNull ImageButtonAccent button);

        void onTagQrClick(@NonNull NfcTag tag, @NonNull ImageButtonAccent button);

    }
}
