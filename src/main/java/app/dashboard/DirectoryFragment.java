/*
 * Shows the directory screen: a header bar with a title and a home action, above a DirectoryView
 * filled from DirectoryItems. The host Activity or parent fragment must implement
 * TicketScreenView, and the header's home action calls that listener. Filling the table is handed
 * to the header bar's postRunnable rather than done inline in onCreateView, so the inflated root
 * view is kept in a field for the later call.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.directory.DirectoryItems;
import app.trip.TicketScreenView;

import com.garratro.billet.clientv2.dirs.DirectoryView;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.saptco.android.afct.R;

public class DirectoryFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The home action uses it, so it must not be pressed
     * after detach.
     */
    private TicketScreenView listener;
    /**
     * Kept because loadDirectory runs after onCreateView has returned and needs the inflated view.
     */
    private View rootView;

    public static DirectoryFragment newInstance() {
        DirectoryFragment fragment = new DirectoryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    private void loadDirectory() {
        DirectoryItems items = new DirectoryItems();
        // A new DirectoryItems is built on every load, so each view creation fills the table
        // again.
        rootView.<DirectoryView>findViewById(R.id.f_directory_table).setData(items);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The Activity is checked before the parent fragment. If neither implements
        // TicketScreenView, attaching throws.
        if (context instanceof TicketScreenView) {
            listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_directory, container, false);

        // The home action reads listener when pressed, not when the header is built.
        new HeaderBar(rootView.findViewById(R.id.header_inner), getString(R.string.action_drawer_directory), () -> listener.onHomeRequested())
                .postRunnable(this::loadDirectory);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
