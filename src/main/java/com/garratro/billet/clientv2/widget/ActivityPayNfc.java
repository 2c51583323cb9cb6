/*
 * Shows a translucent screen, closed by touching outside it, that prepares an NFC payment for one
 * stored tag chosen by an intent extra. Every onResume hides the message bars and checks sign-in,
 * device security, NFC state and host card emulation setup, in that order. Only when all pass does
 * loadTag show the tag and its account and call requestQr. A successful QR response enables the
 * NFC reader and hands the QR text to NfcTagHolder. onStop undoes this by cancelling a pending
 * request, disabling the reader and resetting the holder, so the next resume starts over.
 */
package com.garratro.billet.clientv2.widget;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import bpc.billet.transport.bpclibrary.nfclibrary.NfcHce;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcHceFactory;

import device.DeviceSecurity;
import device.NfcState;

import com.garratro.billet.clientv2.control.NfcTokenView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.List;
import java.util.Locale;

import nfc.NfcReader;
import tags.NfcTagHolder;

import prefs.Prefs;

import app.trip.PositionListener;

import retrofit2.Call;

public class ActivityPayNfc extends AppCompatActivity implements PositionListener {
    private NfcReader nfcReader;
    private MessageBar errorBar;
    private MessageBar warningBar;
    private MessageBar messageBar;
    private NfcHce nfcHelper;
    private View bannerView;
    /**
     * Kept so that onStop can cancel a QR request still in flight.
     */
    private Call<QrResponse> request;
    private String tagData;
    private NfcTag selectedTag;

    /**
     * applyOverrideConfiguration has to run before the activity's resources are first used, which
     * the constructor guarantees. An empty or missing locale preference leaves the system locale
     * in place.
     */
    public ActivityPayNfc() {
        DateFormatter.initSystemFormats(App.getContext());
        if (!TextUtils.isEmpty(Prefs.getString("locale"))) {
            Configuration configuration = new Configuration();
            configuration.setLocale(new Locale(Prefs.getString("locale")));
            applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Success path: the message action finishes the activity, and the success vibration plays.
     */
    @Override
    public void onPositionChanged(@StringRes int messageId) {
        this.showMessage(messageId, this::finish, this.messageBar);
        ViewUtils.vibrate(this, NfcTokenView.VibrationPattern.SUCCESS.getTimings());
    }

    /**
     * An exception, a null response or an empty qr all count as failure. A cancelled request shows
     * nothing. Any other failure shows an error whose action retries requestQr.
     */
    private void handleQrResponse(QrResponse response, AuthException exception) {
        if (exception != null || response == null || TextUtils.isEmpty(response.qr)) {
            // error loading
            if (exception == null || !exception.isCanceled()) {
                this.showMessage(R.string.a_pay_nfc_error_load, () -> this.requestQr(), this.errorBar);
            }
            return;
        }
        ViewUtils.fadeToVisibility(this.bannerView, View.INVISIBLE);
        // The reader is created once and reused across resumes. enable runs on every successful
        // response, matching the disable in onStop.
        if (this.nfcReader == null) {
            this.nfcReader = new NfcReader();
        }
        this.nfcReader.enable(this);
        // The QR text goes into NfcTagHolder, which onStop resets again.
        this.tagData = NfcTagHolder.store(response.qr);
        if (this.messageBar != null) {
            this.messageBar.setText(R.string.nfc_msg_apply_phone);
        }
    }

    private void onCancelClicked(View view) {
        this.finish();
    }

    private void requestQr() {
        RetrofitClient.ApiCallback<QrResponse> callback = (response, throwable) -> {
            this.handleQrResponse(response, throwable);
        };
        // The banner stays visible while the request runs and is faded out by handleQrResponse
        // only on success.
        ViewUtils.fadeToVisibility(this.bannerView, View.VISIBLE);
        this.request = RetrofitClient.getInstance().getQr(this.selectedTag, callback);
    }

    private void loadTag() {
        // A missing extra reads as 0, so an absent id and a non-positive id both show
        // tag-not-found and finish through the message action.
        long tagId = this.getIntent().getLongExtra("com.garratro.billet.clientv2.TAG_ID", 0);
        if (tagId <= 0) {
            this.showMessage(R.string.a_pay_nfc_widget_tag_not_found, this::finish, this.errorBar);
            return;
        }

        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
        if (tag == null) {
            this.showMessage(R.string.a_pay_nfc_widget_tag_not_found, this::finish, this.errorBar);
            return;
        }
        TextView nameControl = this.findViewById(R.id.item_tag_card_name);
        nameControl.setText(tag.getName());
        TextView aliasControl = this.findViewById(R.id.item_tag_card_number);
        // The chunks from splitIntoChunks are joined with two spaces between them. With no chunks,
        // the alias view keeps its layout text.
        List<String> chunks = ViewUtils.splitIntoChunks(tag.getAlias(), 4);
        if (chunks.size() > 0) {
            StringBuilder aliasBuilder = new StringBuilder(chunks.get(0));
            for (int i = 1; i < chunks.size(); i++) {
                aliasBuilder.append("  ").append(chunks.get(i));
            }
            aliasControl.setText(aliasBuilder.toString());
        }

        // account
        TextView accountNameControl = this.findViewById(R.id.item_tag_account);
        // An account id of 0 means no linked account. Both that case and an id no longer in the
        // store show the deleted-account name.
        Account linkedAccount = tag.getAccountId() == 0 ? null : App.getBoxStore().boxFor(Account.class).get(tag.getAccountId());
        String accountName = linkedAccount == null ? this.getString(R.string.item_tag_deleted_account_name) : linkedAccount.getName();
        accountNameControl.setText(accountName);

        // the balance is only shown for an existing account
        if (linkedAccount != null) {
            TextView balanceControl = this.findViewById(R.id.item_tag_balance);
            balanceControl.setText(linkedAccount.getBalanceText());
        }
        // selectedTag must be set before requestQr runs, because requestQr passes it to getQr.
        this.selectedTag = tag;
        ViewUtils.runOnMainThread(() -> this.requestQr());
    }

    private void showMessage(@StringRes int text, Runnable action, MessageBar target) {
        this.showMessageText(this.getString(text), action, target);
    }

    /**
     * A message is silently dropped when the target bar is null.
     */
    private void showMessageText(String text, Runnable action, MessageBar target) {
        if (target != null) {
            target.setTextAction(text, action);
        }
    }

    @Override
    public void onExpandChanged(boolean isError, @StringRes int hintResource) {
        Runnable action = null;
        if (isError) {
            action = this::finish;
            ViewUtils.vibrate(this, NfcTokenView.VibrationPattern.FAIL_HARD.getTimings());
        } else {
            ViewUtils.vibrate(this, NfcTokenView.VibrationPattern.FAIL_SOFT.getTimings());
        }
        this.showMessage(hintResource, action, this.errorBar);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so that the first inflation already uses it.
        AppCompatDelegate.setDefaultNightMode(Prefs.getNightMode());
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        this.setFinishOnTouchOutside(true);

        this.setContentView(R.layout.activity_pay_nfc);
        this.errorBar = this.findViewById(R.id.common_msg_error);
        this.warningBar = this.findViewById(R.id.common_msg_warning);
        this.messageBar = this.findViewById(R.id.common_msg_message);
        this.bannerView = this.findViewById(R.id.a_pay_nfc_banner);
        CommonButtonLightAccent button = this.findViewById(R.id.a_scan_qr_btn_cancel);
        button.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.errorBar != null) {
            this.errorBar.hide();
        }
        if (this.warningBar != null) {
            this.warningBar.hide();
        }
        if (this.messageBar != null) {
            this.messageBar.hide();
        }
        // The first failing check shows its message and stops the rest. The settings actions leave
        // the screen, and on return onResume runs every check again.
        if (!ActivityWidgetConfig.isSignedIn(this)) {
            this.showMessage(R.string.err_widget_login,this::finish, this.errorBar);
            return;
        }
        if (!DeviceSecurity.isSecured(this)) {
            this.showMessage(R.string.a_pay_nfc_msg_device_security, () -> {
                this.openSecuritySettings();
            }, this.warningBar);
            return;
        }
        if (!NfcState.isEnabled(this)) {
            this.showMessage(R.string.a_pay_nfc_msg_nfc_off, () -> {
                this.openNfcSettings();
            }, this.warningBar);
            return;
        }

        if (this.nfcHelper == null) {
            this.nfcHelper = NfcHceFactory.create(App.getContext());
        }
        // Any nonzero init code is written to the audit trail and the debug log, and the error
        // message then finishes the activity.
        int code = this.nfcHelper.init();
        if (code != 0) {
            String errMsg = "HCE INIT ERROR CODE: " + code;
            AuditEvent.record("nfc", errMsg);
            ViewUtils.debugPrint(errMsg);
            this.showMessage(R.string.a_pay_nfc_err_init, this::finish, this.errorBar);
            return;
        }
        // loadTag is posted to the main thread and posts requestQr in turn, so every resume that
        // passes the checks issues a new QR request.
        ViewUtils.runOnMainThread(() -> this.loadTag());
    }

    private void openNfcSettings() {
        this.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    private void openSecuritySettings() {
        this.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Runs on every stop, so the reader stays disabled until a new QR response arrives after the
     * next resume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.request != null) {
            this.request.cancel();
        }
        if (this.nfcReader != null) {
            this.nfcReader.disable();
        }
        NfcTagHolder.reset(true);
    }
}
