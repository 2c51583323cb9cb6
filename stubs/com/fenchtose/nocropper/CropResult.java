/*
 * A stand-in for NoCropper's CropResult (com.fenchtose.nocropper), not the real library: the state
 * of a crop request and the cropped bitmap.
 */
package com.fenchtose.nocropper;

import android.graphics.Bitmap;

public class CropResult {
    private final CropState state;
    private final Bitmap bitmap;

    public CropResult(CropState state, Bitmap bitmap) {
        this.state = state;
        this.bitmap = bitmap;
    }

    public CropState getState() {
        return state;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
