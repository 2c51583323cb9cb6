/*
 * Lets the user edit the stored profile: first and last name, email, gender and a photo. onCreate
 * loads the stored profile; onCreateView binds the views and styles the photo, and populateFields
 * fills the fields and wires the buttons 100 ms later. Save checks the names, copies the fields
 * into the profile, stores the photo locally and sends updateProfile. On success the result is
 * merged with the stored copy, the dialog closes and the listener is told. Picking a photo goes
 * through a storage permission request (code 22) and a gallery chooser (code 21), then a child
 * CropImageDialog whose result comes back through onCropped.
 */
package com.garratro.billet.clientv2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.garratro.billet.clientv2.tiles.CropImageDialog;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;
import binding.UserProfileDialogBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * User profile edit screen.
 */
public class UserProfileDialog extends AppCompatDialogFragment
        implements CropImageDialog.CropListener {

    /**
     * Implemented by the host activity or a parent fragment; it receives the profile object after
     * the server accepts the update.
     */
    public interface ProfileListener {
        void onProfileSaved(UserProfile profile);
    }

    private ImageView photoView;
    private MessageBar messageBar;
    private CommonText firstNameField;
    private CommonText lastNameField;
    private CommonText emailField;
    private SpinnerString genderSpinner;
    private CommonButtonLightAccent cancelButton;
    private CommonButtonLight saveButton;
    private ProfileListener listener;

    /**
     * The one profile instance edited in place by save and handed to the listener; it is loaded
     * once in onCreate.
     */
    private UserProfile profile;

    private final View.OnClickListener cancelClickListener = this::onCancelClicked;

    private final View.OnClickListener saveClickListener = v -> {
        // Returns early when detached or when there is no listener, since the result could not be
        // delivered.
        if (getContext() == null || listener == null) {
            return;
        }

        // Names are required and checked in order; the first empty one gets focus, an invalid mark
        // and a message, and nothing is sent.
        if (TextUtils.isEmpty(firstNameField.getText())) {
            firstNameField.requestInputFocus();
            firstNameField.showInvalid();
            showError(R.string.err_enter_first_name);
            return;
        }

        if (TextUtils.isEmpty(lastNameField.getText())) {
            lastNameField.requestInputFocus();
            lastNameField.showInvalid();
            showError(R.string.err_enter_last_name);
            return;
        }

        profile.firstName = firstNameField.getText();
        profile.lastName = lastNameField.getText();

        // Gender is chosen by comparing the selected text with the localized labels; the empty
        // first item, or anything else, means no gender.
        if (genderSpinner.getItem().equals(getString(R.string.gender_male))) {
            profile.setMale();
        } else if (genderSpinner.getItem().equals(getString(R.string.gender_female))) {
            profile.setFemale();
        } else {
            profile.setNoGender();
        }

        profile.email = emailField.getText();

        // The photo is stored when the view holds a bitmap drawable; after clearing, the drawable
        // is a BitmapDrawable with no bitmap, so storePhoto gets null and deletes the stored photo.
        // The photo is stored before the request and separately from it.
        if (photoView.getDrawable() instanceof BitmapDrawable) {
            UserProfile.storePhoto(getContext(), ((BitmapDrawable) photoView.getDrawable()).getBitmap());
        }

        RetrofitClient.ApiCallback<Void> callback = this::onSaveResult;

        saveButton.showProgress();
        RetrofitClient.getInstance()
                .updateProfile(profile, callback);
    };

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onSaveResult(Void result, AuthException error) {
        // Guards against a response arriving after the dialog has been detached.
        if (getContext() == null) {
            return;
        }

        saveButton.setEnabled(true);

        // Any transport error shows the generic network message, whatever its cause.
        if (error != null) {
            showError(R.string.err_network);
            return;
        }

        // Merged with the stored profile only after the server accepts it, then the dialog is
        // dismissed before the listener is called.
        UserProfile.mergeWithStored(profile);

        dismiss();
        listener.onProfileSaved(profile);
    }

    private void onPickPhotoClicked(View view) {
        openImagePicker();
    }

    private void requestStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 22 is matched in onRequestPermissionsResult.
        requestPermissions(permissions, 22);
    }

    private boolean hasStoragePermission() {
        // True only when the check's result equals PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static UserProfileDialog newInstance() {
        UserProfileDialog fragment = new UserProfileDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs 100 ms after view creation, so the save and cancel buttons do nothing before then; it
     * does nothing if the view or context is already gone.
     */
    private void populateFields() {
        if (getContext() == null || getView() == null) {
            return;
        }

        List<String> genders = new ArrayList<>();
        // The empty entry stands for an unset gender and is selected when the profile is neither
        // male nor female.
        genders.add("");
        genders.add(getString(R.string.gender_male));
        genders.add(getString(R.string.gender_female));
        genderSpinner.setItems(genders);

        String activeGender = "";

        if (profile.isMale()) {
            activeGender = getString(R.string.gender_male);
        } else if (profile.isFemale()) {
            activeGender = getString(R.string.gender_female);
        }
        genderSpinner.selectItem(activeGender);

        firstNameField.setText(profile.firstName);
        lastNameField.setText(profile.lastName);
        emailField.setText(profile.email);

        cancelButton.setOnClickListener(cancelClickListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    private void openImagePicker() {
        // Without permission it asks and returns; the grant callback calls this method again.
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return;
        }

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");

        // Request code 21 is matched in onActivityResult.
        startActivityForResult(
                Intent.createChooser(pickIntent,
                        getString(R.string.msg_open_image_from)), 21);
    }

    public void showError(@StringRes int errMessage) {
        if (messageBar != null) {
            messageBar.setText(errMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick opens the crop dialog; it is shown in the child fragment manager.
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            CropImageDialog.newInstance(data.getData())
                    .show(getChildFragmentManager(), CropImageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is checked first, then a parent fragment; any other host throws at
        // attach time.
        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        } else if (getParentFragment() instanceof ProfileListener) {
            listener = (ProfileListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + ProfileListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        // Each new dialog instance starts from the stored profile; unsaved edits to a previous
        // instance are not kept.
        profile = UserProfile.getStored();
    }

    @Override
    public void onCropped(Bitmap croppedBitmap) {
        // A null crop leaves the current photo unchanged.
        if (croppedBitmap == null) {
            return;
        }
        // The radius is half the height, so a 200 px tall square bitmap gets a radius of 100 and
        // becomes a circle.
        photoView.setImageBitmap(ViewUtils.toRoundedBitmap(croppedBitmap, croppedBitmap.getHeight() / 2));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_user_profile, container, false);
        UserProfileDialogBinding binding = UserProfileDialogBinding.bind(rootView);

        messageBar = binding.messageBar;
        photoView = binding.photo;

        // Styling profile photo borders:
        GradientDrawable photoBorder = new GradientDrawable();
        photoBorder.setShape(GradientDrawable.OVAL);
        // Oval background in the accent color; the fill gets a smaller alpha argument (64) than
        // the 3 dp stroke (112).
        photoBorder.setColor(ViewUtils.withAlpha(SettingsManager.getInstance().getAccentColor(), 64));
        photoBorder.setStroke(ViewUtils.dpToPx(photoView.getContext(), 3), ViewUtils.withAlpha(SettingsManager.getInstance().getAccentColor(), 112));
        photoView.setBackground(photoBorder);
        photoView.setImageBitmap(UserProfile.getStoredPhoto(photoView.getContext()));

        binding.photoButton.setOnClickListener(this::onPickPhotoClicked);
        // Clearing only empties the view; the stored photo changes only on save.
        binding.clearPhotoButton.setOnClickListener(v -> photoView.setImageBitmap(null));

        firstNameField = rootView.findViewById(R.id.d_user_profile_name_first);
        lastNameField = rootView.findViewById(R.id.d_user_profile_name_last);
        emailField = rootView.findViewById(R.id.d_user_profile_contact_email);
        genderSpinner = rootView.findViewById(R.id.d_user_profile_personal_gender);
        cancelButton = rootView.findViewById(R.id.d_user_profile_btn_cancel);
        saveButton = rootView.findViewById(R.id.d_user_profile_btn_save);

        rootView.postDelayed(this::populateFields, 100);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 22) {
            // Opens the picker only when exactly one result came back and it is granted. A denial,
            // or any other request code, falls through to the permission error.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
                return;
            }
        }

        showError(R.string.err_gallery_permission_not_granted);
    }

    @NonNull
    @Override
    public String toString() {
        // Returns only the simple class name.
        return getClass().getSimpleName();
    }
}
