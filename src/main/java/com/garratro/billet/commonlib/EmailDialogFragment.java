/*
 * Shows a dialog with two switches plus send and close buttons, and passes the chosen sending
 * options to a host listener. newInstance stores the subject, body, version and four flags as
 * arguments, onCreate reads them, and onCreateView sets the switches from two of the flags. Send
 * dismisses the dialog and calls onSend with the other flags unchanged plus the current switch
 * states; close only dismisses, with no callback.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.SwitchAccent;

/**
 * This class is a DialogFragment that displays UI parameters for sending emails.
 * <p>To show the dialog you must call this method from a fragment:
 * <pre>
 * EmailDialogFragment.newInstance(...).show(childFragmentManager, EmailDialogFragment.class.getSimpleName());
 * </pre>
 * To receive the UI parameters your fragment or an activity must implement {@link SendListener}.
 * If SendListener is implemented by parent fragment, the SendListener fragment is this parent fragment.
 * If SendListener is implemented by activity, the SendListener fragment is this activity instance.
 * <p>The actual sending must be implemented in method {@link SendListener#onSend(Context, String, String, String, boolean, boolean, boolean, boolean)}
 * of the listener. The method receives the UI parameters necessary for sending
 */
public class EmailDialogFragment extends AppCompatDialogFragment {

    /*
     *  Parameters
     */
    private String subject;
    private String body;
    private String version;
    /**
     * showLogin and showConfig have no widget; they reach onSend exactly as given to newInstance.
     */
    private boolean showLogin;
    private boolean showConfig;
    private boolean showLog;
    private boolean showEmail;

    /* Listener */
    private SendListener listener;

    /* Widgets */
    private SwitchAccent logSwitch;
    /**
     * Shows the inverse of showEmail, so checked means the emails flag is sent as false.
     */
    private SwitchAccent emailSwitch;

    /**
     * Listener to be called to send email. One of any levels (activity or fragment) must implement this interface.
     */
    public interface SendListener {
        /**
         * @param showLogin - send login label
         * @param showConfig - send configuration parameters
         * @param showLog - send log file
         * @param showEmail - send installed emails
         */
        void onSend(Context context, String subject, String body, String version, boolean showLogin, boolean showConfig, boolean showLog, boolean showEmail);
    }

    /**
     * Pass parameters to the dialog
     */
    public static EmailDialogFragment newInstance(String subject, String body, String version, boolean showLogin, boolean showConfig, boolean showLog, boolean showEmail) {
        Bundle args = new Bundle();
        args.putString("argSubject", subject);
        args.putString("argBody", body);
        args.putString("argVersion", version);
        args.putBoolean("argLogin", showLogin);
        args.putBoolean("argConfig", showConfig);
        args.putBoolean("argLog", showLog);
        args.putBoolean("argEmail", showEmail);
        EmailDialogFragment fragment = new EmailDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment; a host that implements neither makes
        // attaching fail with a RuntimeException, so listener is set whenever the fragment is
        // attached.
        if (context instanceof SendListener) {
            listener = (SendListener) context;
        } else if (getParentFragment() instanceof SendListener) {
            listener = (SendListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName()+" can be attached only to "+ SendListener.class.getSimpleName()+" implementation.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the strings stay null and all flags stay false.
        if (getArguments() != null) {
            subject = getArguments().getString("argSubject");
            body = getArguments().getString("argBody");
            version = getArguments().getString("argVersion");
            showLogin = getArguments().getBoolean("argLogin");
            showConfig = getArguments().getBoolean("argConfig");
            showLog = getArguments().getBoolean("argLog");
            showEmail = getArguments().getBoolean("argEmail");
        }
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.emailDialog, null);

        logSwitch =  v.findViewById(ViewIds.logSwitchId);
        logSwitch.setChecked(showLog);
        emailSwitch = v.findViewById(ViewIds.emailSwitchId);
        // Inverted here and again in onSendClick, so an untouched switch returns the original
        // value: showEmail true gives an unchecked switch and sends true.
        emailSwitch.setChecked(!showEmail);

        CommonButtonLight sendButton =  v.findViewById(ViewIds.sendButtonId);
        sendButton.setOnClickListener(this::onSendClick);
        
        CommonButtonLightAccent closeButton =  v.findViewById(ViewIds.closeButtonId);
        // Closing sends nothing, and SendListener has no method for it, so the host is not told
        // the dialog was closed.
        closeButton.setOnClickListener((view) -> {
            dismiss();
        });
        return v;
    }

    private void onSendClick(View view) {
        // Uses the parent fragment's context when a parent exists, otherwise the activity; if that
        // context is null, the click is ignored and the dialog stays open.
        Context context = getParentFragment()==null ? getActivity() : getParentFragment().getContext();
        if (context==null) return;
        dismiss();
        // The switch states are read at click time and replace the initial showLog and showEmail
        // values.
        listener.onSend(context, subject, body, version, showLogin, showConfig, logSwitch.isChecked(), !emailSwitch.isChecked());
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // Break the bridge
    }
}
