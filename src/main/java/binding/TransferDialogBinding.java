/*
 * View binding of R.layout.dialog_transfer (TransferDialog): the message bar, the source and
 * target account spinners, the amount field and the submit and cancel buttons.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.saptco.android.afct.R;

/**
 * Collects the transfer dialog's message bar, two account spinners, amount field and two buttons
 * under one typed object. inflate builds dialog_transfer without a parent and hands it to bind,
 * which also works on a tree already inflated. The dialog then works through the public fields and
 * getRoot.
 */
public final class TransferDialogBinding {
    private final LinearLayout rootView;
    public final MessageBar messageBar;
    public final SpinnerAccount sourceSpinner;
    public final SpinnerAccount targetSpinner;
    public final CommonText amountField;
    public final CommonButtonLight submitButton;
    public final CommonButtonLightAccent cancelButton;

    /**
     * Only bind calls this, after every view was found, so no field is null.
     */
    private TransferDialogBinding(LinearLayout rootView, MessageBar messageBar, SpinnerAccount sourceSpinner,
            SpinnerAccount targetSpinner, CommonText amountField, CommonButtonLight submitButton,
            CommonButtonLightAccent cancelButton) {
        this.rootView = rootView;
        this.messageBar = messageBar;
        this.sourceSpinner = sourceSpinner;
        this.targetSpinner = targetSpinner;
        this.amountField = amountField;
        this.submitButton = submitButton;
        this.cancelButton = cancelButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static TransferDialogBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.dialog_transfer, null, false));
    }

    public static TransferDialogBinding bind(View rootView) {
        // Updated before each of the six lookups, so after a break it holds the ID that failed.
        int id;
        missingId: {
            // The message bar is looked up by common_msg_error, not by a d_transfer ID like the
            // rest.
            id = R.id.common_msg_error;
            MessageBar messageBar = ViewBindings.findChildViewById(rootView, id);
            if (messageBar == null) {
                break missingId;
            }
            // Order matters only for the message: with both spinners absent, the exception names
            // d_transfer_source, the first one checked.
            id = R.id.d_transfer_source;
            SpinnerAccount sourceSpinner = ViewBindings.findChildViewById(rootView, id);
            if (sourceSpinner == null) {
                break missingId;
            }
            id = R.id.d_transfer_target;
            SpinnerAccount targetSpinner = ViewBindings.findChildViewById(rootView, id);
            if (targetSpinner == null) {
                break missingId;
            }
            id = R.id.d_transfer_amount;
            CommonText amountField = ViewBindings.findChildViewById(rootView, id);
            if (amountField == null) {
                break missingId;
            }
            id = R.id.d_transfer_btn_submit;
            CommonButtonLight submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }
            id = R.id.d_transfer_btn_cancel;
            CommonButtonLightAccent cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            // The root is cast unchecked, so a root other than a LinearLayout throws
            // ClassCastException after all six views were found.
            return new TransferDialogBinding((LinearLayout) rootView, messageBar, sourceSpinner, targetSpinner,
                    amountField, submitButton, cancelButton);
        }
        // Only a break reaches here; getResourceName turns the numeric ID into its resource name,
        // and the error is thrown as a NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
