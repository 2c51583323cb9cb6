/*
 * Shows a camera dialog that reads frames for text matching a fixed pattern of digit groups and
 * hands the first match to the host's SearchListener. onCreate checks the camera permission and
 * either starts the camera or asks for it, and onRequestPermissionsResult resumes on grant.
 * startCamera passes bindCamera to the provider future, and bindCamera binds a preview and an
 * analysis use case to this fragment's lifecycle and sends each frame through analyzeImage to a
 * PatternScanProcessor. A match comes back in onQrScanned, which vibrates and then posts hiding
 * the camera views and dismissing with the value. A denied permission calls onClear and dismisses.
 */
package app.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import app.trip.SearchListener;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.concurrent.ExecutionException;

import scanner.PatternScanProcessor;

import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageProxy;

/**
 * Must be attached to an activity or parent fragment that implements SearchListener; onAttach
 * throws otherwise.
 */
public class PatternCameraTagDialog extends AppCompatDialogFragment implements PatternScanProcessor.ReadCodeListener
{
    private PreviewView previewView;
    private GraphicOverlay overlay;
    private MessageBar messageBar;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private SearchListener listener; // parent's listener for code-scanning result

    private void onCancelClick(View view)
    {
        dismiss();
    }

    /**
     * Each view is checked for null on its own, so the method is harmless before onCreateView has
     * run.
     */
    private void hidePreview()
    {
        if (previewView != null)
        {
            previewView.setVisibility(View.GONE);
        }
        if (overlay != null)
        {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is dismissed before the value is forwarded; forwarding is skipped only if
     * onDetach has already cleared the listener.
     */
    private void dismissWithResult(String value)
    {
        dismiss();
        if (listener != null)
        {
            listener.onQuery(value);
        }
    }

    /**
     * Set to true in bindCamera before the analyzer is registered and cleared after the first
     * frame, so the overlay source size is set once per binding.
     */
    private boolean pendingOverlaySetup;
    private void analyzeImage(PatternScanProcessor processor, ImageProxy imageProxy)
    {
        if (pendingOverlaySetup) // first time
        {
            // width and height are swapped when the image is rotated by 90 or 270 degrees
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            if (rotationDegrees == 0 || rotationDegrees == 180) 
            {
                overlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
            }
            else
            {
                overlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);
            }
            pendingOverlaySetup = false;
        }

        // A failure on one frame is logged and swallowed, so later frames are still processed.
        try
        {
            processor.process(imageProxy, overlay);
        }
        catch (Exception e)
        {
            AppUtils.debugPrint("ERROR PROCESSING IMAGEPROXY");
            AppUtils.logException(e);
        }
    }

    /**
     * Runs once startCamera hands it to the provider future; a failure to get the provider or to
     * bind shows the camera error instead of throwing.
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture)
    {
        if (getContext() == null)
        {
            return;
        }
        ProcessCameraProvider cameraProvider;
        try
        {
            cameraProvider = cameraProviderFuture.get();
        }
        catch (ExecutionException | InterruptedException e)
        {
            AuditEvent.report(e);
            AppUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
            return;
        }

        // processes images for codes matching the pattern
        PatternScanProcessor codeProcessor = new PatternScanProcessor(this, "\\d{5}-\\d{5}-\\d{1}");

        // The processor above accepts text of five digits, a dash, five digits, a dash and one
        // digit, such as 12345-67890-1; analysis and preview both ask for 1280x720.
        ImageAnalysis imageAnalysis
                = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Reset before the analyzer is registered so that the first frame of this binding sizes
        // the overlay.
        pendingOverlaySetup = true;
        imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(getContext()),
                imageProxy -> analyzeImage(codeProcessor, imageProxy)
        );

        // add preview to dialog/recycler item
        Preview preview = new Preview.Builder()
                .setTargetResolution(new Size(1280, 720))
                .build();
        // previewView is dereferenced here, so onCreateView must have run first.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        // unbindAll clears every use case on the shared provider before binding to this fragment,
        // so the camera stops when the dialog is destroyed.
        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            // Bind use cases to camera
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

        }
        catch (Exception e)
        {
            AuditEvent.report(e);
            AppUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
        }
    }

    /**
     * Takes no settings; the Bundle is still set, so getArguments() is not null.
     */
    public static PatternCameraTagDialog newInstance()
    {
        Bundle args = new Bundle();
        PatternCameraTagDialog fragment = new PatternCameraTagDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void showError(String errorText)
    {
        // The error is not shown until onCreateView has set messageBar.
        if (messageBar != null)
        {
            messageBar.setText(errorText);
        }
    }

    private void startCamera()
    {
        if (getContext() == null)
        {
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        Runnable runnable = () -> bindCamera(cameraProviderFuture);
        if (getContext() != null)
        {
            // bindCamera is handed to the provider future together with the main executor of the
            // current context.
            cameraProviderFuture.addListener(runnable, ContextCompat.getMainExecutor(getContext()));
        }
        else
        {
            showError(getString(R.string.error_cannot_use_camera));
        }
    }

    /*
    * ReadCodeListener callback
     */
    @Override
    public void onQrScanned(String value)
    {
        // A match that arrives after the dialog is detached is ignored.
        if (getContext() == null)
            return;
        AppUtils.vibrateForDuration(getContext(), 200L);

        // hide the preview, then dismiss with the result, both on the main thread
        AppUtils.runOnMainThread(this::hidePreview);
        // Queued after hidePreview, so the camera views are gone before the dialog is dismissed.
        AppUtils.runOnMainThread(() -> dismissWithResult(value));
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // check where we are attached
        if (context instanceof SearchListener)
        {
            // The hosting activity is preferred over the parent fragment.
            listener = (SearchListener) context;
        }
        else if (getParentFragment() instanceof SearchListener)
        {
            listener = (SearchListener) getParentFragment();
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to "
                    + SearchListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);

        // request camera permission if needed.
        Context context = App.getContext();
        //noinspection ConstantConditions
        int cameraPermissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        // Granted permission starts the camera at once; otherwise request code 1 leads to
        // onRequestPermissionsResult.
        if (cameraPermissionStatus == PackageManager.PERMISSION_GRANTED)
        {
            startCamera();
        }
        else
        {
            requestPermissions(new String [] { Manifest.permission.CAMERA }, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialog = inflater.inflate(R.layout.dialog_camera_tag, null);

        previewView = dialog.findViewById(R.id.d_camera_tag_preview);
        overlay = dialog.findViewById(R.id.d_camera_tag_overlay);
        messageBar = dialog.findViewById(R.id.common_msg_error);

        // custom header text
        TextView header = dialog.findViewById(R.id.d_camera_header);
        // Replaces the layout's own header text with this scanner's header.
        header.setText(R.string.d_camera_tag_saptco_header);

        CommonButtonLightAccent btnCancelCamera = dialog.findViewById(R.id.d_camera_tag_cancel);
        btnCancelCamera.setOnClickListener(this::onCancelClick);

        return dialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that a late match or permission result cannot reach a detached host.
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 1, sent from onCreate, is handled here.
        if (requestCode == 1) // camera 
        {
            // Any CAMERA entry marked granted starts the camera; empty arrays from an interrupted
            // request fall through to the denial path.
            for (int i = 0; i < permissions.length; i++)
            {
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    startCamera();
                    return;
                }
            }

            // permission denied, disable the functionality that depends on this permission.
            if (listener != null)
            {
                // The host is told through onClear that no value will come before the dialog
                // closes.
                listener.onClear();
            }
            dismiss();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
