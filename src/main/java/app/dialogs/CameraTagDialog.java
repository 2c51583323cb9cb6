/*
 * Shows a camera dialog that scans codes of the format given at creation and hands the first
 * decoded text to the host's SearchListener. onCreate checks the camera permission and either
 * starts the camera or asks for it, and onRequestPermissionsResult resumes the same path once
 * permission is granted. startCamera gets the ProcessCameraProvider and passes bindCamera to it
 * with the main executor. bindCamera builds a CodeScanProcessor and binds a preview and an
 * analysis use case to this fragment's lifecycle. Every frame goes through analyzeImage, and a
 * successful read returns through onCodeScanned, which vibrates, forwards the text and dismisses,
 * while a denied permission calls onClear and dismisses.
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

import scanner.CodeScanProcessor;

import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageProxy;

/**
 * Must be attached to an activity or parent fragment that implements SearchListener; onAttach
 * throws otherwise.
 */
public class CameraTagDialog extends AppCompatDialogFragment implements CodeScanProcessor.ReadCodeListener
{
    private PreviewView previewView;
    private GraphicOverlay overlay;
    private MessageBar messageBar;

    /**
     * Read from the argFormat argument in onCreate and passed unchanged to CodeScanProcessor;
     * stays 0 when no arguments were set.
     */
    private int format;

    /**
     * Set in onAttach and cleared in onDetach, so results that arrive after detach find it null.
     */
    private SearchListener listener; // parent's listener for code-scanning result

    private void onCancelClick(View view)
    {
        dismiss();
    }

    /**
     * Set to true in bindCamera just before the analyzer is registered and cleared after the first
     * frame, so the overlay's source size is set once per binding.
     */
    private boolean pendingOverlaySetup;
    /**
     * Runs on the main executor for every analysed frame, because bindCamera registers it with
     * that executor.
     */
    private void analyzeImage(CodeScanProcessor processor, ImageProxy imageProxy)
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

        // A failure on one frame is logged and swallowed, so analysis goes on with the next
        // frames.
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
     * Runs once startCamera has handed it to the provider future; a failure to get the provider or
     * to bind ends in the camera error message and never throws out of here.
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

        // processes images for QR codes
        CodeScanProcessor codeProcessor = new CodeScanProcessor(format,
                this,
                getString(R.string.d_camera_tag_label_code_good),
                getString(R.string.d_camera_label_qr_bad));

        // Analysis and preview both ask for the same 1280x720 size.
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
        // previewView is dereferenced here, so onCreateView must have run before this method does.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        // unbindAll clears every use case on the shared provider before binding to this fragment,
        // so the camera follows the dialog's lifecycle and stops when it is destroyed.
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
     * The format is stored under argFormat and read back in onCreate; arguments survive recreation
     * of the fragment.
     */
    public static CameraTagDialog newInstance(int format)
    {
        Bundle args = new Bundle();
        args.putInt("argFormat", format);
        CameraTagDialog fragment = new CameraTagDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing until onCreateView has set messageBar, so an error raised earlier is not shown.
     */
    private void showError(String errorText)
    {
        if (messageBar != null)
        {
            messageBar.setText(errorText);
        }
    }

    /**
     * Returns quietly when the fragment is not attached to a context.
     */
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
    public void onCodeScanned(String codeText)
    {
        // A scan that arrives after the dialog is detached is ignored.
        if (getContext() == null)
        {
            return;
        }
        // A 200 ms vibration confirms the read before the text is forwarded and the dialog closes.
        AppUtils.vibrateForDuration(getContext(), 200L);

        if (listener != null)
        {
            listener.onQuery(codeText);
        }
        // Dismisses even when no listener is set, so one successful read always ends the scan.
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        // The hosting activity is preferred over the parent fragment; any other host is treated as
        // a programming error.
        super.onAttach(context);

        // check where we are attached
        if (context instanceof SearchListener)
        {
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

        // Without arguments format keeps its default of 0.
        if (getArguments() != null)
        {
            format = getArguments().getInt("argFormat");
        }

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

        // previewView and overlay are used later by bindCamera and analyzeImage, and messageBar by
        // showError.
        previewView = dialog.findViewById(R.id.d_camera_tag_preview);
        overlay = dialog.findViewById(R.id.d_camera_tag_overlay);
        messageBar = dialog.findViewById(R.id.common_msg_error);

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
        // Cleared so that a late scan or permission result cannot reach a detached host.
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 1, sent from onCreate, is handled here.
        if (requestCode == 1) // camera 
        {
            // Any CAMERA entry marked granted starts the camera; empty arrays, which Android
            // returns when the request is interrupted, fall through to the denial path.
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
                // The host is told through onClear that no code will come before the dialog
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
