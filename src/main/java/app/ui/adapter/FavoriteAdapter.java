/*
 * Shows TicketsItemFavorite entries in rows built by FavoriteViewHolder, which report clicks back
 * through this adapter as their FavoriteListener. onUse and onRemove only pass the id on to the
 * outer FavoriteListener. Removing the row itself is a separate call, removeFavorite, which the
 * caller makes once the favorite is really gone.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.saptco.android.afct.R;

import java.util.List;

import app.trip.FavoriteViewHolder;

public final class FavoriteAdapter extends ArrayAdapter<TicketsItemFavorite> implements FavoriteViewHolder.FavoriteListener {

    public interface FavoriteListener {
        void onFavoriteRemove(long id);
        void onFavoriteUse(long id);
    }

    private FavoriteListener listener;

    public FavoriteAdapter(Context context, FavoriteListener listener, List<TicketsItemFavorite> data) {
        super(context, R.layout.item_account, data);
        this.listener = listener;
    }

    @Override
    public void onRemove(long id) {
        listener.onFavoriteRemove(id);
    }

    @Override
    public void onUse(long id) {
        listener.onFavoriteUse(id);
    }

    /**
     * Removes only the first item with a matching id and skips null items; an unknown id leaves
     * the list unchanged.
     */
    public void removeFavorite(long favId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == null) {
                continue;
            }
            if (getItem(i).getId() == favId) {
                remove(getItem(i));
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FavoriteViewHolder vh;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite, parent, false);
            // Passing this adapter as the holder's listener routes row clicks through onUse and
            // onRemove.
            vh = new FavoriteViewHolder(view, this);
        } else {
            vh = (FavoriteViewHolder) view.getTag();
        }

        TicketsItemFavorite favorite = getItem(position);
        if (favorite != null) {
            vh.bind(favorite);
        }
        view.setTag(vh);
        return view;
    }
}
