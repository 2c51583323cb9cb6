/*
 * Lets the user choose which ticket (subscription) a monitor tile shows. The chosen ticket is
 * bound to the tile (bindSubscription) and the tile goes to the PickerListener (the tiles screen),
 * which adds it when new or updates it. bindSubscription also serves the tiles screen when it
 * refreshes monitor tiles from newly loaded tickets.
 */
package com.garratro.billet.clientv2.tiles;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPickerDialog extends DialogFragment {

    public interface PickerListener {
        void onTileSelected(MenuTile tile);
    }

    private PickerListener listener;

    public static SubscriptionPickerDialog newInstance(List<SubscriptionStub> subscriptions, MenuTile tile) {
        SubscriptionPickerDialog dialog = new SubscriptionPickerDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("argSubscriptions", new ArrayList<>(subscriptions));
        args.putParcelable("argTile", tile);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Makes the tile a monitor of the subscription: it keeps the ticket's id (id3), tag (id1) and
     * fare (id2), shows its remaining percent and an icon coloured by it, and takes the ticket's
     * name when it has no name of its own.
     */
    public static void bindSubscription(Context context, MenuTile tile, SubscriptionStub subscription) {
        tile.actionType = MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR.name();
        tile.id1 = subscription.tagId;
        tile.id2 = subscription.fareId;
        tile.id3 = subscription.ticketId;
        tile.percentDisplay = subscription.percentDisplay;
        if (TextUtils.isEmpty(tile.description)) {
            tile.description = subscription.name;
        }
        tile.canColorize = false;
        tile.tintColor = 0;
        tile.setBitmap(TilesFragment.createTileIcon(context, subscription.percentValue));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PickerListener) {
            listener = (PickerListener) context;
        } else if (getParentFragment() instanceof PickerListener) {
            listener = (PickerListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + PickerListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<SubscriptionStub> subscriptions = requireArguments().getParcelableArrayList("argSubscriptions");
        MenuTile tile = requireArguments().getParcelable("argTile");
        String[] labels = new String[subscriptions.size()];
        for (int i = 0; i < labels.length; i++) {
            SubscriptionStub s = subscriptions.get(i);
            StringBuilder label = new StringBuilder(s.name == null ? "" : s.name);
            if (!TextUtils.isEmpty(s.tagName)) {
                label.append(" \u2013 ").append(s.tagName);
            }
            if (!TextUtils.isEmpty(s.percentDisplay)) {
                label.append(" (").append(s.percentDisplay).append(')');
            }
            labels[i] = label.toString();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tile_picker_title)
                .setItems(labels, (d, which) -> {
                    bindSubscription(requireContext(), tile, subscriptions.get(which));
                    if (listener != null) {
                        listener.onTileSelected(tile);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
