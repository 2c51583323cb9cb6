/*
 * Hosts the main fragment and routes outside events to whichever fragment is current: checkout
 * results, the payment deep link, NFC tag intents and results for request 991. A small
 * PaymentState field ties together the checkout callback, the deep-link branch of onNewIntent and
 * onResume. A checkout result or deep link marks the payment pending or completed, and the next
 * onResume either reports cancellation or asks the server to confirm the stored top-up id, then
 * resets the state to NEW. Fragments take part by implementing NfcWriteCallback or NfcTagListener
 * and start payment through launchCheckout.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.data.Response3DsHyperPayConfirm;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.oppwa.mobile.connect.provider.Transaction;
import com.saptco.android.afct.R;
import org.greenrobot.eventbus.EventBus;
import events.ActivityResultEvent;
import app.trip.NfcTagListener;
import app.trip.NfcWriteCallback;
import app.nfc.NfcTagReader;
import com.oppwa.mobile.connect.exception.PaymentError;
import prefs.Prefs;
import tags.NfcTagHolder;
import com.oppwa.mobile.connect.provider.TransactionType;

import java.util.Collections;

public class ActivityMain extends HostActivity implements MainFragment.MainHost {

    /**
     * NEW means nothing is awaited; PENDING and COMPLETED are consumed by onResume, which always
     * returns the field to NEW.
     */
    private PaymentState state = PaymentState.NEW;
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started; results pass through CheckoutResultContract.parseResult and
     * then handlePaymentResult.
     */
    private final ActivityResultLauncher<CheckoutSettings> checkoutLauncher = registerForActivityResult(
            new CheckoutResultContract(),
            this::handlePaymentResult
    );

    public ActivityMain() {
    }

    /**
     * Code 101 shows the cancel message, 102 shows a sticky error and audit-logs the error's code,
     * message and info, and 100 updates state only when a transaction was parsed. Any other code
     * changes nothing.
     */
    private void handlePaymentResult(@NonNull CheckoutResult result) {
        if (result.resultCode == 101) {
            setBottomMessageResId(R.string.msg_topup_canceled);
        } else if (result.resultCode == 102) {
            setTopMessageSticky(result.error == null ? getString(R.string.err_hyperpay_start, "unknown error"):
                    getString(R.string.err_hyperpay_start, result.error.getErrorMessage()));
            AuditEvent.log("log", "HyperPay SDK error: " + (result.error == null ?
                    "null" :
                    "code: " + result.error.getErrorCode().name() + "; msg: " + result.error.getErrorMessage() + "; info: " + result.error.getErrorInfo()));
        } else if (result.resultCode == 100 && result.transaction != null) {
            // A SYNC transaction goes straight to COMPLETED; otherwise a COMPLETED state set
            // earlier by the deep link is kept, and anything else becomes PENDING. Example: state
            // NEW plus an async transaction gives PENDING, so onResume reports a cancel unless the
            // deep link sets COMPLETED first.
            state = result.transaction.getTransactionType() == TransactionType.SYNC ? PaymentState.COMPLETED : state.equals(PaymentState.COMPLETED) ? state : PaymentState.PENDING;
        }
    }

    /**
     * Callback of the confirmation request started in onResume; on success only a MainFragment is
     * asked to refresh, with argument 1.
     */
    private void handleConfirmResult(Response3DsHyperPayConfirm result, AuthException error) {
        showLoading(null);
        if (error != null) {
            setTopMessageSticky(getString(R.string.err_topup_confirm_error, error.getDisplayMessage()));
        } else {
            if(currentFragment instanceof MainFragment) ((MainFragment)currentFragment).refreshCurrentFragment(1);
        }
    }

    @Override
    protected void onDataReady() {
        // The fragment swap is routed through runOnMainThread so it happens on the UI thread
        // whichever thread calls onDataReady.
        AppUtils.runOnMainThread(this::showMainFragment);
        if (SettingsManager.getInstance().isShowBannerForFragmentMain()) {
            showLoading(getString(R.string.banner_loading_config));
        }
    }

    private void showMainFragment() {
        replaceFragment(MainFragment.newInstance(), true);
    }

    /**
     * Drops the shared NFC tag before the base reset so no tag from the previous user survives; it
     * is static so the splash screen can call it when the saved city disappears.
     */
    public static void clearUserData(Context context) {
        NfcTagHolder.set(null);
        HostActivity.clearUserData(context);
    }

    @Override
    public void hideLoading() {
        showLoading(null);
    }

    @Override
    public boolean isLoading() {
        return userBlockAddCardField;
    }

    public void launchCheckout(CheckoutSettings paymentParams) {
        checkoutLauncher.launch(paymentParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.debugPrint("----- ON ACTIVITY RESULT");
        // Forwarded only for request 991 and only while an NfcWriteCallback fragment is shown; the
        // result is posted on the event bus instead of calling the fragment.
        if (requestCode == 991 && currentFragment instanceof NfcWriteCallback) {
            EventBus.getDefault().post(new ActivityResultEvent(resultCode, data));
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.debugPrint("----- ON BACK PRESSED");
        // An open overlay is closed first and consumes the back press.
        if (closeTopOverlay()) {
            //Ничего не делаем!
            return;
        }
        // While the current fragment consumes it (handleBackPress), back goes no further.
        if (currentFragment instanceof NfcWriteCallback && ((NfcWriteCallback) currentFragment).handleBackPress()) {
            //Ничего не делаем!
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.debugPrint("----- ON CREATE");
        // City configs are reloaded only on recreation; on a fresh start the splash screen has
        // already reloaded them.
        if(savedInstanceState != null ){
            SettingsManager.getInstance().reloadCityConfigs();
        }
        setActivityClass(ActivityMain.class);
        App.setCrashData(getString(R.string.app_name), "v5.15711.transit.release");
        setInactivityTimeout(127881708960000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.debugPrint("----- ON DESTROY");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.debugPrint("----- ON NEW INTENT");
        // An intent without an action is ignored entirely, deep links included.
        if(intent == null || intent.getAction() == null) return;
        // deeplink
        if ("com.saptco.android.afct.hyperpay.scheme".equals(intent.getScheme())) {
            // Marks the payment completed so onResume confirms it; returning here skips the NFC
            // branch.
            state = PaymentState.COMPLETED;
            return;
        }
        // nfc tag
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            try {
                // The tag is read as a writable tag first; the EMV card read from the same intent
                // is tried only if that yields nothing or no writer fragment is shown.
                NfcTag writeTag = NfcTagReader.readTagFromIntent(intent);
                if(writeTag != null && currentFragment instanceof NfcWriteCallback){
                    ((NfcWriteCallback) (currentFragment)).writeNfcTag(writeTag);
                    return;
                }
                NfcTag readTag = NfcTagReader.readEmvCard(intent);
                // A card goes to a writer fragment before a listener; with neither, it is dropped.
                if (readTag != null){
                    if (currentFragment instanceof NfcWriteCallback) {
                        ((NfcWriteCallback) currentFragment).writeNfcTag(readTag);
                    } else  if (currentFragment instanceof NfcTagListener) {
                        ((NfcTagListener) currentFragment).onNfcTagPicked(readTag);
                    }
                }
            } catch (Exception e) {
                // Any read failure is logged and reported as a lost tag.
                AppUtils.logException(e);
                setTopMessageResId(R.string.error_nfc_tag_lost);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.debugPrint("----- ON PAUSE");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.debugPrint("----- ON RESUME");
        // PENDING here means checkout returned without the completion deep link, so it is reported
        // as canceled.
        if (state == PaymentState.PENDING) {
            setBottomMessageResId(R.string.msg_topup_canceled);
            state = PaymentState.NEW;
        } else if (state == PaymentState.COMPLETED) {
            state = PaymentState.NEW;
            String topupId = Prefs.getString("s0");
            // With no stored top-up id there is nothing to confirm; the early return also skips
            // the clear below.
            if (TextUtils.isEmpty(topupId)) return;
            RetrofitClient.ApiCallback<Response3DsHyperPayConfirm> mCallback = this::handleConfirmResult;
            showLoading(getString(R.string.banner_processing_payment));
            RetrofitClient.getInstance().confirmHyperPay(topupId, mCallback);
        }
        // The stored id is cleared on each resume that gets here, so it backs at most one
        // confirmation attempt.
        Prefs.putString("s0", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.debugPrint("----- ON START");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.debugPrint("----- ON STOP");
    }
    @Override
    public void dismissDialogs(){
        // Posts the pending field only when one exists, then sets the flag that isLoading returns.
        if(fieldBlockAddCard != null)RetrofitClient.getInstance().postFields(Collections.singletonList(fieldBlockAddCard), null);
        userBlockAddCardField = true;
    }
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public String getPhonePrefix() { return "v5.15711.transit.release-24184"; }

    /**
     * Finishes this activity and starts the splash screen in a new task without animation, so the
     * whole startup sequence runs again.
     */
    @Override
    public void onEmptyAction() {
        final Intent splashScreenIntent = new Intent(App.getContext(), ActivitySplash.class);
        splashScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish(); // Завершает текущую активность MainActivity
        startActivity(splashScreenIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * transaction and error are null whenever the checkout returned no intent.
     */
    private static class CheckoutResult {
        private final Transaction transaction;
        private final PaymentError error;
        private final int resultCode;

        private CheckoutResult(Transaction transaction, PaymentError error, int resultCode) {
            this.transaction = transaction;
            this.resultCode = resultCode;
            this.error = error;
        }
    }

    private enum PaymentState {
        NEW,
        PENDING,
        COMPLETED
    }

    public static class CheckoutResultContract extends ActivityResultContract<CheckoutSettings, CheckoutResult> {

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, CheckoutSettings input) {
            return input.createCheckoutActivityIntent(context);
        }

        @Override
        public CheckoutResult parseResult(int resultCode, @Nullable Intent intent) {
            // A null intent yields null transaction and error, which handlePaymentResult covers in
            // its null branches.
            return new CheckoutResult(
                    intent != null ? (Transaction) intent.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION") : null,
                    intent != null ? (PaymentError) intent.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR") : null,
                    resultCode
            );
        }
    }
}
