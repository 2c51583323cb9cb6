/*
 * First step of a booking leg: choose the passengers from the stored profiles (PassengerAdapter),
 * at most maxPassengers, then either choose the seats on the coach map or let the seats be chosen
 * automatically. The choice goes to the SeatPickerListener (the activity, or else the parent
 * fragment). Passengers handed in (those of the previous leg) start selected.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapter.PassengerAdapter;

/**
 * Finds its listener in onAttach and clears it in onDetach. The arguments hold the preset
 * passengers, the trip and the maximum; confirm reads the maximum back from them.
 */
public class SeatPickerDialog extends AppCompatDialogFragment {

    public interface SeatPickerListener {
        /**
         * @param isNormalSeats true to choose the seats on the coach map, false for automatic seats
         */
        void onPassengersConfirmed(List<TrainPerson> assignees, boolean isNormalSeats);
    }

    private static final String ARG_PERSONS = "argPersons";
    private static final String ARG_STEP = "argStep";
    private static final String ARG_MAX = "argMax";

    private SeatPickerListener listener;
    private PassengerAdapter adapter;
    private MessageBar messageBar;

    /**
     * persons may be null, in which case nobody starts selected. maxPassengers is the upper bound
     * that confirm enforces on the selection.
     */
    public static SeatPickerDialog newInstance(ArrayList<TrainPerson> persons, Trip step, int maxPassengers) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PERSONS, persons);
        args.putParcelable(ARG_STEP, step);
        args.putInt(ARG_MAX, maxPassengers);
        SeatPickerDialog dialog = new SeatPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment, so an activity that implements the
        // listener wins even when the parent does too. If neither implements it, attaching throws
        // IllegalStateException.
        if (context instanceof SeatPickerListener) {
            listener = (SeatPickerListener) context;
        } else if (getParentFragment() instanceof SeatPickerListener) {
            listener = (SeatPickerListener) getParentFragment();
        } else {
            throw new IllegalStateException("Host must implement SeatPickerDialog.SeatPickerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so confirm does not call a detached host; confirm skips the call while it is
        // null.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = inflater.getContext();
        Trip step = args.getParcelable(ARG_STEP);
        List<TrainPerson> preset = args.getParcelableArrayList(ARG_PERSONS);

        // Loads every stored TrainPerson each time the view is created. Each starts unselected and
        // becomes selected only when its id equals the id of a preset passenger. Preset entries
        // with a null id never match, and matching is by id, not by object.
        List<TrainPerson> persons = App.getBoxStore().boxFor(TrainPerson.class).getAll();
        for (TrainPerson person : persons) {
            person.selected = false;
            if (preset != null) {
                for (TrainPerson p : preset) {
                    if (p.id != null && p.id.equals(person.id)) {
                        person.selected = true;
                    }
                }
            }
        }

        // The whole layout is built in code, top to bottom: header, message bar hidden until an
        // error, passenger list, footer buttons.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextViewDialogHeader header = new TextViewDialogHeader(context);
        // With no trip, the title's placeholder gets an empty string.
        header.setText(getString(R.string.seat_picker_title, step != null ? step.trainName : ""));
        root.addView(header);

        messageBar = new MessageBar(context);
        messageBar.setVisibility(View.GONE);
        root.addView(messageBar);

        adapter = new PassengerAdapter(context, persons);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayoutDialogFooter footer = new LinearLayoutDialogFooter(context);
        CommonButtonLightAccent cancel = new CommonButtonLightAccent(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        footer.addView(cancel);
        CommonButtonLight auto = new CommonButtonLight(context);
        auto.setText(R.string.seat_picker_auto);
        // Automatic seats are always offered. The choose-seats button is added only when the trip
        // reports isNormalOnly().
        auto.setOnClickListener(v -> confirm(false));
        footer.addView(auto);
        if (step != null && step.isNormalOnly()) {
            CommonButtonLight choose = new CommonButtonLight(context);
            choose.setText(R.string.seat_picker_choose_seats);
            choose.setOnClickListener(v -> confirm(true));
            footer.addView(choose);
        }
        root.addView(footer);
        return root;
    }

    private void confirm(boolean isNormalSeats) {
        // An empty selection is refused first, then one over the maximum. For example, with max 2
        // and three passengers ticked, the max error shows and nothing is sent.
        List<TrainPerson> selected = adapter.getSelectedPassengers();
        int max = requireArguments().getInt(ARG_MAX);
        if (selected.isEmpty()) {
            showError(getString(R.string.seat_picker_err_none));
            return;
        }
        if (selected.size() > max) {
            showError(getString(R.string.seat_picker_err_max, max));
            return;
        }
        if (listener != null) {
            listener.onPassengersConfirmed(selected, isNormalSeats);
        }
        // Allows state loss so the dialog can close even if the host has already saved its state.
        // The selection has been handed over before this line.
        dismissAllowingStateLoss();
    }

    /**
     * Errors stay inside the dialog. The bar is made visible on the first error and stays so.
     */
    private void showError(String message) {
        messageBar.setText(message);
        messageBar.setVisibility(View.VISIBLE);
    }
}
