/*
 * A view binding that wraps R.layout.fragment_lipa_main (the Lipa payment screen,
 * app.events.ui.LipaPaymentFragment): the pay-code field with its scan button, the amount label and
 * field, and the pay button.
 */
package binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.saptco.android.afct.R;

public final class FragmentLipaMainBinding {
    private final View rootView;
    public final EditText payCodeField;
    public final ImageButton qrButton;
    public final TextView sumLabel;
    public final EditText amountField;
    public final CommonButtonRightIcon payButton;

    private FragmentLipaMainBinding(View rootView) {
        this.rootView = rootView;
        this.payCodeField = rootView.findViewById(R.id.f_lipa_main_pay_code);
        this.qrButton = rootView.findViewById(R.id.f_lipa_main_btn_qr);
        this.sumLabel = rootView.findViewById(R.id.f_lipa_main_sum_label);
        this.amountField = rootView.findViewById(R.id.f_lipa_main_amount);
        this.payButton = rootView.findViewById(R.id.f_lipa_main_btn_pay);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLipaMainBinding bind(@NonNull View rootView) {
        return new FragmentLipaMainBinding(rootView);
    }
}
