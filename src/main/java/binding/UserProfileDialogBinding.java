/*
 * Holds direct, typed references to the child views of the user profile dialog, so callers read
 * fields instead of repeating view lookups. The only way to get an instance is bind, which checks
 * each required child under a given root view in a fixed order. It either returns a binding whose
 * public fields are all non-null or throws an exception that names the first ID it could not find.
 * Once built, the binding never changes its references.
 */
package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.saptco.android.afct.R;

/**
 * Every field is final and set once by the private constructor, so an instance always points at
 * the view tree it was bound to. A re-inflated tree needs a fresh call to bind.
 */
public final class UserProfileDialogBinding {
    /**
     * Holds the root after bind has cast it to LinearLayout; no method here returns it, so callers
     * keep their own reference to the root.
     */
    private final LinearLayout rootView;
    public final MessageBar messageBar;
    public final CommonButtonLightAccent cancelButton;
    public final LinearLayoutDialogFooter buttonContainer;
    public final CommonButtonRightIcon photoButton;
    public final CommonButtonRightIcon clearPhotoButton;
    public final CommonButtonLight saveButton;
    public final CommonText contactEmail;
    public final CommonText firstName;
    public final CommonText lastName;
    public final SpinnerString gender;
    public final ImageView photo;
    public final TextViewDialogHeader title;

    private UserProfileDialogBinding(LinearLayout rootView,
            MessageBar messageBar, CommonButtonLightAccent cancelButton,
            LinearLayoutDialogFooter buttonContainer,
            CommonButtonRightIcon photoButton,
            CommonButtonRightIcon clearPhotoButton,
            CommonButtonLight saveButton, CommonText contactEmail,
            CommonText firstName, CommonText lastName,
            SpinnerString gender, ImageView photo,
            TextViewDialogHeader title) {
        this.rootView = rootView;
        this.messageBar = messageBar;
        this.cancelButton = cancelButton;
        this.buttonContainer = buttonContainer;
        this.photoButton = photoButton;
        this.clearPhotoButton = clearPhotoButton;
        this.saveButton = saveButton;
        this.contactEmail = contactEmail;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.photo = photo;
        this.title = title;
    }

    /**
     * Looks up each required view under rootView with ViewBindings.findChildViewById. It assigns
     * the view's ID to id before each lookup, so when a lookup returns null, id still holds the ID
     * that failed. For example, if the layout lacks the save button, the first five lookups
     * succeed, id is left as R.id.d_user_profile_btn_save, and the exception message names that
     * resource.
     */
    public static UserProfileDialogBinding bind(View rootView) {
        int id;
        // The labeled block gives every failure one exit: break skips the constructor call and
        // lands on the error path below, so the throw is written once instead of after each of the
        // twelve checks.
        missingId: {
            id = R.id.common_msg_error;
            MessageBar messageBar = ViewBindings.findChildViewById(rootView, id);
            if (messageBar == null) {
                break missingId;
            }

            id = R.id.d_user_profile_btn_cancel;
            CommonButtonLightAccent cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.d_user_profile_btn_container;
            LinearLayoutDialogFooter buttonContainer = ViewBindings.findChildViewById(rootView, id);
            if (buttonContainer == null) {
                break missingId;
            }

            id = R.id.d_user_profile_btn_photo;
            CommonButtonRightIcon photoButton = ViewBindings.findChildViewById(rootView, id);
            if (photoButton == null) {
                break missingId;
            }

            id = R.id.d_user_profile_btn_photo_clear;
            CommonButtonRightIcon clearPhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (clearPhotoButton == null) {
                break missingId;
            }

            id = R.id.d_user_profile_btn_save;
            CommonButtonLight saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.d_user_profile_contact_email;
            CommonText contactEmail = ViewBindings.findChildViewById(rootView, id);
            if (contactEmail == null) {
                break missingId;
            }

            id = R.id.d_user_profile_name_first;
            CommonText firstName = ViewBindings.findChildViewById(rootView, id);
            if (firstName == null) {
                break missingId;
            }

            id = R.id.d_user_profile_name_last;
            CommonText lastName = ViewBindings.findChildViewById(rootView, id);
            if (lastName == null) {
                break missingId;
            }

            id = R.id.d_user_profile_personal_gender;
            SpinnerString gender = ViewBindings.findChildViewById(rootView, id);
            if (gender == null) {
                break missingId;
            }

            id = R.id.d_user_profile_photo;
            ImageView photo = ViewBindings.findChildViewById(rootView, id);
            if (photo == null) {
                break missingId;
            }

            id = R.id.d_user_profile_title;
            TextViewDialogHeader title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all twelve lookups returned non-null. The cast throws
            // ClassCastException if rootView is not a LinearLayout, so bind must be given the
            // layout's own root, not a parent or a child of it.
            return new UserProfileDialogBinding((LinearLayout) rootView, messageBar, cancelButton,
                    buttonContainer, photoButton, clearPhotoButton, saveButton, contactEmail,
                    firstName, lastName, gender, photo, title);
        }
        // getResourceName turns the numeric ID into its full resource name for a readable message;
        // it throws Resources.NotFoundException instead if the ID is not defined in the resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
