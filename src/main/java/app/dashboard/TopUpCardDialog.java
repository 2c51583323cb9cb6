/*
 * Collects a top-up amount and card details in a dialog, validates them, and pays through two
 * chained network requests. The pay button's listener checks the fields in a fixed order and stops
 * at the first bad one, showing a message and flagging that field; only when all pass does
 * startPayment run. startPayment sends register3ds, whose callback sends complete3ds with the id
 * from the first response, and the second callback dismisses the dialog and reports success to the
 * listener. pendingCall holds whichever request is in flight so dismissal can cancel it, and both
 * callbacks drop results once the fragment is below STARTED or has no context.
 */
package app.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.Response3DsComplete;
import com.garratro.billet.commonlib.data.Response3DsRegister;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import app.accounts.AccountStore;

import currency.CurrencyFormat;

import retrofit2.Call;

import java.util.Calendar;

public class TopUpCardDialog extends AppCompatDialogFragment {
	/**
	 * The view fields are looked up in onCreateView and stay null before it, which is why
	 * showError checks errorBar.
	 */
	private MessageBar errorBar;
	private MessageBar messageBar;
	private CommonText amountField;
	private CommonMaskedNumber panField;
	private CommonMaskedNumber expiryField;
	private CommonMaskedNumber cvcField;
	private CommonText holderField;
	private CommonButtonLight payButton;
	/**
	 * Set in onAttach from the host activity or parent fragment and cleared in onDetach;
	 * startPayment and the callbacks use it without a null check, so they rely on the dialog being
	 * attached.
	 */
	private TopUpListener listener;

	/**
	 * Checks run as amount, limit, PAN, expiry month, expiry year, CVC, then holder; each failure
	 * returns at once, so only one error shows at a time.
	 */
	private final View.OnClickListener payClickListener = view -> {
		// Validate amount first
		int amount;
		try {
			// Empty or non-numeric text, or a number outside int range, throws and is reported as
			// a bad sum.
			amount = Integer.parseInt(amountField.getText());
		} catch (NumberFormatException e) {
			showError(R.string.ac_addcard_err_sum);
			amountField.resetState();
			amountField.flagInvalid();
			return;
		}

		if (amount <= 0) {
			showError(R.string.ac_addcard_err_sum);
			amountField.resetState();
			amountField.flagInvalid();
			return;
		}

		// Over the configured maximum, the message shows the limit formatted with the currency's
		// decimal places and unit, and tapping it runs setAmountToLimit; the field itself is not
		// flagged on this path.
		if (amount > SettingsManager.getInstance().getMaxTopupAmount()) {
			CurrencyFormat format = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
			String limitAmountStr = DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getDecimalPlaces(), format.getUnit());
			String errorMsg = getString(R.string.err_topup_amount_over_limit_tap_fix, limitAmountStr);
			if (errorBar != null) {
				errorBar.setTextWithAction(errorMsg, this::setAmountToLimit);
			}
			return;
		}

		// Validate PAN
		if (panField.getText().length() < 16 || !ViewUtils.isValidCardNumber(panField.getText())) {
			showError(R.string.ac_addcard_err_pan);
			panField.resetState();
			panField.flagInvalid();
			return;
		}

		if (!ViewUtils.isValidCardNumber(panField.getText())) {
			showError(R.string.err_saving_card_invalid_pan);
			panField.resetState();
			panField.flagInvalid();
			return;
		}

		// Validate expiry month
		if (expiryField.getText().length() < 4) {
			showError(R.string.err_saving_card_invalid_expiry);
			expiryField.resetState();
			expiryField.flagInvalid();
			return;
		}

		// Example: "0725" gives month 7, which passes, while "1325" gives 13 and fails; throwing
		// inside the try lets range errors share the parse-error handling.
		String mm = expiryField.getText().substring(0, 2);
		try {
			int month = Integer.parseInt(mm);
			if (month < 1 || month > 12) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			showError(R.string.err_saving_card_invalid_expiry);
			expiryField.resetState();
			expiryField.flagInvalid();
			return;
		}

		// Validate expiry year
		String yy = expiryField.getText().substring(2, 4);
		try {
			int year = Integer.parseInt(yy);
			Calendar now = Calendar.getInstance();
			int currentYear = now.get(Calendar.YEAR) % 100;
			if (year < currentYear || (year == currentYear && Integer.parseInt(mm) < now.get(Calendar.MONTH) + 1)) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			showError(R.string.err_saving_card_invalid_expiry);
			expiryField.resetState();
			expiryField.flagInvalid();
			return;
		}

		// Validate CVC
		if (cvcField.getText().length() < 3) {
			showError(R.string.ac_addcard_err_cvc);
			cvcField.resetState();
			cvcField.flagInvalid();
			return;
		}

		// Validate holder
		if (holderField.getText().length() < 3) {
			showError(R.string.ac_addcard_err_holder);
			holderField.resetState();
			holderField.flagInvalid();
			return;
		}

		startPayment(amount, panField.getText(), expiryField.getText(), cvcField.getText(), holderField.getText());
	};

	/**
	 * Runs from the tap action on the over-limit message and puts the configured maximum into the
	 * amount field.
	 */
	private void setAmountToLimit() {
		amountField.setValue(String.valueOf(SettingsManager.getInstance().getMaxTopupAmount()), true);
	}

	/**
	 * Keyboard "next" on the PAN: a short or invalid number is flagged and keeps focus; otherwise
	 * focus leaves and the expiry field is reset so entry moves on.
	 */
	private void onPanComplete() {
		if (panField.getText().length() < 16 || !ViewUtils.isValidCardNumber(panField.getText())) {
			panField.flagInvalid();
			return;
		}
		panField.clearFocus();
		expiryField.resetState();
	}

	/**
	 * Moves on to expiry as soon as text is entered, without checking it; the pay listener
	 * validates later.
	 */
	private void onPanTextEntered(String text) {
		panField.clearFocus();
		expiryField.resetState();
	}

	private void onExpiryComplete() {
		if (expiryField.getText().length() < 4) {
			expiryField.flagInvalid();
			return;
		}
		expiryField.clearFocus();
		cvcField.resetState();
	}

	private void onExpiryTextEntered(String text) {
		expiryField.clearFocus();
		cvcField.resetState();
	}

	private void onCvcComplete() {
		if (cvcField.getText().length() < 3) {
			cvcField.flagInvalid();
			return;
		}
		cvcField.clearFocus();
		holderField.resetState();
	}

	private void onCvcTextEntered(String text) {
		cvcField.clearFocus();
		holderField.resetState();
	}

	/**
	 * The holder is the last field, so a name of at least three characters hides the keyboard
	 * instead of moving focus.
	 */
	private void onHolderComplete() {
		if (holderField.getText().length() < 3) {
			holderField.flagInvalid();
			return;
		}
		holderField.clearFocus();
		ViewUtils.hideKeyboard(holderField);
	}

	private void onCancelClicked(View view) {
		dismiss();
	}

	public TopUpCardDialog() {
	}

	/**
	 * The argument bundle is empty; no arguments are read.
	 */
	public static TopUpCardDialog newInstance() {
		Bundle args = new Bundle();
		TopUpCardDialog dialog = new TopUpCardDialog();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The request in flight, or null; the register callback replaces it with the complete3ds call,
	 * so onDismiss cancels whichever step is running.
	 */
	private Call pendingCall;

	private void startPayment(int amount, String cardNumber, String expiryDate, String code, String cardName) {
		// The whole-unit amount is converted with the currency's format and rounded to a long for
		// the request.
		long amountMinorUnits = Math.round(CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode()).toMinorUnits(amount));
		// Entered as MMYY, sent as YYMM
		String formattedExpiryDate = expiryDate.substring(2, 4) + expiryDate.substring(0, 2);
		// Empty first or last names on the stored profile are filled with the account login so
		// both request fields have a value; the returned object is changed and nothing here saves
		// it.
		UserProfile user = UserProfile.getStored();
		if (TextUtils.isEmpty(user.firstName)) {
			user.firstName = listener.getAccount().getCurrentLogin();
		}
		if (TextUtils.isEmpty(user.lastName)) {
			user.lastName = listener.getAccount().getCurrentLogin();
		}

		// Finds the stored NfcTag whose type matches "virtual_card" without regard to case; its id
		// is sent as the card id in both requests.
		NfcTag virtualCard = App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();
		long cardId = virtualCard.getId();

		RetrofitClient.ApiCallback<Response3DsComplete> completeCallback = this::onComplete3dsResult;
		// The register callback captures every payment value so the second request can resend them
		// along with the id from the first response.
		RetrofitClient.ApiCallback<Response3DsRegister> registerCallback = (response, error) -> onRegister3dsResult(amountMinorUnits, cardNumber, cardName, formattedExpiryDate, code, user, cardId, completeCallback, response, error);

		// The button stays locked until a failure callback re-enables it; on success the dialog is
		// dismissed instead.
		payButton.lockWhileBusy();
		pendingCall = RetrofitClient.getInstance().register3ds(
				String.valueOf(amountMinorUnits), SettingsManager.getInstance().getCurrencyCode(), cardNumber, cardName, formattedExpiryDate, code,
				"+" + listener.getAccount().getCurrentLogin(), user.firstName, user.lastName, String.valueOf(cardId), registerCallback);
	}

	private void onRegister3dsResult(long amountMinorUnits, String cardNumber, String cardName, String formattedExpiryDate, String code,
	                                 UserProfile user, long cardId, RetrofitClient.ApiCallback<Response3DsComplete> completeCallback, Response3DsRegister response, AuthException error
	) {
		// Cleared before the lifecycle check so a late result leaves no finished call for
		// onDismiss to cancel.
		pendingCall = null;
		// Results after the dialog stops or detaches are ignored, so no view is touched after
		// teardown; the pay button then stays locked.
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null) {
			return;
		}

		// A canceled request, such as one cancelled in onDismiss, shows no message but still
		// re-enables the button.
		if (error != null) {
			if (!error.isCanceled()) {
				String message = error.toUserMessage(getContext());
				errorBar.setText(message);
			}
			payButton.setEnabled(true);
			return;
		}

		// Without a non-empty data.attributes.id the second step cannot be addressed, so a neutral
		// server error is shown.
		if (response == null || response.data == null || response.data.attributes == null || TextUtils.isEmpty(response.data.attributes.id)) {
			errorBar.setText(R.string.err_server_neutral);
			payButton.setEnabled(true);
			return;
		}

		String phone = "+" + listener.getAccount().getCurrentLogin();

		pendingCall = RetrofitClient.getInstance().complete3ds(
				response.data.attributes.id, String.valueOf(amountMinorUnits),
				SettingsManager.getInstance().getCurrencyCode(), cardNumber, cardName, formattedExpiryDate, code, phone,
				user.firstName, user.lastName, String.valueOf(cardId), completeCallback);
	}

	private void onComplete3dsResult(Response3DsComplete response, AuthException error) {
		pendingCall = null;
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null) {
			return;
		}

		if (error != null) {
			if (!error.isCanceled()) {
				String message = error.toUserMessage(getContext());
				errorBar.setText(message);
			}
			payButton.setEnabled(true);
			return;
		}

		if (response == null) {
			errorBar.setText(R.string.err_server_neutral);
			payButton.setEnabled(true);
			return;
		}

		// The listener is still set here, since it is only cleared in onDetach.
		dismiss();
		listener.onTopUpSucceeded();
	}

	public void showError(int resourceId) {
		if (errorBar != null) {
			errorBar.setText(resourceId);
		}
	}

	/**
	 * Host contract: getAccount supplies the login used for the phone number and the name
	 * fallback; onDialogDismissed is called on every dismissal, whether after success or cancel.
	 */
	public interface TopUpListener {
		void onTopUpSucceeded();

		AccountStore getAccount();

		void onDialogDismissed();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof TopUpListener) {
			listener = (TopUpListener) context;
		} else if (getParentFragment() instanceof TopUpListener) {
			listener = (TopUpListener) getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TopUpListener.class.getSimpleName() + " implementation.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		// The no-title style and theme are set in onCreate, before the dialog is built.
		setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialog);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View fragmentLayout = inflater.inflate(R.layout.dialog_topup_stt, null);

		errorBar = fragmentLayout.findViewById(R.id.common_msg_error);
		messageBar = fragmentLayout.findViewById(R.id.common_msg_message);

		amountField = fragmentLayout.findViewById(R.id.d_topup_stt_amount);
		amountField.setLabel(getString(R.string.d_topup_stt_amount_label, SettingsManager.getInstance().getCurrencyCode()));
		// The amount's "next" action accepts only a positive int; on success it clears focus and
		// resets the PAN field so entry continues there.
		amountField.setCompletionAction(EditorInfo.IME_ACTION_NEXT, () -> {
			try {
				int amount = Integer.parseInt(amountField.getText());
				if (amount <= 0) {
					throw new NumberFormatException("");
				}
			} catch (NumberFormatException e) {
				amountField.flagInvalid();
				return;
			}
			amountField.clearFocus();
			panField.resetState();
		});

		panField = fragmentLayout.findViewById(R.id.d_topup_stt_pan);
		// The PAN mask and its placeholder character come from settings; only the first character
		// of the mask-char string is used.
		panField.setMask(SettingsManager.getInstance().getCardNumberTemplate(), SettingsManager.getInstance().getMaskChar().charAt(0));
		panField.setCompletionAction(EditorInfo.IME_ACTION_NEXT, this::onPanComplete);
		panField.setTextEnteredListener(this::onPanTextEntered);

		expiryField = fragmentLayout.findViewById(R.id.d_topup_stt_expiry);
		// '#' marks each digit slot, so the expiry field takes four digits shown as MM / YY.
		expiryField.setMask("## / ##", '#');
		expiryField.setCompletionAction(EditorInfo.IME_ACTION_NEXT, this::onExpiryComplete);
		expiryField.setTextEnteredListener(this::onExpiryTextEntered);

		cvcField = fragmentLayout.findViewById(R.id.d_topup_stt_cvc);
		cvcField.setMask("###", '#');
		cvcField.setCompletionAction(EditorInfo.IME_ACTION_NEXT, this::onCvcComplete);
		cvcField.setTextEnteredListener(this::onCvcTextEntered);

		holderField = fragmentLayout.findViewById(R.id.d_topup_stt_holder);
		holderField.setCompletionAction(EditorInfo.IME_ACTION_NEXT, this::onHolderComplete);

		CommonButtonLightAccent cancelButton = fragmentLayout.findViewById(R.id.d_topup_stt_btn_cancel);
		cancelButton.setOnClickListener(this::onCancelClicked);

		payButton = fragmentLayout.findViewById(R.id.d_topup_stt_btn_pay);
		payButton.setOnClickListener(payClickListener);

		return fragmentLayout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the detached fragment holds no reference to its host.
		this.listener = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling the in-flight step makes its callback take the canceled-error path, or the
		// lifecycle check drops the result.
		if (pendingCall != null) {
			pendingCall.cancel();
		}
		if (listener != null) {
			listener.onDialogDismissed();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
