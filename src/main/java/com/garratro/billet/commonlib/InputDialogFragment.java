/*
 * Shows a full-screen dialog that asks for one numeric value and reports the outcome to whichever
 * host implements InputListener. newInstance packs the settings into the argument bundle, onAttach
 * finds the host (the activity first, then the parent fragment), onCreate copies the arguments
 * into fields, and onCreateView fills the views from those fields and wires the buttons.
 * Confirming parses the text and asks the listener to validate it. The dialog only dismisses and
 * reports the value when both steps succeed; failures are shown in the message bar. The listener
 * reference lives from onAttach to onDetach.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;

public class InputDialogFragment extends AppCompatDialogFragment {

    /**
     * Every callback gets back the code given to newInstance, so one host can tell several dialogs
     * apart. validateValue returns error text to reject a value, or null or empty text to accept
     * it.
     */
    public interface InputListener {
        void onValueConfirmed(int code, double value);
        void onCancelled(int code);
        String validateValue(int code, double value);
    }

    private int code;
    private String title;
    private String message;
    private String label;
    private double defaultValue;
    private boolean mandatory;

    private CommonText input;
    private MessageBar messageBar;

    private InputListener listener;

    private final View.OnClickListener confirmClickListener = view -> onConfirmClicked(view);

    /**
     * Checks run in order: mandatory-but-empty (invalid state, no message), then parsing, then the
     * listener's validation. Nothing happens while there is no listener or no view. A
     * non-mandatory empty field still fails, because Double.parseDouble("") throws, so it gets the
     * invalid-number message. Input such as "12,5" fails in the same way.
     */
    private void onConfirmClicked(View v){
        double dValue = 0;
        if(listener != null && input != null){
            if(mandatory && TextUtils.isEmpty(input.getText())){
                input.clearFocus();
                input.showInvalidState();
                return;
            }
            try{
                dValue = Double.parseDouble(input.getText());
            }catch (NumberFormatException e){
                input.clearFocus();
                input.showInvalidState();
                showError(getString(ResourceIds2.invalidNumberError));
                return;
            }
            String errorText = listener.validateValue(code, dValue);
            if(!TextUtils.isEmpty(errorText)) {
                input.clearFocus();
                input.showInvalidState();
                showError(errorText);
                return;
            }
            // The dialog is dismissed before the host is told the value.
            dismiss();
            listener.onValueConfirmed(code, dValue);
        }
    }

    /**
     * Only wired up when the dialog is not mandatory, since the cancel button is hidden otherwise.
     */
    private void onCancelClicked(View v){
        dismiss();
        listener.onCancelled(code);
    }

    /**
     * Keeping the settings in the argument bundle lets the framework recreate the fragment with
     * the same configuration.
     */
    public static InputDialogFragment newInstance(int code, String title, String message,
                                                  String label, double defaultValue, boolean mandatory){
        Bundle args = new Bundle();
        args.putInt("argCode", code);
        args.putString("argTitle", title);
        args.putString("argMessage", message);
        args.putString("argLabel", label);
        args.putDouble("argDefault", defaultValue);
        args.putBoolean("argMandatory", mandatory);
        InputDialogFragment fragment = new InputDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showError(String text) {
        if(messageBar != null){
            messageBar.setText(text);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object tmp = context;
        // Throws unless the activity or the parent fragment implements InputListener; the activity
        // wins when both do.
        if (!(context instanceof InputListener)){
            if(!(getParentFragment() instanceof InputListener)){
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        InputListener.class.getSimpleName() +
                        " implementation.");
            }
            tmp = getParentFragment();
        }
        listener = ((InputListener) tmp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);

        // Without arguments the fields keep Java defaults: code 0, null texts, 0.0 default and not
        // mandatory.
        if(getArguments() != null){
            code = getArguments().getInt("argCode");
            title = getArguments().getString("argTitle");
            message = getArguments().getString("argMessage");
            label = getArguments().getString("argLabel");
            defaultValue = getArguments().getDouble("argDefault");
            mandatory = getArguments().getBoolean("argMandatory");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.inputDialog, null);

        TextView titleView = rootView.findViewById(ViewIds.inputDialogTitle);
        titleView.setText(title);

        messageBar = rootView.findViewById(ViewIds.inputDialogMessageBar);
        TextView messageView = rootView.findViewById(ViewIds.inputDialogMessage);
        messageView.setText(message);

        input = rootView.findViewById(ViewIds.inputDialogInput);
        input.setLabel(label);
        // A default of exactly 0.0 leaves the field empty. The tolerance means 5.00002 rounds to 5
        // (difference 0.00002 < 0.0001) and shows "5", while 5.5 shows "5.5".
        if(defaultValue != 0.0){
            // Whole numbers are shown without a fractional part
            if (Math.abs(defaultValue - Math.round(defaultValue)) < 0.0001)
                input.setText(Math.round(defaultValue) + "");
            else
                input.setText(defaultValue + "");
        }

        CommonButtonLight confirmCtl = rootView.findViewById(ViewIds.inputDialogConfirm);
        confirmCtl.setOnClickListener(confirmClickListener);

        CommonButtonLightAccent cancelCtl = rootView.findViewById(ViewIds.inputDialogCancel);
        // A mandatory dialog can't be cancelled, so the host never gets onCancelled from it.
        if (mandatory)
            cancelCtl.setVisibility(View.GONE);
        else
            cancelCtl.setOnClickListener(view -> onCancelClicked(view));

        CommonButtonLightAccent closeCtl = rootView.findViewById(ViewIds.inputDialogClose);
        // Close dismisses without calling either listener method.
        closeCtl.setOnClickListener(view -> dismiss());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
