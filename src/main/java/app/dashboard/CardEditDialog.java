/*
 * Dialog for renaming a stored NFC tag, called a card here. The card arrives as a parcelable
 * argument, is read in onCreate and is shown in the name field by onCreateView. Saving first
 * requires a non-empty name that no stored tag already has, compared without regard to case. It
 * then sends the tag to the server through RetrofitClient. A successful reply is stored locally,
 * the dialog closes and the host's OnCardSavedListener receives the stored tag. Failures stay
 * inside the dialog: the field is flagged and the message bar shows the reason.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

public class CardEditDialog extends DialogFragment {


    /**
     * A copy of the card taken from the arguments. Its id feeds the duplicate query, and its name
     * is replaced only after validation passes.
     */
    private NfcTag card;

    private CommonText nameField;
    private MessageBar errorBar;

    private CommonButtonLight saveButton;

    private OnCardSavedListener listener = null;
    /**
     * Each check returns early, so saveCard is reached only with a non-empty name for which the
     * query found no match.
     */
    private final View.OnClickListener saveClickListener  =
            (v) -> {
                if (TextUtils.isEmpty(nameField.getText())) {
                    nameField.showError();
                    return;
                }

                // Queries stored tags using the entered name with case-insensitive string order
                // and this card's id. Any result counts as a duplicate name.
                NfcTag existing = App.getBoxStore().boxFor(NfcTag.class).query()
                        .equal(NfcTagEntityInfo.nameProperty, nameField.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .notEqual(NfcTagEntityInfo.idProperty, card.getId())
                        .build().findFirst();
                if (existing != null) {
                    nameField.showError();
                    showErrorMessage(R.string.err_saving_tag_duplicate_name);
                    return;
                }

                // The new name is written to the card only after both checks pass, so a rejected
                // name never reaches the card object.
                card.setName(nameField.getText());
                saveCard(card);
            };







    /**
     * Checks for null because the error bar exists only once onCreateView has run.
     */
    private void showErrorMessage(int text) {
        if (errorBar != null) {
            errorBar.setText(text);
        }
    }

    private void saveCard(NfcTag card) {
        // The callback always receives a response and an error together, and onSaveResult decides
        // which one applies.
        RetrofitClient.ApiCallback<TagRaw> callback = (resp, err) -> onSaveResult(resp, err);
        // The button shows loading while the request is out; on failure onSaveResult enables it
        // again.
        saveButton.startLoading();
        RetrofitClient.getInstance().saveTag(card, callback);
    }



    private void onSaveResult(TagRaw tag, AuthException error) {
        if (tag != null) {
            // If conversion yields no tag, nothing further happens here.
            NfcTag mine = NfcTag.fromRaw(tag);

            if (mine != null) {
                App.getBoxStore().boxFor(NfcTag.class).put(mine);

                // The tag is already stored at this point. The dialog is dismissed before the host
                // is told, and both steps are skipped once the dialog is detached or has no
                // context.
                if (listener != null && getContext() != null) {
                    dismiss();
                    listener.onCardSaved2(mine);
                }

            }


        } else {
            // The network message is the default. Sub-codes 4 and 9 pick their own messages, e.g.
            // an AuthException with subCode 9 shows err_saving_card_9, while any other sub-code or
            // a null error keeps err_network.
            int errEnum = R.string.err_network;
            if (error != null){
                if (error.subCode == 4) {
                    errEnum = R.string.err_saving_card_4;
                } else if (error.subCode == 9) {
                    errEnum = R.string.err_saving_card_9;
                }
            }

            showErrorMessage(errEnum);
            saveButton.setEnabled(true);

        }

    }




    public static CardEditDialog newInstance(NfcTag card) {
        CardEditDialog fragment = new CardEditDialog();
        Bundle args = new Bundle();
        // Because the card travels in the arguments bundle under "argCard", a recreated dialog
        // gets the same card back in onCreate.
        args.putParcelable("argCard", card);
        fragment.setArguments(args);

        return fragment;
    }




    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is looked up on the activity first, then on the parent fragment, and attaching
        // fails with a RuntimeException if neither implements the listener.
        if ((context instanceof OnCardSavedListener)) {
            listener = (OnCardSavedListener) context;
        } else if (getParentFragment() instanceof OnCardSavedListener) {
            listener = (OnCardSavedListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + OnCardSavedListener.class.getSimpleName() + " implementation.");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built: it removes the title area and applies
        // the MainDialog theme.
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            this.card = getArguments().getParcelable("argCard");
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_card_edit, container, false);


        errorBar = view.findViewById(R.id.common_msg_error);

        nameField = view.findViewById(R.id.d_editcard_name);
        // card is set from the arguments in onCreate, which runs before this method.
        nameField.setText(card.getName());
        // The editor action only re-checks emptiness and toggles the field's error mark; saving
        // still needs the button.
        nameField.setOnEditorAction(6, () -> {
            if (TextUtils.isEmpty(nameField.getText())) {
                nameField.showError();
            } else {
                nameField.setErrorShown(false);
            }
        });

        saveButton = view.findViewById(R.id.d_editcard_btn_save);
        saveButton.setOnClickListener(saveClickListener);

        CommonButtonLightAccent cancelButton = view.findViewById(R.id.d_editcard_btn_cancel);
        cancelButton.setOnClickListener((v) -> {
            dismiss();
        });


        return view;
    }




    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (nameField != null) {
            // Lets the name field apply its own saved state after the framework restore. The null
            // check covers a call made without a view.
            nameField.restoreState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a server reply arriving after detach does not reach the old host.
        listener = null;
    }



    @Override
    public String toString() {
        return getClass().getSimpleName();
    }




    /**
     * Implemented by the host. onCardSaved2 receives the tag that was stored locally after a
     * successful save.
     */
    public interface OnCardSavedListener {
        void onCardSaved2(NfcTag card);
    }

}
