/*
 * Exposes the children of the extended login dialog (R.layout.dialog_login).
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garratro.billet.commonlib.R;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;

public final class LoginDialogBinding {
    private final View rootView;

    public final TextView hostCaption;
    public final MessageBar messageBar;
    public final CommonText loginInput;
    public final CommonPassword passwordInput;
    public final SpinnerString hostSpinner;
    public final CommonButtonLight cancelButton;
    public final CommonButtonLight loginButton;

    /**
     * Every child is looked up once here, so a layout missing any of these ids fails when the
     * binding is built rather than later through a null field.
     */
    private LoginDialogBinding(View rootView) {
        this.rootView = rootView;
        hostCaption = find(rootView, R.id.login_host_caption);
        messageBar = find(rootView, R.id.login_message_bar);
        loginInput = find(rootView, R.id.login_input);
        passwordInput = find(rootView, R.id.login_password_input);
        hostSpinner = find(rootView, R.id.login_host_spinner);
        cancelButton = find(rootView, R.id.login_cancel_button);
        loginButton = find(rootView, R.id.login_button);
    }

    /**
     * T is inferred from the field being assigned, so a view of the wrong class fails with a cast
     * error at that assignment; a missing id throws NullPointerException naming the resource
     * entry.
     */
    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }

    public View getRoot() {
        return rootView;
    }

    public static LoginDialogBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's layout_* attributes have no parent
        // to apply to, and the caller must place getRoot() into the dialog itself.
        return new LoginDialogBinding(inflater.inflate(R.layout.dialog_login, null, false));
    }
}
