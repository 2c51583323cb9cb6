/*
 * Shows a modal alert with a title, a message, a button carrying the OK label and an optional
 * second button, then reports which button closed it. newInstance packs every setting into the
 * arguments bundle, onCreate unpacks them into fields, and onCreateView binds them to the inflated
 * widgets. The listener is found in onAttach, told in onViewCreated that the widgets exist, and
 * told in onDismiss which flag was set; onDetach clears it so a detached host gets no callbacks.
 */
package com.garratro.billet.commonlib;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * This class is a DialogFragment that displays a dialog alert.
 * <p>The usual way to show the dialog is like this:
 * <pre>
 * AlertDialogFragment fragment = AlertDialogFragment.newInstance(...);
 * fragment.setTextSize(...);
 * fragment.show(childFragmentManager, AlertDialogFragment.class.getSimpleName());
 * </pre>
 * Note that newInstance method requires dialogId parameter similar to common Android routine.
 * The same dialogId will be presented in the following call {@link AlertListener#onDialogDismissed(int, boolean, boolean, Bundle)}
 * after dialog dismissed.
 * <p>To listen to dialog alert result your fragment or an activity must implement {@link AlertListener}.
 * If AlertListener is implemented by parent fragment, the listener fragment is this parent fragment.
 * If AlertListener is implemented by activity, the listener fragment is this activity instance.
 */
public class AlertDialogFragment extends AppCompatDialogFragment {

    /* Listener and its id */
    private AlertListener listener;
    /**
     * Echoed unchanged in both listener callbacks so one host can tell several alerts apart; stays
     * 0 when no arguments were set.
     */
    private int dialogId;

    /* Parameters */
    private String title;
    private String message;
    private String okLabel;
    /**
     * Only decides whether cancelButton is VISIBLE or GONE; when false, the button with the OK
     * label is the only one that can be pressed.
     */
    private boolean showCancel;

    /* Transit bundle returned to the listener on dismissal. */
    private Bundle transit;

    /* Widgets */
    private TextView titleView;
    private TextView messageView;
    /**
     * okButton shows okLabel.
     */
    private CommonButtonLight okButton;
    private CommonButtonLightAccent cancelButton;

    /* Save the dialog selection until dialog fully dismissed */
    private boolean cancelClicked = false;
    /**
     * Both stay false when the dialog closes by back press or outside touch, which is possible
     * only if cancelable was true, so the listener then receives false, false.
     */
    private boolean okClicked = false;

    /**
     * Pass the dialog fragment parameters in the bundle before attaching the fragment
     */
    public static AlertDialogFragment newInstance(int dialogId, String title, String message, String okLabel, boolean cancelable, boolean showCancel, Bundle transit) {
        // Settings travel in the arguments bundle, so the framework can recreate the fragment with
        // the same values after a configuration change.
        Bundle args = new Bundle();
        args.putInt("argId", dialogId);
        args.putString("argTitle", title);
        args.putString("argMessage", message);
        args.putString("argLabelBtnOk", okLabel);
        // argDismiss feeds setCancelable and decides whether back press and outside touch may
        // close the dialog; argCancel only shows the second button.
        args.putBoolean("argDismiss", cancelable);
        args.putBoolean("argCancel", showCancel);
        args.putBundle("argTransit", transit);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The interface to be implemented in a fragment or an activity
     */
    public interface AlertListener {
        /**
         * Invoked when dialog view is created.
         * <p>Good place to update the dialog immediately after its creation, e.g. set font sizes.
         */
        void onDialogReady(int dialogId, AlertDialogFragment dialog);

        /**
         * Invoked when dialog is dismissed
         *
         * @param dialogId id set when the dialog was created
         * @param cancelled 'true' when the button shown only with the cancel option is pressed
         * @param confirmed 'true' when the button carrying the OK label is pressed
         * @param transit optional bundle set when the dialog was created
         */
        void onDialogDismissed(int dialogId, boolean cancelled, boolean confirmed, Bundle transit);

    }

    /**
     * Set font size of all labels in the dialog layout
     */
    public void setTextSize(int fontSize) {
        // Precondition: onCreateView must have run, or these widget fields are still null. Labels
        // take the size as sp, while the buttons get it after conversion by ViewUtils.spToPx.
        titleView.setTextSize(COMPLEX_UNIT_SP, fontSize);
        messageView.setTextSize(COMPLEX_UNIT_SP, fontSize);
        okButton.setTextSize(ViewUtils.spToPx(okButton.getContext(), fontSize));
        cancelButton.setTextSize(ViewUtils.spToPx(okButton.getContext(), fontSize));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, so if both implement AlertListener
        // only the parent is notified; if neither does, listener stays null and no callbacks are
        // made.
        if (getParentFragment() instanceof AlertListener) {
            listener = (AlertListener) getParentFragment();
        } else if (context instanceof AlertListener) {
            listener = (AlertListener) context;
        } // Else - no listener
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the texts stay null, the id is 0, the second button is hidden and
        // cancelability is left unchanged.
        if (getArguments() != null) {
            dialogId = getArguments().getInt("argId");
            title = getArguments().getString("argTitle");
            message = getArguments().getString("argMessage");
            okLabel = getArguments().getString("argLabelBtnOk");
            showCancel = getArguments().getBoolean("argCancel");
            transit = getArguments().getBundle("argTransit");
            setCancelable(getArguments().getBoolean("argDismiss"));
        }
        // Set in onCreate so the style is in place before the framework builds the dialog window.
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.alertDialog, null);
        titleView = v.findViewById(ViewIds.titleId);
        titleView.setText(title);
        messageView = v.findViewById(ViewIds.messageId);
        messageView.setText(message);
        okButton = v.findViewById(ViewIds.okButtonId);
        // The OK-labelled button's press reaches the listener as confirmed.
        okButton.setOnClickListener(this::onOkClick);
        // A null okLabel keeps the text defined in the layout.
        if (okLabel!=null) {
            okButton.setText(okLabel);
        }
        cancelButton = v.findViewById(ViewIds.cancelButtonId);
        // This press reaches the listener as cancelled; dismiss() then leads to onDismiss, where
        // the flag is read.
        cancelButton.setOnClickListener((view) -> {
            cancelClicked = true;
            dismiss();
        });
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        return v;
    }

    /**
     * The flag is set before dismiss() so it is already true when onDismiss reports it.
     */
    private void onOkClick(View view) {
        okClicked = true;
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // Break the bridge
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal while attached, including back press; the two flags show which
        // button, if any, closed the dialog.
        if (listener != null) {
            listener.onDialogDismissed(dialogId, cancelClicked, okClicked, transit);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs right after onCreateView, so the widgets exist and the listener may call
        // setTextSize here.
        if (listener!=null) {
            listener.onDialogReady(dialogId, this);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
