package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.HostActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.trip.SearchListener;
import scanner.CodeScanProcessor;
import scanner.PatternScanProcessor;

/** A transport card number read with the camera (CameraTagDialog, PatternCameraTagDialog) for the card form. */
@RunWith(RobolectricTestRunner.class)
public class CameraTagTest {

    @Test
    public void framesGoToTheScannerAndTheFirstNumberOfTheRightLengthIsHandedOn() throws Exception {
        // CameraX can't start here (the build holds no camera implementation: with the permission granted, onCreate
        // throws "CameraX is not configured properly"), so the permission stays unanswered and frames are given
        // to the scanner as bindCamera's analyzer gives them.
        Host host = Host.show();
        CameraTagDialog camera = CameraTagDialog.newInstance(10);
        camera.show(host.getChildFragmentManager(), CameraTagDialog.class.getSimpleName());
        ShadowLooper.idleMainLooper();

        // The frames the camera gives go to the scanner the dialog uses (CodeScanProcessor, with the dialog's length).
        GraphicOverlay overlay = camera.requireView().findViewById(R.id.d_camera_tag_overlay);
        CodeScanProcessor scanner = new CodeScanProcessor(10, camera, camera.getString(R.string.d_camera_tag_label_code_good),
                camera.getString(R.string.d_camera_label_qr_bad));
        scanner.process(frame(null), overlay);
        scanner.process(frame("12345"), overlay);
        ShadowLooper.idleMainLooper();
        assertTrue(host.queries.isEmpty());
        assertTrue(camera.isAdded());

        scanner.process(frame("9988776655"), overlay);
        scanner.process(frame("1122334455"), overlay);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("9988776655"), host.queries);
        assertFalse(camera.isAdded());
    }

    @Test
    public void refusedCameraPermissionClosesTheScanWithoutANumber() throws Exception {
        Host host = Host.show();
        CameraTagDialog camera = CameraTagDialog.newInstance(10);
        camera.show(host.getChildFragmentManager(), CameraTagDialog.class.getSimpleName());
        ShadowLooper.idleMainLooper();
        camera.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
        ShadowLooper.idleMainLooper();
        assertTrue(host.cleared);
        assertTrue(host.queries.isEmpty());
        assertFalse(camera.isAdded());
    }

    @Test
    public void theDigitGroupScanHandsOnTheMatchFoundInTheCodeRead() throws Exception {
        Host host = Host.show();
        PatternCameraTagDialog camera = PatternCameraTagDialog.newInstance();
        camera.show(host.getChildFragmentManager(), PatternCameraTagDialog.class.getSimpleName());
        ShadowLooper.idleMainLooper();

        // The pattern bindCamera gives the scanner: five digits, five digits and one digit.
        PatternScanProcessor scanner = new PatternScanProcessor(camera, "\\d{5}-\\d{5}-\\d{1}");
        GraphicOverlay overlay = camera.requireView().findViewById(R.id.d_camera_tag_overlay);
        scanner.process(frame("CARD 1234-5678"), overlay);
        ShadowLooper.idleMainLooper();
        assertTrue(host.queries.isEmpty());
        scanner.process(frame("CARD 12345-67890-1"), overlay);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("12345-67890-1"), host.queries);
        assertFalse(camera.isAdded());
    }

    /** A camera frame (luminance plane only) showing the given text as a bar code, or a blank frame. */
    private static ImageProxy frame(String text) throws Exception {
        return TestSupport.cameraFrame(640, 240, text == null ? null : new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 520, 160), 60, 40);
    }

    /** The card form's part (AddTagDialog is a SearchListener): it receives the number read. */
    public static class Host extends Fragment implements SearchListener {
        final List<String> queries = new ArrayList<>();
        boolean cleared;

        static Host show() {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        public void onQuery(String raw) { queries.add(raw); }
        public void onClear() { cleared = true; }
    }
}
