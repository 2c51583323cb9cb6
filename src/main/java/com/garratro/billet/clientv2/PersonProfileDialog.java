/*
 * Shows an editable profile for one TrainPerson and saves it to the server. newInstance packs the
 * person, the hide-cancel flag and an optional fixed email into arguments, and onCreate unpacks
 * them. onAttach resolves the listener and the language, and onCreateView binds the controls.
 * onViewStateRestored then fills the fields either from the person or from a saved snapshot. A
 * save click checks the fields in a fixed order, writes each accepted value into the same person
 * object and rejects duplicates found in the local box store. Only then does it call create or
 * update, and onPersonSaved copies the server's id back and hands the person to the listener.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import databinding.DialogProfileBinding;

import com.garratro.billet.commonlib.AccountRecoveryFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.SupportField;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class PersonProfileDialog extends AppCompatDialogFragment {

    private PersonProfileListener listener;
    /**
     * Unpacked in onCreate and dereferenced from onCreateView onward. onSaveClick writes accepted
     * values into it one by one, so a save that fails halfway leaves the earlier fields already
     * changed on this object.
     */
    private TrainPerson person;
    /**
     * When true, onCreateView hides the cancel button and makes the dialog non-cancelable, so only
     * a successful save closes it.
     */
    private boolean hideCancel;
    /**
     * When non-null, the email field shows this value read-only, and onViewStateRestored skips the
     * person's own email.
     */
    private String initialEmail;
    /**
     * Read from app_lang in onAttach, which runs before onCreateView fills the document type
     * spinner with names localized for it.
     */
    private String language;

    private MessageBar errorBar;
    private CommonButtonLightAccent cancelButton;
    private CommonButtonLight saveButton;

    private CommonText firstNameText;
    private CommonText middleNameText;
    private CommonText lastNameText;
    private CommonText mainDocNumberText;
    private SwitchAccent passportSwitch;
    private CommonText emailText;
    private SwitchAccent foreignerSwitch;
    private SpinnerString genderSpinner;
    private SpinnerString documentTypeSpinner;
    private CommonText documentNumberText;

    /**
     * True when AppUtils.extractDigits leaves a non-empty string; onSaveClick rejects a name
     * whenever this returns true.
     */
    private boolean containsDigits(String value) {
        return AppUtils.extractDigits(value).length() > 0;
    }

    /**
     * Kept as a field so onCreateView can also call it directly after preselecting a stored
     * document type.
     */
    private final LabeledSpinner.SelectListener<String> docTypeSelectListener = this::updateDocNumberVisibility;

    /**
     * A null name, or a name with no matching id, leaves the number field's visibility as it is.
     * Otherwise the field is hidden for a regular type and shown for any other.
     */
    private void updateDocNumberVisibility(String selectedName) {
        if (selectedName == null) return;
        String selectedType = SupportField.getIdByValue(selectedName);
        if (selectedType == null) return;
        documentNumberText.setVisibility(SupportField.isRegularByValue(selectedType) ? View.GONE : View.VISIBLE);
    }

    private final View.OnClickListener cancelClickListener = this::onCancelClick;

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Result callback shared by createPerson and updatePerson; it does nothing if the fragment is
     * no longer attached to a context. Error mapping: subCode 10 shows the server's own message,
     * subCode 9 shows the duplicate-type message, any other code except 500 uses toUserMessage,
     * and 500 shows the neutral message.
     */
    private void onPersonSaved(boolean newPerson, TrainPerson customer, AuthException error) {
        if (getContext() == null) {
            return;
        }
        saveButton.setEnabled(true);

        if (error != null) {
            if (error.subCode == 10) {
                showError(error.message);
            } else if (error.subCode == 9) {
                showErrorResource(R.string.err_person_with_same_type_exists);
            } else if (error.code != 500) {
                showError(error.toUserMessage(getContext()));
            } else {
                showErrorResource(R.string.err_server_neutral);
            }
        } else if (customer != null) {
            // Only id and personDatas are copied from the response, so the values the dialog just
            // wrote into person are kept.
            person.id = customer.id;
            person.personDatas = customer.personDatas;
            // The dialog is dismissed before the listener is told, so the listener receives the
            // person only after the dialog has closed.
            dismiss();
            listener.onPersonConfirmed(person, newPerson);
        } else {
            showErrorResource(R.string.err_server_neutral);
        }
    }

    private final View.OnClickListener saveClickListener = this::onSaveClick;

    /**
     * Returns at once without a context or listener, for example after onDetach. Checks run in a
     * fixed order and stop at the first failure, which gets focus, highlight and a message. The
     * order is document number, then first, middle and last name, then gender, main document,
     * email, and finally local duplicates.
     */
    private void onSaveClick(View v) {
        final Context context = getContext();
        if (context == null || listener == null) {
            return;
        }

        // Written before any check, so the foreigner flag stays on the person even when validation
        // then fails.
        person.setForeigner(foreignerSwitch.isChecked());

            // A non-regular document type needs a number; this is checked first, so it is reported
            // before any name error.
            if (documentTypeSpinner.getItem() != null && !SupportField.isRegularByValue(documentTypeSpinner.getItem()) && TextUtils.isEmpty(documentNumberText.getText())) {
            documentNumberText.focusInput();
            documentNumberText.highlightError();
            showErrorResource(R.string.err_enter_profile_doc_number);
            return;
        }
        // A non-regular type stores its id with the typed number, and a regular type stores its id
        // with an empty number. With no spinner item the stored profile document is left as it
        // was.
        if (documentTypeSpinner.getItem() != null && !SupportField.isRegularByValue(documentTypeSpinner.getItem())) {
            String profileTypeId = SupportField.getIdByValue(documentTypeSpinner.getItem());
            if (profileTypeId != null) {
                person.setProfileDocument(profileTypeId, documentNumberText.getText());
            }
        }else if (documentTypeSpinner.getItem() != null && SupportField.isRegularByValue(documentTypeSpinner.getItem())) {
            String profileTypeId = SupportField.getIdByValue(documentTypeSpinner.getItem());
            if (profileTypeId != null) {
                person.setProfileDocument(profileTypeId, "");
            }
        }
        // Each name follows the same pattern: an empty value gives the enter message, and a value
        // containing digits gives the incorrect message. Otherwise the value is stored and the
        // next field is checked.
        if (TextUtils.isEmpty(firstNameText.getText())) {
            firstNameText.focusInput();
            firstNameText.highlightError();
            showErrorResource(R.string.err_enter_first_name);
        } else if (containsDigits(firstNameText.getText())) {
            firstNameText.focusInput();
            firstNameText.highlightError();
            showErrorResource(R.string.err_incorrect_first_name);
        } else {
            person.firstName = firstNameText.getText();
            if (TextUtils.isEmpty(middleNameText.getText())) {
                middleNameText.focusInput();
                middleNameText.highlightError();
                showErrorResource(R.string.err_enter_middle_name);
            } else if (containsDigits(middleNameText.getText())) {
                middleNameText.focusInput();
                middleNameText.highlightError();
                showErrorResource(R.string.err_incorrect_middle_name);
            } else {
                person.patronymicName = middleNameText.getText();
                if (TextUtils.isEmpty(lastNameText.getText())) {
                    lastNameText.focusInput();
                    lastNameText.highlightError();
                    showErrorResource(R.string.err_enter_last_name);
                } else if (containsDigits(lastNameText.getText())) {
                    lastNameText.focusInput();
                    lastNameText.highlightError();
                    showErrorResource(R.string.err_incorrect_last_name);
                } else {
                    person.lastName = lastNameText.getText();
                    // The spinner's first item is the empty string added in onCreateView, so
                    // leaving it selected lands here.
                    if (TextUtils.isEmpty(genderSpinner.getItem())) {
                        showErrorResource(R.string.err_select_gender);
                    } else {
                        // Matched against the localized strings; any other non-empty value clears
                        // the gender.
                        if (getString(R.string.gender_male).equals(genderSpinner.getItem())) {
                            person.setMale();
                        } else if (getString(R.string.gender_female).equals(genderSpinner.getItem())) {
                            person.setFemale();
                        } else {
                            person.setNoGender();
                        }
                        // The message depends on the passport switch, matching the label set by
                        // onPassportToggled.
                        if (TextUtils.isEmpty(mainDocNumberText.getText())) {
                            mainDocNumberText.focusInput();
                            mainDocNumberText.highlightError();
                            showErrorResource(passportSwitch.isChecked() ? R.string.err_enter_passport_number : R.string.err_enter_national_id_number);
                        }
                        else if (!passportSwitch.isChecked() && AccountRecoveryFragment.isInvalidNationalId(mainDocNumberText.getText())) {
                            // Only a national id (passport switch off) goes through
                            // isInvalidNationalId; a passport number just needs to be non-empty.
                            mainDocNumberText.focusInput();
                            mainDocNumberText.highlightError();
                            showErrorResource(R.string.err_invalid_national_id_number);
                        } else {
                            person.setMainDocNumber(mainDocNumberText.getText(), passportSwitch.isChecked());
                            // Email is optional: empty text is accepted and stored as is, while
                            // non-empty text must pass isValidEmail. A read-only initial email
                            // goes through the same check.
                            if (!TextUtils.isEmpty(emailText.getText()) && !AppUtils.isValidEmail(emailText.getText())) {
                                emailText.highlightError();
                                emailText.focusInput();
                                showErrorResource(R.string.err_invalid_email);
                            }
                            else {
                                person.email = emailText.getText();
                                // A person with no server id is created; after a successful create
                                // onPersonSaved copies the id in, so a later save of the same
                                // object becomes an update.
                                boolean newPerson = person.id == null;
                                // Every stored TrainPerson is loaded and scanned on the calling
                                // thread. The entry with the same internalId is the one being
                                // edited and is skipped. For each other entry the main document is
                                // compared before the profile document, and the first clash ends
                                // the save.
                                for (TrainPerson p : App.getBoxStore().boxFor(TrainPerson.class).getAll()) {
                                    if (p.internalId == person.internalId) {
                                        continue;
                                    }
                                    if (p.getMainDocNumber() != null && p.getMainDocNumber().equals(person.getMainDocNumber())) {
                                        mainDocNumberText.focusInput();
                                        mainDocNumberText.highlightError();
                                        showErrorResource(R.string.err_person_with_same_document_exists);
                                        return;
                                    }
                                    // Profile numbers are compared only when the edited person's
                                    // type is not regular, and they are compared regardless of the
                                    // other entry's type.
                                    if (person.getProfileTypeId() != null && !SupportField.isRegularByValue(person.getProfileTypeId()) && person.getProfileDocNumber() != null && person.getProfileDocNumber().equals(p.getProfileDocNumber())) {
                                        documentNumberText.focusInput();
                                        documentNumberText.highlightError();
                                        showErrorResource(R.string.err_person_with_same_type_exists);
                                        return;
                                    }
                                }

                                // The callback captures newPerson so onPersonSaved can pass it to
                                // the listener.
                                final RetrofitClient.ApiCallback<TrainPerson> neutralCallback = (customer, error) -> onPersonSaved(newPerson, customer, error);
                                // The save button shows progress until onPersonSaved re-enables
                                // it.
                                saveButton.showProgress();

                                if (newPerson) {
                                    RetrofitClient.getInstance().createPerson(person, neutralCallback);
                                } else {
                                    RetrofitClient.getInstance().updatePerson(person, neutralCallback);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private final CompoundButton.OnCheckedChangeListener passportCheckedListener = this::onPassportToggled;

    /**
     * Only changes the main document label between passport and personal id; the typed number is
     * kept.
     */
    private void onPassportToggled(CompoundButton button, boolean checked) {

        mainDocNumberText.setLabel(checked ? R.string.d_profile_passport_id_number : R.string.d_profile_personal_id_number);
    }

    private final CompoundButton.OnCheckedChangeListener foreignerCheckedListener = this::onForeignerToggled;

    /**
     * Turning the foreigner switch on hides the type spinner, selects its first localized name,
     * hides the number field, forces the passport switch on and hides it. Turning it off shows
     * both controls again but keeps the passport state and the number field's visibility. The null
     * checks cover calls made before onCreateView has assigned those controls.
     */
    private void onForeignerToggled(CompoundButton button, boolean checked) {
        if (documentTypeSpinner != null) {
            documentTypeSpinner.setVisibility(checked ? View.GONE : View.VISIBLE);
            if (checked) {
                if (SupportField.getLocalizedNames(language).size() > 0) {
                    documentTypeSpinner.selectItem(SupportField.getLocalizedNames(language).get(0));
                }
                documentNumberText.setVisibility(View.GONE);
            }
        }

        if (passportSwitch != null) {
            if (checked) {
                passportSwitch.setChecked(true);
            }
            passportSwitch.setVisibility(!checked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The argument keys must match those read in onCreate.
     */
    public static PersonProfileDialog newInstance(TrainPerson customer, boolean hideCancel, String initialEmail) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("arg_person", customer);
        arguments.putBoolean("argHideCancel", hideCancel);
        arguments.putString("arg_r_o_email", initialEmail);
        PersonProfileDialog fragment = new PersonProfileDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Runs 100 ms after view creation. If the context or view is already gone, nothing is bound
     * and the buttons never respond.
     */
    private void bindClickListeners() {
        if (getContext() != null && getView() != null) {
            cancelButton.setOnClickListener(cancelClickListener);
            saveButton.setOnClickListener(saveClickListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is checked before the parent fragment; with neither implementing the
        // listener, attaching throws, so the dialog always has a listener while attached.
        Object host = context instanceof PersonProfileListener ?
                context : getParentFragment() instanceof PersonProfileListener ?
                getParentFragment() : null;

        if (host != null) {
            listener = (PersonProfileListener) host;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + PersonProfileListener.class.getSimpleName() + " implementation.");
        }

        language = context.getString(R.string.app_lang);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            // Without arguments person stays null, and onCreateView dereferences it when setting
            // the passport switch.
            person = getArguments().getParcelable("arg_person");
            hideCancel = getArguments().getBoolean("argHideCancel");
            initialEmail = getArguments().getString("arg_r_o_email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_profile, container, false);
        DialogProfileBinding binding = DialogProfileBinding.bind(result);

        binding.title.setText(R.string.d_profile_title_other);
        errorBar = binding.errorBar;

        foreignerSwitch = binding.foreignerSwitch;
        // Attached before the other controls are assigned, which is why onForeignerToggled checks
        // them for null.
        foreignerSwitch.setOnCheckedChangeListener(foreignerCheckedListener);

        firstNameText = binding.firstName;
        middleNameText = binding.middleName;
        lastNameText = binding.lastName;
        mainDocNumberText = binding.mainDocNumber;

        emailText = binding.email;
        if (initialEmail != null) {
            emailText.setText(initialEmail);
            emailText.setReadonly(true);
        }

        passportSwitch = binding.passportSwitch;
        passportSwitch.setOnCheckedChangeListener(passportCheckedListener);
        // The listener is attached first so that, if this call changes the switch, the label
        // follows it.
        passportSwitch.setChecked(person.isMainDocPassport());

        genderSpinner = binding.gender;
        List<String> genders = new ArrayList<>();
        // The empty first entry stands for no gender; onSaveClick treats it as missing.
        genders.add("");
        genders.add(getString(R.string.gender_male));
        genders.add(getString(R.string.gender_female));
        genderSpinner.setItems(genders);

        documentTypeSpinner = binding.documentType;
        documentTypeSpinner.setItems(SupportField.getLocalizedNames(language));
        documentTypeSpinner.setOnSelectListener(docTypeSelectListener);
        documentNumberText = binding.documentNumber;
        if(person != null){
             if(person.getProfileTypeId() !=null){
                 String name = SupportField.getLocalizedNameByValue(person.getProfileTypeId() , language);

                 if(name != null){

                     documentTypeSpinner.selectItem(name);
                     // Called directly after selectItem so the number field's visibility matches
                     // the stored type whether or not selectItem notifies the listener.
                     docTypeSelectListener.onSelect(name);
                 }


             }

            if(person.getProfileDocNumber() !=null){
                documentNumberText.setText(person.getProfileDocNumber());

            }
        }

        cancelButton = binding.cancelButton;
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
            setCancelable(false);
        }

        saveButton = binding.saveButton;

        // Buttons get their listeners only after this delay, so taps in the first 100 ms do
        // nothing.
        result.postDelayed(this::bindClickListeners, 100);
        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onSaveClick stops before saving once the host is gone.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The typed values are saved under keys that onViewStateRestored reads back; the switches
        // are not part of this snapshot.
        outState.putString("keyNameFirst", firstNameText.getText());
        outState.putString("keyNameMiddle", middleNameText.getText());
        outState.putString("keyNameLast", lastNameText.getText());
        outState.putString("keyGender", genderSpinner.getItem());
        outState.putString("keyPassport", mainDocNumberText.getText());
        outState.putString("keyEmail", emailText.getText());
        outState.putString("keyDocName", documentTypeSpinner.getItem());
        outState.putString("keyDocNumber", documentNumberText.getText());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            // With no saved state the fields come from person. Setting the foreigner switch runs
            // onForeignerToggled if the state changes.
            foreignerSwitch.setChecked(person.isForeigner());
            firstNameText.setText(person.firstName);
            middleNameText.setText(person.patronymicName);
            lastNameText.setText(person.lastName);
            mainDocNumberText.setText(person.getMainDocNumber());
            if(initialEmail == null) {
                emailText.setText(person.email);
            }
            // Male and female map to their localized strings; anything else selects the empty
            // entry.
            genderSpinner.selectItem(person.isMale() ? getString(R.string.gender_male) : person.isFemale() ? getString(R.string.gender_female) : "");

        } else {
            // Each restored text field gets its cursor placed at the end of the text; a missing
            // key leaves the field as it is.
            String keyNameFirstBuff = savedInstanceState.getString("keyNameFirst");
            if (keyNameFirstBuff != null) {
                firstNameText.setText(keyNameFirstBuff);
                firstNameText.getEditText().setSelection(keyNameFirstBuff.length());
            }

            String keyNameMiddleBuff = savedInstanceState.getString("keyNameMiddle");
            if (keyNameMiddleBuff != null) {
                middleNameText.setText(keyNameMiddleBuff);
                middleNameText.getEditText().setSelection(keyNameMiddleBuff.length());
            }

            String keyNameLastBuff = savedInstanceState.getString("keyNameLast");
            if (keyNameLastBuff != null) {
                lastNameText.setText(keyNameLastBuff);
                lastNameText.getEditText().setSelection(keyNameLastBuff.length());
            }

            String keyGenderBuff = savedInstanceState.getString("keyGender");
            if (keyGenderBuff != null) {
                genderSpinner.selectItem(keyGenderBuff);
            }

            String keyPassportBuff = savedInstanceState.getString("keyPassport");
            if (keyPassportBuff != null) {
                mainDocNumberText.setText(keyPassportBuff);
                mainDocNumberText.getEditText().setSelection(keyPassportBuff.length());
            }

            String keyEmailBuff = savedInstanceState.getString("keyEmail");
            if (keyEmailBuff != null) {
                emailText.setText(keyEmailBuff);
                emailText.getEditText().setSelection(keyEmailBuff.length());
            }

            String keyDocNameBuff = savedInstanceState.getString("keyDocName");
            if (keyDocNameBuff != null) {
                documentTypeSpinner.selectItem(keyDocNameBuff);
            }

            String keyDocBuff = savedInstanceState.getString("keyDocNumber");
            if (keyDocBuff != null) {
                documentNumberText.setText(keyDocBuff);
                documentNumberText.getEditText().setSelection(keyDocBuff.length());
            }
        }
    }

    /**
     * Does nothing without an error bar or a context; otherwise it resolves the string and passes
     * it to showError.
     */
    public void showErrorResource(int resource) {
        if (errorBar != null && getContext() != null) {
            showError(getContext().getString(resource));
        }
    }

    /**
     * Places the error bar and sets its text. When the content view's top lies above the window
     * (location[1] negative), the top margin is the inset value minus that offset. For example, an
     * inset of 48 and a top of -120 give a margin of 168, which pushes the bar back into view.
     * Otherwise the margin is 0, and if the inset object is null the message is not shown at all.
     */
    public void showError(String errorMessage) {
        if (errorBar == null || getView() == null) {
            return;
        }

        View contentView = getView().findViewById(R.id.d_profile_content);
        int[] location = new int[2];
        contentView.getLocationInWindow(location);

        int topMargin = 0;
        if (location[1] < 0) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(errorBar);
            if (insets == null) {
                return;
            }
            topMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top
                    - location[1];
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) errorBar.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0);
        errorBar.setLayoutParams(params);
        errorBar.setText(errorMessage);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Implemented by the host activity or parent fragment. It is called after a successful save,
     * with the updated person and whether it was newly created.
     */
    public interface PersonProfileListener {
        void onPersonConfirmed(TrainPerson customer, boolean newPerson);
    }
}
