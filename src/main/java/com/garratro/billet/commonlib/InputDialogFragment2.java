/*
 * Shows a full-screen dialog that asks for one value and reports the result to a listener found at
 * attach time. newInstance packs the request id, NfcTag, texts, input type and mandatory flag into
 * the arguments Bundle. onCreate copies them into fields, and onCreateView pushes them into the
 * views and wires the buttons. Confirm runs the mandatory check, then the listener's
 * validateInput, and only then dismisses and calls onInputConfirmed; Skip dismisses and calls
 * onInputSkipped. The host Activity or parent fragment must implement InputDialogListener, or
 * attaching throws.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.NfcTag;

public class InputDialogFragment2 extends AppCompatDialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; the click handlers call it without a null check, so
     * they depend on running only while the fragment is attached.
     */
    private InputDialogListener listener;

    /**
     * Echoed back in every callback so that one listener can tell several of these dialogs apart.
     */
    private int requestId;
    /**
     * Passed through untouched to onInputConfirmed and onInputSkipped; it is null when newInstance
     * was given null.
     */
    private NfcTag tag;

    private String title;
    private String message;
    private String label;
    private String defaultValue;
    /**
     * When true, Confirm rejects empty text and the Skip button is hidden, so the user can only
     * confirm a non-empty value or close with the dismiss button.
     */
    private boolean mandatory;
    private int inputType;

    private MessageBar messageBar;
    private CommonText input;

    public InputDialogFragment2() {
    }

    private void onConfirmClick(View v) {
        // Empty here covers both null and zero-length text; the listener is not consulted, and
        // only the field's error state is shown, with nothing written to the message bar.
        if (mandatory && TextUtils.isEmpty(input.getText())) {
            this.input.clearFocus();
            this.input.showError();
            return;
        }

        // A null or empty return means the value is accepted; any other string keeps the dialog
        // open and is shown in the message bar, e.g. a return of "Too short" shows that text under
        // an errored field.
        String msg = listener.validateInput(requestId, input.getText());
        if (!TextUtils.isEmpty(msg)) {
            this.input.clearFocus();
            this.input.showError();
            this.messageBar.setText(msg);
            return;
        }
        // Dismissal is requested before the callback; onDetach, which clears listener, runs later
        // when the fragment transaction executes, so the call below still has its listener.
        dismiss();
        listener.onInputConfirmed(requestId, tag, input.getText());
    }

    /**
     * Only reachable when mandatory is false, because onCreateView attaches this handler only in
     * that case.
     */
    private void onSkipClick(View v) {
        dismiss();
        listener.onInputSkipped(requestId, tag);
    }

    private final View.OnClickListener okClickListener = this::onConfirmClick;

    /**
     * Every value goes into the Bundle rather than into fields, so the values come back when the
     * system recreates the fragment through the empty constructor.
     */
    public static InputDialogFragment2 newInstance(
            int id,
            NfcTag nfcTag,
            String title,
            String message,
            String label,
            String defaultValue,
            int inputType,
            boolean mandatory) {
        Bundle args = new Bundle();
        args.putInt("argId", id);
        args.putParcelable("argTag", nfcTag);
        args.putString("argTitle", title);
        args.putString("argMessage", message);
        args.putString("argLabel", label);
        args.putString("argDefault", defaultValue);
        args.putInt("argInputType", inputType);
        args.putBoolean("argMandatory", mandatory);
        InputDialogFragment2 frag = new InputDialogFragment2();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Same as newInstance, with the input type fixed to plain text.
     */
    public static InputDialogFragment2 newTextInstance(
            int id,
            NfcTag nfcTag,
            String title,
            String message,
            String label,
            String defaultValue,
            boolean mandatory) {
        return newInstance(id,
                nfcTag,
                title,
                message,
                label,
                defaultValue,
                InputType.TYPE_CLASS_TEXT,
                mandatory);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host Activity wins: the parent fragment is checked only when the context does not
        // implement the interface.
        Object listener = context;
        if (!(context instanceof InputDialogListener)) {
            if (!(getParentFragment() instanceof InputDialogListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + InputDialogListener.class.getSimpleName() + " implementation.");
            }
            listener = getParentFragment();
        }
        this.listener = (InputDialogListener) listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without a Bundle the fields keep their defaults: request id 0, null texts and tag,
            // mandatory false and input type 0.
            this.requestId = getArguments().getInt("argId");
            this.tag = getArguments().getParcelable("argTag");
            this.title = getArguments().getString("argTitle");
            this.message = getArguments().getString("argMessage");
            this.label = getArguments().getString("argLabel");
            this.defaultValue = getArguments().getString("argDefault");
            // Falls back to plain text only when the key is missing; newInstance always sets it.
            this.inputType = getArguments().getInt("argInputType", InputType.TYPE_CLASS_TEXT);
            this.mandatory = getArguments().getBoolean("argMandatory");
        }
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the layout_ attributes on the layout's root view are not
        // applied.
        View view = inflater.inflate(LayoutRes.inputDialog, null);
        this.messageBar = view.findViewById(ViewIds.messageBarId);
        ((TextView) view.findViewById(ViewIds.titleViewId)).setText(title);
        ((TextView) view.findViewById(ViewIds.messageViewId)).setText(message);
        this.input = view.findViewById(ViewIds.inputViewId);
        this.input.setLabel(this.label);
        // The default value pre-fills the field, so a mandatory dialog with a non-empty default
        // can be confirmed without typing.
        this.input.setText(this.defaultValue);
        this.input.setInputType(this.inputType);
        view.findViewById(ViewIds.confirmButtonId).setOnClickListener(okClickListener);

        CommonButtonLightAccent btnSkip = view.findViewById(ViewIds.skipButtonId);
        if (mandatory) {
            btnSkip.setVisibility(View.GONE);
        } else {
            btnSkip.setOnClickListener(this::onSkipClick);
        }

        view.findViewById(ViewIds.dismissButtonId).setOnClickListener(v -> dismiss());
        // The dismiss button wired above closes the dialog without calling the listener, so on
        // that path neither a confirm nor a skip is reported.
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that a detached fragment no longer holds a reference to its host.
        this.listener = null;
    }

    @Override
    public String toString() {
        // Prints the class name only, which is the same for every instance whatever its request id
        // or tag.
        return getClass().getSimpleName();
    }

    /**
     * Implemented by the host Activity or parent fragment; validateInput is called before
     * onInputConfirmed and can stop it.
     */
    public interface InputDialogListener {
        void onInputConfirmed(int requestId, NfcTag forTag, String input);
        String validateInput(int requestId, String input);
        void onInputSkipped(int requestId, NfcTag forTag);
    }
}
