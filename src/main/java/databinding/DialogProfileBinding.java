/*
 * Typed access to the dialog_profile layout (PersonProfileDialog): the passenger's names, main
 * document, e-mail, gender, other document and the save and cancel buttons.
 */
package databinding;

import android.view.View;
import android.widget.RelativeLayout;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.saptco.android.afct.R;

/**
 * Unlike the other bindings, this one has no inflate method; the caller inflates the dialog layout
 * and passes its root to bind.
 */
public final class DialogProfileBinding {
    private final RelativeLayout rootView;
    public final TextViewDialogHeader title;
    public final MessageBar errorBar;
    public final SwitchAccent foreignerSwitch;
    public final CommonText firstName;
    public final CommonText middleName;
    public final CommonText lastName;
    public final SwitchAccent passportSwitch;
    public final CommonText mainDocNumber;
    public final CommonText email;
    public final SpinnerString gender;
    public final SpinnerString documentType;
    public final CommonText documentNumber;
    public final CommonButtonLightAccent cancelButton;
    public final CommonButtonLight saveButton;

    private DialogProfileBinding(View root) {
        // The cast throws ClassCastException if the layout's root is not a RelativeLayout. No view
        // lookup below is checked, so any field is simply null when its id is missing, with no
        // exception.
        rootView = (RelativeLayout) root;
        title = root.findViewById(R.id.d_profile_title);
        // This id has no d_profile_ prefix; if the layout holds more than one view with it,
        // findViewById returns the first one it finds in the tree.
        errorBar = root.findViewById(R.id.common_msg_error);
        foreignerSwitch = root.findViewById(R.id.d_profile_switch_foreigner);
        firstName = root.findViewById(R.id.d_profile_first_name);
        middleName = root.findViewById(R.id.d_profile_middle_name);
        lastName = root.findViewById(R.id.d_profile_last_name);
        passportSwitch = root.findViewById(R.id.d_profile_switch_passport);
        mainDocNumber = root.findViewById(R.id.d_profile_main_doc_number);
        email = root.findViewById(R.id.d_profile_email);
        gender = root.findViewById(R.id.d_profile_gender);
        documentType = root.findViewById(R.id.d_profile_doc_type);
        documentNumber = root.findViewById(R.id.d_profile_doc_number);
        cancelButton = root.findViewById(R.id.d_profile_btn_cancel);
        saveButton = root.findViewById(R.id.d_profile_btn_save);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Does no checking of its own, so a wrong or missing view shows up later as a
     * ClassCastException here or a NullPointerException where a field is used.
     */
    public static DialogProfileBinding bind(View root) {
        return new DialogProfileBinding(root);
    }
}
