/*
 * A round icon button of the screens' button bars (tiles edit and settings, trip filters, chart
 * and zoom). Its icon is tinted with the fore colour and its circle filled with the background
 * colour. Given a checked-change listener it works as a toggle (edit mode, filter panel open):
 * each click flips the checked state and reports it; otherwise a click is a plain click.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class CommonButtonImage extends CompoundButton {

    private boolean checkable;
    private int colorFore;
    private int colorBg = Color.TRANSPARENT;

    public CommonButtonImage(Context context) {
        this(context, null);
    }

    public CommonButtonImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        if (a.hasValue(0)) {
            setButtonDrawable(a.getDrawable(0));
        }
        a.recycle();
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        setColorFore(SettingsManager.getInstance().getAccentColor());
        updateBackground();
    }

    public void setColorFore(int color) {
        colorFore = color;
        setButtonTintList(ColorStateList.valueOf(color));
    }

    public void setColorBg(int color) {
        colorBg = color;
        updateBackground();
    }

    public boolean isToggled() {
        return isChecked();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkable = listener != null;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void toggle() {
        if (checkable) {
            super.toggle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateBackground();
    }

    /** The circle: the background colour, or a light shade of the fore colour while checked. */
    private void updateBackground() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        int fill = colorBg;
        if (isChecked()) {
            fill = Color.argb(48, Color.red(colorFore), Color.green(colorFore), Color.blue(colorFore));
        }
        circle.setColor(fill);
        setBackground(circle);
    }
}
