/*
 * Scans QR codes with the camera inside a dialog (the Lipa payment screen's scanner) and passes
 * back the first code that matches one of the patterns given at creation; a code that matches
 * none is reported in the dialog and scanning goes on. The camera handling is QrScanDialog's. The
 * listener is told when the camera starts (busy) and when the dialog closes.
 */
package qr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.qr.QrCodeAnalyzer;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.android.material.snackbar.Snackbar;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.CameraSelector;
import com.google.common.util.concurrent.ListenableFuture;

public class QrScannerDialog extends AppCompatDialogFragment implements QrCodeAnalyzer.QrCodeListener {
    private ScanListener listener;
    private GraphicOverlay overlay;
    private PreviewView previewView;
    /**
     * Regular expressions copied from the arguments; a scanned code must match one of them.
     */
    private List<String> patterns = new ArrayList<>();
    /**
     * Raised before analysis is bound and cleared after the first frame, so the overlay size is
     * set only once per binding.
     */
    private boolean needsOverlaySize;
    /**
     * Starts true, so any close other than a successful scan is reported as cancelled.
     */
    private boolean cancelled = true;

    @SuppressWarnings("unused")
    private void onCancelClick(View v) {
        dismiss();
    }

    private void analyzeFrame(QrCodeAnalyzer qrCodeAnalyzer, ImageProxy imageProxy) {
        if (needsOverlaySize) {
            final int rotation = imageProxy.getImageInfo().getRotationDegrees();
            // At rotation 0 or 180 the frame dimensions are passed in their original order; at any
            // other rotation the two are swapped.
            if (rotation == 0 || rotation == 180)
                overlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
            else
                overlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);
            needsOverlaySize = false;
        }

        // Errors from a single frame are logged instead of thrown, so one bad frame does not end
        // scanning.
        try {
                qrCodeAnalyzer.process(imageProxy, overlay);
        } catch (Exception e) {
            AppUtils.debugPrint("ERROR PROCESSING IMAGEPROXY"); // prevent crash if an error happens while processing a frame
            AppUtils.logException(e);
        }
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        if (getContext() == null)
            return;
        ProcessCameraProvider cameraProvider;
        try {
            // If the provider cannot be obtained, the failure is recorded and shown, and nothing
            // is bound.
            cameraProvider = cameraProviderFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            AuditEvent.record(e);
            AppUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
            return;
        }
        // Accepted codes must match at least two characters drawn from letters, digits,
        // underscore, dot, comma, hyphen or space, then a semicolon, then digits; for example
        // "AB-1;42".
        QrCodeAnalyzer analyzer = new QrCodeAnalyzer(this, "[\\dA-Za-z_.,\\- ]{2,};\\d+", SettingsManager.getInstance().getQrPrefixes(), getContext().getString(R.string.d_camera_label_qr_bad),1000);

        // Analysis and preview are built with the same 1280×720 size.
        final Size frameSize = new Size(1280, 720);
        final ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(frameSize)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        needsOverlaySize = true; // will be assigned properly when image size obtained
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getContext()), imageProxy -> analyzeFrame(analyzer, imageProxy));

        final Preview preview = new Preview.Builder()
                .setTargetResolution(frameSize)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        final CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        try {
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
        } catch (Exception e) {
            AuditEvent.record(e);
            AppUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
        }
    }

    public static QrScannerDialog newInstance(List<String> patterns) {
        Bundle args = new Bundle();
        args.putStringArrayList("argPatterns", new ArrayList<>(patterns));
        QrScannerDialog dialog = new QrScannerDialog();
        dialog.setArguments(args);
        return dialog;
    }
    private void showError(String text) {
        // Messages are silently dropped while the overlay view does not exist.
        if (overlay != null) {
            Snackbar.make(overlay, text, Snackbar.LENGTH_SHORT).show();
        }
    }


    private void startCamera() {
        if (getContext() == null)
            return;
        // bindCamera runs when the provider future completes, on the context's main executor.
        if (listener != null)
            listener.onBusyChanged(true);
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        if (getContext() != null) {
            cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture), ContextCompat.getMainExecutor(getContext()));
        } else {
            showError(getString(R.string.error_cannot_use_camera));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof ScanListener) {
            listener = (ScanListener) getParentFragment();
        } else if (context instanceof ScanListener) {
            listener = (ScanListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to " + ScanListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<String> given = getArguments().getStringArrayList("argPatterns");
            if (given != null)
                patterns = given;
        }

        this.setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);

        // Request code 1 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_scan_qr_fare, null);
        previewView = rootView.findViewById(R.id.d_camera_preview);
        overlay = rootView.findViewById(R.id.d_camera_overlay);
        rootView.findViewById(R.id.d_camera_cancel_start).setOnClickListener(this::onCancelClick);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener may already have been cleared in onDetach, so it is checked first.
        if (listener != null)
            listener.onBusyChanged(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // An empty permission array means the request ended without an answer, which is
            // treated as a denial.
            if (permissions.length == 0) {
                showError(getString(R.string.err_camera_permission_required));
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    // The camera starts only when CAMERA appears in the results with a granted
                    // state. Any other outcome shows the permission error.
                    if (android.Manifest.permission.CAMERA.equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                        return;
                    }
                }
                showError(getString(R.string.err_camera_permission_required));
            }
        }
    }

    @Override
    public void onCodeScanned(String productCode) {
        if (!matches(productCode)) {
            showError(getString(R.string.err_qr_not_accepted));
            return;
        }
        cancelled = false;
        dismiss();
        if (listener != null)
            listener.onQrScanned(productCode);
    }

    private boolean matches(String code) {
        if (code == null)
            return false;
        for (String pattern : patterns) {
            if (code.matches(pattern))
                return true;
        }
        return patterns.isEmpty();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public interface ScanListener {
        void onQrScanned(String data);

        /** true while the camera starts, false when the dialog has closed. */
        void onBusyChanged(boolean busy);
    }

}
