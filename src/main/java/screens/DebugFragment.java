/*
 * The debug screen (menu item DEBUG): a header with back and menu buttons and, below, the active
 * configuration as text: the server the app talks to and the merged client settings. The back
 * button returns home through the TicketScreenView host; the menu button opens the debug settings
 * dialog, and a change made there drops the shared RetrofitClient so the next request is built
 * with the new settings.
 */
package screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.trip.TicketScreenView;
import binding.DebugFragmentBinding;

import com.garratro.billet.commonlib.SettingsDialogFragment;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

public class DebugFragment extends Fragment implements SettingsDialogFragment.SettingsListener {
    private TicketScreenView host;
    private DebugFragmentBinding vb;

    public static DebugFragment newInstance() {
        DebugFragment fragment = new DebugFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vb = DebugFragmentBinding.inflate(inflater, container, false);
        vb.backButton.setOnClickListener(view -> host.onHomeRequested());
        vb.menuButton.setOnClickListener(view -> SettingsDialogFragment.newInstance()
                .show(getChildFragmentManager(), SettingsDialogFragment.class.getSimpleName()));
        showConfig();
        return vb.getRoot();
    }

    private void showConfig() {
        SettingsManager settings = SettingsManager.getInstance();
        String json = settings.toJson();
        vb.debugConfig.setText("host: " + settings.getHostUrl() + "\n\n" + (json == null ? "" : json));
    }

    @Override
    public void onSettingsDismissed(boolean settingsChanged) {
        if (settingsChanged && RetrofitClient.isInstanceCreated()) {
            RetrofitClient.getInstance().clearInstance();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
