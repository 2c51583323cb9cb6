/*
 * The floating action button of the list screens (accounts, profiles, tiles), filled with the
 * accent colour of the active settings.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabAccent extends FloatingActionButton {

    public FabAccent(Context context) {
        this(context, null);
    }

    public FabAccent(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.floatingActionButtonStyle);
    }

    public FabAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundTintList(ColorStateList.valueOf(SettingsManager.getInstance().getAccentColor()));
    }
}
