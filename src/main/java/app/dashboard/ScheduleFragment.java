/*
 * Hosts the schedule screen inside a TicketScreenView host found in onAttach. onCreate runs a loop
 * on the child fragment manager before any view exists. The view is a header bar whose home action
 * calls listener.onHomeRequested, so it depends on the listener that onDetach clears.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.HeaderBar;
import com.saptco.android.afct.R;

import app.trip.TicketScreenView;

/**
 * Schedule screen container.
 */
public class ScheduleFragment extends Fragment {

    /**
     * Host.
     */
    private TicketScreenView listener;

    /**
     * Android re-creates fragments through this no-argument constructor.
     */
    public ScheduleFragment() {
    }

    public static ScheduleFragment newInstance() {
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The host is the activity or, failing that, the parent fragment; any other host fails at
        // once.
        super.onAttach(context);

        // Find out who we're attached to.
        if (context instanceof TicketScreenView) {
            listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drop all dynamic fragments.
        final int count = getChildFragmentManager().getBackStackEntryCount();
        // The count is read once before the loop, so the loop runs a fixed number of times
        // whatever the calls inside change.
        for (int i = 0; i < count; i++) {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        // Home button.
        new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.drawer_schedule), () -> listener.onHomeRequested());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the header's home callback would dereference a null listener.
        listener = null;
    }
}
