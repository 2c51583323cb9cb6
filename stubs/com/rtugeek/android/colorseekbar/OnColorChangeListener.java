/*
 * A stand-in for ColorSeekBar's OnColorChangeListener (com.rtugeek), not the real library.
 */
package com.rtugeek.android.colorseekbar;

public interface OnColorChangeListener {
    void onColorChangeListener(int progress, int color);
}
