/*
 * Shows the About screen: a header bar with a title whose home action asks the host
 * TicketScreenView to navigate home. The host is resolved in onAttach from the activity or parent
 * fragment and cleared in onDetach.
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

public class AboutFragment extends Fragment {

	private TicketScreenView listener;

	public AboutFragment() {
	}

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is tried before the parent fragment; if neither implements
		// TicketScreenView, attaching throws.
		if (context instanceof TicketScreenView) {
			listener = (TicketScreenView) context;
		} else if (getParentFragment() instanceof TicketScreenView) {
			listener = (TicketScreenView) getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// popBackStack is called once on the child fragment manager for each back stack entry.
		int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < backStackEntryCount; i++) {
			getChildFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_about, container, false);

		ViewGroup headerContainer = root.findViewById(R.id.header_inner);
		// The home action reads listener when tapped, so it works only while the fragment is
		// attached.
		new HeaderBar(headerContainer, getString(R.string.drawer_about), () -> listener.onHomeRequested());

		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
}
