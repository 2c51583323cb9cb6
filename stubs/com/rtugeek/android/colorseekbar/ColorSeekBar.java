/*
 * A stand-in for ColorSeekBar (com.rtugeek), not the real library: a seek bar over a fixed palette
 * that reports the colour at its position.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorSeekBar extends AppCompatSeekBar {
    private final List<Integer> colors = new ArrayList<>(Arrays.asList(
            Color.BLACK, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF009688, 0xFF4CAF50,
            0xFFFFC107, 0xFFFF5722, 0xFFF44336, Color.GRAY));
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        super(context);
        init();
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMax(colors.size() - 1);
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onColorChangeListener(progress, getColor());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getColor() {
        return colors.get(getProgress());
    }

    /** Moves to the palette entry of that colour; a colour not in the palette is ignored. */
    public void setColor(int color) {
        int index = colors.indexOf(color);
        if (index >= 0) {
            setProgress(index);
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }
}
