/*
 * Checks how the QR scan dialog hands on a code and how the ride that code names is bought. No
 * camera runs under Robolectric, so the test builds a QrCodeAnalyzer with the dialog as its first
 * argument and feeds it frames that hold generated QR codes. The hosting fragment records what the
 * dialog reports through QrScanListener. The ride is then bought through RetrofitClient and
 * balances are read from the server's accounts list. A second test checks that a fare dearer than
 * the account's balance is refused and nothing is debited.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.ListEventRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.qr.QrCodeAnalyzer;
import stub.server.StubServer;

/** A validator's QR read with the camera (QrScanDialog) and the ride it names bought (api/v2/qr/pay). */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    private StubServer server;

    /** The screen that opened the scan: it is told the code and where it was read. */
    public static class Host extends Fragment implements QrScanDialog.QrScanListener {
        /**
         * Each onQrScanned call appends to codes and places together, so places.get(i) is where
         * codes.get(i) was read.
         */
        final List<String> codes = new ArrayList<>();
        final List<double[]> places = new ArrayList<>();
        /**
         * This field stays null until onScanDialogClosed runs, so a dialog that never closed can
         * be told apart from a close reported with either flag.
         */
        Boolean closedCancelled;

        /**
         * An empty FrameLayout is enough, because the fragment only needs a view to host the
         * dialog as its child.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Override public void onQrScanned(String productCode, double lat, double lng) {
            codes.add(productCode);
            places.add(new double[] { lat, lng });
        }

        @Override public void onScanDialogClosed(boolean cancelled) {
            closedCancelled = cancelled;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // Requests made later in the test carry this token, so the purchase is made as the test
        // user.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void theValidatorsCodeIsHandedOnWithThePlaceAndItsRideIsBought() throws Exception {
        // CameraX can't start here (no camera implementation): the permission stays unanswered and frames are
        // given to the analyzer the way bindCamera sets it up.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        // commitNow attaches the host synchronously, so its child fragment manager can show the
        // dialog right away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        // The dialog is given the position 24.71, 46.67, and that position comes back with the
        // code in onQrScanned.
        QrScanDialog scan = QrScanDialog.newInstance(24.71, 46.67);
        scan.show(host.getChildFragmentManager(), QrScanDialog.class.getSimpleName());
        // Idling runs the show transaction, so requireView below finds the dialog's view.
        ShadowLooper.idleMainLooper();

        GraphicOverlay overlay = scan.requireView().findViewById(R.id.d_camera_overlay);
        // The pattern accepts two or more letters, digits, '_', '.', ',', '-' or spaces, then a
        // semicolon and digits: "BUS-0042;303" matches as "BUS-0042", ";" and "303".
        QrCodeAnalyzer analyzer = new QrCodeAnalyzer(scan, "[\\dA-Za-z_.,\\- ]{2,};\\d+",
                SettingsManager.getInstance().getQrPrefixes(), scan.getString(R.string.d_camera_label_qr_bad), 1000);
        // This text holds ':' and '/' and has no ";digits" tail, so as written it cannot match the
        // pattern.
        analyzer.process(frame("https://example.org/not-a-validator"), overlay);
        // The main looper is advanced 1100 ms, so any work the rejected frame posted with a delay
        // has run before the host is checked.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue("a code of another kind is not handed on", host.codes.isEmpty());
        // A validator's code carries the shipped prefix, which is dropped.
        analyzer.process(frame("https://localhost/qr/BUS-0042;303"), overlay);
        // The accepted code reaches the host through the main looper, which is drained before the
        // asserts.
        ShadowLooper.idleMainLooper();

        // Only the text after the prefix is handed on, and only once.
        assertEquals(java.util.Collections.singletonList("BUS-0042;303"), host.codes);
        assertEquals(24.71, host.places.get(0)[0], 1e-9);
        // An accepted code dismisses the dialog, and the host hears a close that is not a cancel.
        assertFalse("the scan closes", scan.isAdded());
        assertEquals(Boolean.FALSE, host.closedCancelled);

        // The ride the code names (validator BUS-0042, fare 303) is bought with card 201.
        Object[] ride = TestSupport.<ListEventRaw>await(cb -> RetrofitClient.getInstance().qrTicketForDevice(201, 303, "BUS-0042", cb));
        // await gives the callback's result at index 0 and its error at index 1, and the first
        // event in the returned list describes the bought ride.
        EventEntryRaw event = ((ListEventRaw) ride[0]).events.get(0);
        assertEquals("BUS-0042", event.deviceNumber);
        assertEquals("Single ride", event.fareName);
        // Account 101 starts at 2500 and fare 303 costs 250, so 2500 - 250 = 2250.
        assertEquals("2.50 SAR debited", 2250, balance("101"));
    }

    @Test
    public void aRideDearerThanTheCardsAccountIsRefused() throws Exception {
        Object[] ride = TestSupport.<ListEventRaw>await(cb -> RetrofitClient.getInstance().qrTicketForDevice(201, 301, "BUS-0042", cb));
        // Fare 301 costs more than the 2500 on account 101, so the result array holds an error at
        // index 1 and the HTTP code is 400.
        assertNotNull(ride[1]);
        assertEquals(400, TestSupport.error(ride).code);
        assertEquals("nothing is debited", 2500, balance("101"));
    }

    /**
     * Searches the server's accounts by id and throws AssertionError when none matches, so a
     * missing account fails the test instead of reading as 0.
     */
    private long balance(String account) {
        for (JsonElement e : server.state.list("accounts")) {
            if (account.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject().get("balance").getAsLong();
            }
        }
        throw new AssertionError("no account " + account);
    }

    /** A camera frame (luminance plane only) showing the text as a QR code. */
    private static ImageProxy frame(String text) throws Exception {
        // A 300x300 QR matrix of the text is placed into a 640x480 luminance frame.
        return TestSupport.cameraFrame(640, 480, new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), 170, 90);
    }
}
