/*
 * Shows a picked image in a square cropper and returns the result through CropListener. Loading is
 * posted after the view exists and decodes a downsampled bitmap first, corrected by its EXIF
 * orientation. If that fails it falls back to a full decode. If both fail, the dialog closes and
 * reports null. Confirm hands the cropped bitmap to the listener after dismissing.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.fenchtose.nocropper.CropperView;
import com.saptco.android.afct.R;

import com.fenchtose.nocropper.CropState;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class CropImageDialog extends AppCompatDialogFragment {

    private CropListener listener;

    private CropperView cropperView;

    private Uri imageUri;

    /**
     * Edge length in pixels that drives sampling; the pixel budget is twice its square, 4,718,592.
     */
    private static final int MAX_CROPPED_SIZE = 1536;

    public CropImageDialog() {
    }

    /**
     * Starts from the smaller of the two rounded side ratios, then grows the factor until the
     * sampled area fits the budget. For 1600x10000 the ratios are 1 and 7, so it starts at 1. The
     * area of 16,000,000 is over budget, so it rises to 2, giving 4,000,000 and ending there.
     * Images within 1536 on both sides keep 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        if (options.outHeight > MAX_CROPPED_SIZE || options.outWidth > MAX_CROPPED_SIZE) {
            final int heightRatio = Math.round((float) options.outHeight / (float) MAX_CROPPED_SIZE);
            final int widthRatio = Math.round((float) options.outWidth / (float) MAX_CROPPED_SIZE);
            inSampleSize = Math.min(heightRatio, widthRatio);
            // Keep increasing the sample size while the total pixel count is still too large.

            float wConstraint = (float) (options.outHeight * options.outWidth) / (float) (inSampleSize * inSampleSize);
            while (wConstraint > MAX_CROPPED_SIZE * MAX_CROPPED_SIZE * 2) {
                inSampleSize++;
                wConstraint = (float) (options.outHeight * options.outWidth) / (float) (inSampleSize * inSampleSize);
            }
        }
        return inSampleSize;
    }

    private final View.OnClickListener confirmClickListener = this::onConfirmClicked;

    /**
     * A capture taken mid-gesture is dropped so the user can retry. Only a non-null bitmap closes the
     * dialog and reaches the listener.
     */
    private void onConfirmClicked(View v) {
        com.fenchtose.nocropper.CropResult croppedOutput = cropperView.getCroppedBitmap();
        if (croppedOutput.getState() == CropState.FAILURE_GESTURE_IN_PROCESS) {
            return;
        }
        final Bitmap resultBitmap = croppedOutput.getBitmap();
        if (resultBitmap != null) {
            dismiss();
            listener.onCropped(resultBitmap);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    public static CropImageDialog newInstance(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable("argFile", imageUri);
        CropImageDialog fragment = new CropImageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posted from onCreateView, so the cropper exists by the time the bitmap is set. The listener
     * must accept null when neither decode succeeds.
     */
    private void loadImage() {
        if (getContext() == null)
            return;
        Bitmap fullBitmap = decodeSampledBitmap(imageUri);
        if (fullBitmap == null) {
            fullBitmap = decodeFullBitmap(imageUri);
        }
        if (fullBitmap == null) {
            dismiss();
            listener.onCropped(null);
        }
        else {
            cropperView.setImageBitmap(fullBitmap);
        }
    }

    /**
     * Two passes over the stream: the first reads only the bounds into options, and the second decodes
     * with the computed sample size. Any IOException, including one thrown by
     * applyExifOrientation, yields null so loadImage falls back.
     */
    private Bitmap decodeSampledBitmap(Uri selectedImage) {
        if (getContext() == null)
            return null;
        //decode bounds:
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream stream = getContext().getContentResolver().openInputStream(selectedImage);
            BitmapFactory.decodeStream(stream, null, options);
            AppUtils.closeQuietly(stream);
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        }

        options.inSampleSize = calculateSampleSize(options);

        //do decode bitmap:
        options.inJustDecodeBounds = false;

        try {
            InputStream stream = getContext().getContentResolver().openInputStream(selectedImage);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            AppUtils.closeQuietly(stream);
            // transposes image based on exif
            return applyExifOrientation(bitmap, selectedImage);
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Decodes at full resolution with no sampling, using ImageDecoder from API 28 on. It relies on
     * loadImage having checked getContext first.
     */
    private Bitmap decodeFullBitmap(Uri imageUri) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
            }
            else {
                bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContext().getContentResolver(), imageUri));
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        return bitmap;
    }

    /**
     * The source bitmap is recycled, so callers must use only the returned one.
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotated;
    }

    /**
     * Opens the image a third time just for EXIF. Orientation 1, a missing tag and any unlisted
     * value all return the bitmap unchanged.
     */
    private Bitmap applyExifOrientation(Bitmap bitmap, Uri selectedImage) throws IOException {
        InputStream stream = getContext().getContentResolver().openInputStream(selectedImage);
        ExifInterface exif;
        try {
            exif = new ExifInterface(stream);
        } catch (IOException e) {
            if (bitmap != null)
                bitmap.recycle();
            throw e;
        } finally {
            AppUtils.closeQuietly(stream);
        }
        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is checked before the parent fragment; otherwise attaching fails
        // immediately.
        if (context instanceof CropListener)
            listener = ((CropListener) context);
        else if (getParentFragment() instanceof CropListener)
            listener = (CropListener) getParentFragment();
        else
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "

                + CropListener.class.getSimpleName() + " implementation.");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            imageUri = getArguments().getParcelable("argFile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_crop_image_file, null);

        cropperView = v.findViewById(R.id.d_tile_create_desc);
        // Forces a square crop frame.
        cropperView.setMakeSquare(true);

        CommonButtonLight buttonAdd = v.findViewById(R.id.d_tile_create_btn_add);
        buttonAdd.setOnClickListener(confirmClickListener);
        CommonButtonLightAccent buttonCancel = v.findViewById(R.id.d_tile_create_btn_cancel);
        buttonCancel.setOnClickListener(this::onCancelClicked);

        v.post(this::loadImage);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface CropListener {
        void onCropped(Bitmap croppedImage);
    }
}
