/*
 * Lists Dash entries, starting from an empty list, and forwards the zoom, delete and edit requests
 * from each DashViewHolder to a DashCallback by id. setDashes replaces the whole list in sorted order.
 * upsertDash either changes one entry in place or appends it. Both make their list change on the
 * main thread.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.trip.CountdownListener;
import app.trip.DashViewHolder;

public final class DashAdapter extends ArrayAdapter<Dash> implements CountdownListener {

    @Nullable
    private final DashCallback callback;

    public DashAdapter(Context context, DashCallback callback) {
        super(context, R.layout.item_dash, new ArrayList<>());
        this.callback = callback;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DashViewHolder holder;
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_dash, parent, false);
            holder = new DashViewHolder(view, this);
        } else {
            view = convertView;
            holder = (DashViewHolder) view.getTag();
        }

        Dash dash = getItem(position);

        holder.bind(dash);
        view.setTag(holder);

        return view;
    }

    @Override
    public void onDashZoom(long id) {
        if (callback != null) callback.onDashSelected(id);
    }

    public void upsertDash(Dash dash) {

        // A null dash is ignored. Off the main thread the change is queued through
        // ViewUtils.runOnMainThread.
        if (dash == null) return;

        final Runnable runnable = () -> applyUpsert(dash);

        if (ViewUtils.isMainThread()) {
            runnable.run();
        } else {
            ViewUtils.runOnMainThread(runnable);
        }
    }

    /**
     * Runs on the calling thread, unlike the other changes.
     */
    public void removeDash(Dash dash) {
        remove(dash);
    }

    /**
     * Matches by equality. An equal entry is replaced by the new instance at the same index, so
     * its order is kept. A new entry is appended at the end without sorting: added to a list of
     * three, it lands at index 3.
     */
    private void applyUpsert(Dash dash) {
        int existingIndex = getPosition(dash);

        if (existingIndex == -1) {
            add(dash);
        } else {
            remove(dash);
            insert(dash, existingIndex);
        }
    }

    private void applyDashes(List<Dash> dashes) {
        clear();
        addAll(dashes);
    }

    public void setDashes(List<Dash> dashes) {

        // Sorting happens on the calling thread and reorders the caller's own list, so Dash must
        // be comparable; only the clear and refill are moved to the main thread.
        Collections.sort(dashes);

        final Runnable runnable = () -> applyDashes(dashes);

        if (ViewUtils.isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onDashDelete(long id) {
        // A delete is passed on as onDashRemoved, and an edit (onDashEdit below) as onDashUpdated,
        // both with the dash's id.
        if (callback != null) callback.onDashRemoved(id);
    }

    @Override
    public void onDashEdit(long id) {
        if (callback != null) callback.onDashUpdated(id);
    }


    public interface DashCallback {

        void onDashSelected(long id);

        void onDashRemoved(long id);

        void onDashUpdated(long id);
    }
}
