/*
 * Shows a dialog with a header, a message, a switch and a row of buttons built at run time from a
 * string array, then reports the chosen button index or a cancellation. newInstance stores the
 * settings as arguments, onCreate reads them, and onCreateView adds one button per label to the
 * footer. A click calls onChoiceMade and sets chosen before dismissing, and onDismiss calls
 * onCancelled only while chosen is false, so a click never also yields onCancelled.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.ui.binding.SwitchFooterBinding;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Dialog allowing to make a choice among several options
 * <p>The usual way to show the dialog is like this:
 * <pre>
 * ChoiceDialogFragment fragment = ChoiceDialogFragment.newInstance(...);
 * fragment.show(childFragmentManager, ChoiceDialogFragment.class.getSimpleName());
 * </pre>
 * Note that fragment.newInstance method requires dialogId parameter similar to common Android routine.
 * The same dialogId will be presented in the following call {@link ChoiceListener#onChoiceMade(int, int, boolean)}
 * or {@link ChoiceListener#onCancelled(int, boolean)}
 * after dialog dismissed.
 * <p>To listen to dialog selection, your fragment or an activity must implement {@link ChoiceListener}.
 * If ChoiceListener is implemented by parent fragment, the listener fragment is this parent fragment.
 * If ChoiceListener is implemented by activity, the listener fragment is this activity instance.
 */
public class ChoiceDialogFragment extends AppCompatDialogFragment {

    /*
     * Views
     */
    private SwitchAccent checkBox;

    /*
     * Parameters
     */
    private int dialogId;
    private String header;
    private String message;
    private String checkboxLabel;
    private boolean checked;
    /**
     * Labels in display order; each position becomes a button's tag and the reported choice.
     * onCreateView reads its length, so it must be non-null.
     */
    private String[] buttons;
    /**
     * Index of the button drawn as CommonButtonLight; every other button is
     * CommonButtonLightAccent, and an index outside the array makes all of them accent.
     */
    private int defaultIndex;

    /*
     * Listener
     */
    private ChoiceListener listener;

    /*
     * Callback flag
     */
    private boolean chosen = false;

    /*
     * Listener for the choice buttons
     */
    private final View.OnClickListener clickListener = this::onButtonClick;

    /**
     * Interface to be implemented either in Fragment(parent in case of fragments) or in activity.
     */
    public interface ChoiceListener {
        /**
         * choice is the pressed button's index in the buttons array; checked is the switch state
         * at that moment.
         */
        void onChoiceMade(int dialogId, int choice, boolean checked);
        /**
         * Called when the dialog closes without a button press, for example on back press; the
         * switch state is still reported.
         */
        void onCancelled(int dialogId, boolean checked);
    }

    /**
     * Allow to pass the arguments in the bundle
     */
    public static ChoiceDialogFragment newInstance(int dialogId, String header, String message,
                                                   String checkboxLabel, boolean checked,
                                                   String[] buttons, int defaultIndex) {
        Bundle args = new Bundle();
        args.putInt("argDialogId", dialogId);
        args.putString("argHeader", header);
        args.putString("argMessage", message);
        args.putString("argCheckbox", checkboxLabel);
        args.putBoolean("argChecked", checked);
        // The array is stored as given; an empty array gives a dialog with no buttons.
        args.putStringArray("argButtons", buttons);
        args.putInt("argDefaultIndex", defaultIndex);
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, as in AlertDialogFragment,
        // and a host that implements neither makes attaching fail at once with a RuntimeException.
        if (getParentFragment() instanceof ChoiceListener) {
            listener =(ChoiceListener) getParentFragment();
        } else if (context instanceof ChoiceListener) {
            listener = (ChoiceListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName()+" can be attached only to "+ ChoiceListener.class.getSimpleName()+" implementation.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
        if (getArguments() != null) {
            dialogId = getArguments().getInt("argDialogId");
            header = getArguments().getString("argHeader");
            message = getArguments().getString("argMessage");
            checkboxLabel = getArguments().getString("argCheckbox");
            checked = getArguments().getBoolean("argChecked");
            buttons = getArguments().getStringArray("argButtons");
            defaultIndex = getArguments().getInt("argDefaultIndex");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 8 dp and 14 sp are turned into pixels through the application context; the button text
        // size receives that pixel value.
        final int margin = ViewUtils.dpToPx(App.getContext(), 8);
        final int btnFontSize = ViewUtils.spToPx(App.getContext(), 14);
        SwitchFooterBinding binding = SwitchFooterBinding.inflate(inflater);
        binding.header.setText(header);
        binding.text.setText(message);
        checkBox = binding.toggle;
        checkBox.setText(checkboxLabel);
        checkBox.setChecked(checked);
        LinearLayout footer = binding.footer;
        FrameLayout button;
        // With three labels, button 0 gets an 8 dp right margin, button 1 gets 8 dp on both sides
        // and button 2 an 8 dp left margin, with a gap view after buttons 0 and 1.
        for (int i=0; i<buttons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // With a single label only this branch runs, so that button gets only a right margin.
            if (i==0) {
                params.setMargins(0, 0, margin, 0);
            } else if (i==buttons.length-1) {
                params.setMargins(margin, 0, 0, 0);
            } else {
                params.setMargins(margin, 0, margin, 0);
            }
            if (i==defaultIndex) {
                button = new CommonButtonLight(getContext());
                button.setLayoutParams(params);
                // The tag carries the index back to onButtonClick, where it becomes the choice.
                button.setTag(i);
                ((CommonButtonLight)button).setText(buttons[i]);
                ((CommonButtonLight)button).setTextSize(btnFontSize);
                button.setOnClickListener(clickListener);
            } else {
                button = new CommonButtonLightAccent(getContext());
                button.setLayoutParams(params);
                button.setTag(i);
                ((CommonButtonLightAccent)button).setText(buttons[i]);
                ((CommonButtonLightAccent)button).setTextSize(btnFontSize);
                button.setOnClickListener(clickListener);
            }
            footer.addView(button);
            if (i<buttons.length-1) {
                // Zero-width gaps with weight 1 share the row's leftover width equally, pushing
                // the buttons apart so the first and last sit at the edges.
                LinearLayout.LayoutParams gapParams = new LinearLayout.LayoutParams(0, 1);
                gapParams.weight = 1f;
                View gap = new View(getContext());
                gap.setLayoutParams(gapParams);
                footer.addView(gap);
            }
        }
        return binding.getRoot();
    }

    private void onButtonClick(View v) {
        // Without a listener the click is ignored and the dialog stays open.
        if (listener!=null) {
            chosen =true; // this should be before dismiss!!!
            // Reads back the Integer index set as the tag in onCreateView.
            Integer choice = (Integer)(v.getTag());
            listener.onChoiceMade(dialogId, choice, checkBox.isChecked());
            // The listener hears the choice before dismiss(), and chosen is already true by the
            // time onDismiss runs.
            dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null; // Break the bridge
    }
    
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal not caused by a button, such as back press or outside touch, is reported as
        // onCancelled; setCancelable is never called here, so those stay enabled.
        if (!chosen) {
            listener.onCancelled(dialogId, checkBox.isChecked());
        }
    }
}
