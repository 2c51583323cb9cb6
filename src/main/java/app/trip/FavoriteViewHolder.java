/*
 * Fills a favorite row with six text fields and routes its Use and Remove buttons to the listener.
 * Both buttons pass the id stored by the last bind, so the listener gets an id rather than the
 * favorite object.
 */
package app.trip;

import android.view.View;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.saptco.android.afct.R;

/**
 * Favorite list item view holder.
 */
public class FavoriteViewHolder
{
    private FavoriteListener listener;
    /**
     * Stays 0 until the first bind, so a button press before that passes 0.
     */
    private long favoriteId;

    private TextView departureText;
    private TextView destinationText;
    private TextView coachText;
    private TextView trainText;
    private TextView profileText;
    private TextView seatText;

    public FavoriteViewHolder(View itemView, FavoriteListener listener)
    {
        this.listener = listener;

        departureText = itemView.findViewById(R.id.item_favorite_departure_station);
        destinationText = itemView.findViewById(R.id.item_favorite_destination_station);
        coachText = itemView.findViewById(R.id.item_favorite_coach);
        trainText = itemView.findViewById(R.id.item_favorite_train);
        profileText = itemView.findViewById(R.id.item_favorite_profile);
        seatText = itemView.findViewById(R.id.item_favorite_seat);

        CommonButtonLightAccent useBtn = itemView.findViewById(R.id.item_favorite_btn_use);
        // Both click listeners are field initializers, which run before this constructor body, so
        // they are already set here.
        useBtn.setOnClickListener(useClickListener);

        CommonButtonLightAccent removeBtn = itemView.findViewById(R.id.item_favorite_btn_remove);
        removeBtn.setOnClickListener(removeClickListener);
    }

    private void onUseClick(View v)
    {
        // With no listener, both buttons do nothing.
        if(listener != null) listener.onUse(favoriteId);
    }

    private void onRemoveClick(View v)
    {
        if(listener != null) listener.onRemove(favoriteId);
    }

    /**
     * Binds data to this view holder.
     */
    public void bind(TicketsItemFavorite favorite)
    {
        // The favorite must be non-null, since its getters are called directly.
        this.favoriteId = favorite.getId();
        departureText.setText(favorite.getDepartureStation());
        destinationText.setText(favorite.getDestinationStation());
        coachText.setText(favorite.getCoach());
        trainText.setText(favorite.getTrain());
        profileText.setText(favorite.getProfile());
        seatText.setText(favorite.getSeat());
    }

    private View.OnClickListener useClickListener = v -> onUseClick(v);
    private View.OnClickListener removeClickListener = v -> onRemoveClick(v);

    public interface FavoriteListener
    {
        /**
         * Called when "Use" option has been selected.
         *
         * @param favoriteId Id of favorite selected.
         */
        public void onUse(long favoriteId);

        /**
         * Called when "Remove" option has been selected.
         */
        public void onRemove(long favoriteId);
    }
}
