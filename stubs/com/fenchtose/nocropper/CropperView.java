/*
 * A stand-in for NoCropper's CropperView (com.fenchtose.nocropper), not the real library: an image
 * view that shows the bitmap and crops the centred part of it (a square when setMakeSquare(true)).
 * It has no pan or zoom gestures.
 */
package com.fenchtose.nocropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CropperView extends AppCompatImageView {
    private Bitmap bitmap;
    private boolean makeSquare;

    public CropperView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setMakeSquare(boolean makeSquare) {
        this.makeSquare = makeSquare;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public CropResult getCroppedBitmap() {
        if (bitmap == null) {
            return new CropResult(CropState.SUCCESS, null);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (makeSquare) {
            int side = Math.min(width, height);
            return new CropResult(CropState.SUCCESS,
                    Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side));
        }
        return new CropResult(CropState.SUCCESS, Bitmap.createBitmap(bitmap));
    }
}
