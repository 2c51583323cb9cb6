/*
 * Target of the scan-QR home-screen widget: a translucent screen that opens the QR scanner at once.
 * A scanned validator code loads the fares sold there (getSubscriptions) and opens the QR ticket
 * payment for them, with the widget's card preselected when the widget names one. Closing the
 * scanner, or a finished payment, closes the screen. Only a signed-in user gets the scanner.
 */
package com.garratro.billet.clientv2.widget;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dashboard.QrScanDialog;
import app.payment.PayQrDialog;

import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityScanQr extends AppCompatActivity implements QrScanDialog.QrScanListener, PayQrDialog.PayQrListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ActivityWidgetConfig.isSignedIn(this)) {
            Toast.makeText(this, R.string.err_widget_login, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (savedInstanceState == null) {
            QrScanDialog.newInstance(0, 0).show(getSupportFragmentManager(), QrScanDialog.class.getSimpleName());
        }
    }

    @Override
    public void onQrScanned(String productCode, double lat, double lng) {
        long tagId = getIntent().getLongExtra("com.garratro.billet.clientv2.TAG_ID", 0);
        RetrofitClient.getInstance().getSubscriptions(null, productCode,
                (list, e) -> onFaresLoaded(tagId > 0 ? String.valueOf(tagId) : null, productCode, lat, lng, list, e));
    }

    private void onFaresLoaded(String tagId, String code, double lat, double lng, List<SubscriptionRaw> raw, AuthException e) {
        if (isFinishing()) return;
        if (e != null || raw == null) {
            Toast.makeText(this, R.string.err_server_neutral, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayList<Fare> fares = new ArrayList<>();
        for (SubscriptionRaw item : raw) {
            Fare fare = Fare.fromRaw(this, item);
            if (fare != null && fare.isValid()) fares.add(fare);
        }
        if (fares.isEmpty()) {
            Toast.makeText(this, R.string.error_no_qr_fare, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        PayQrDialog.newInstance(fares, tagId, code, lat, lng).show(getSupportFragmentManager(), PayQrDialog.class.getSimpleName());
    }

    @Override
    public void onScanDialogClosed(boolean cancelled) {
        if (cancelled) finish();
    }

    @Override
    public void onEntryPicked(EventEntry entry) {
        finish();
    }
}
