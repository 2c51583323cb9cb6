/*
 * Date picker dialog: a title and a calendar limited to a range of days, starting on the
 * selected date. Picking a day passes the caller's id and the date to the CalendarListener (the
 * activity, or else the parent fragment) and closes the dialog.
 */
package com.garratro.billet.commonlib.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.TextViewDialogHeader;

import java.util.Calendar;
import java.util.Date;

/**
 * Carries the id, title, range and selection through fragment recreation as arguments, with dates
 * stored as epoch milliseconds. onAttach finds the listener and onCreateView builds a vertical
 * layout of header and CalendarView from those arguments. A date change reports once, then
 * dismisses. onDetach drops the listener, so a pick after detach only closes the dialog.
 */
public class CalendarDialog extends AppCompatDialogFragment {

    public interface CalendarListener {
        void onDateSelected(int id, Date date);
    }

    private static final String ARG_ID = "argId";
    private static final String ARG_TITLE = "argTitle";
    private static final String ARG_FROM = "argFrom";
    private static final String ARG_TO = "argTo";
    private static final String ARG_SELECTED = "argSelected";

    private CalendarListener listener;

    /**
     * from and to must be non-null because getTime is read from both; a null selected falls back
     * to from, so the calendar then opens on the first day of the range.
     */
    public static CalendarDialog newInstance(int id, String title, Date from, Date to, Date selected) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_FROM, from.getTime());
        args.putLong(ARG_TO, to.getTime());
        args.putLong(ARG_SELECTED, selected != null ? selected.getTime() : from.getTime());
        CalendarDialog dialog = new CalendarDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context is checked first, so an activity that implements the interface wins
        // over a parent fragment that also does; with neither, attaching fails at once.
        if (context instanceof CalendarListener) {
            listener = (CalendarListener) context;
        } else if (getParentFragment() instanceof CalendarListener) {
            listener = (CalendarListener) getParentFragment();
        } else {
            throw new IllegalStateException("Host must implement CalendarDialog.CalendarListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        TextViewDialogHeader header = new TextViewDialogHeader(inflater.getContext());
        header.setText(args.getString(ARG_TITLE));
        root.addView(header);

        CalendarView calendar = new CalendarView(inflater.getContext());
        calendar.setMinDate(args.getLong(ARG_FROM));
        // The max date is never below the min date: with from at 1000 ms and to at 500 ms, the
        // range collapses to the single instant 1000.
        calendar.setMaxDate(Math.max(args.getLong(ARG_TO), args.getLong(ARG_FROM)));
        // Jumps to the selected day without animation and centres it in the view.
        calendar.setDate(args.getLong(ARG_SELECTED), false, true);
        calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            Calendar c = Calendar.getInstance();
            // clear resets every field first, so the reported Date is midnight of the picked day
            // in the default time zone, not the current time of day; month stays zero-based as
            // CalendarView gives it.
            c.clear();
            c.set(year, month, dayOfMonth);
            if (listener != null) {
                listener.onDateSelected(args.getInt(ARG_ID), c.getTime());
            }
            // Closes even if the host has already saved its state, a case where dismiss would
            // throw.
            dismissAllowingStateLoss();
        });
        root.addView(calendar);
        return root;
    }
}
