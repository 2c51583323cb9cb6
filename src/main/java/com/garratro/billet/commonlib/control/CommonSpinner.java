/*
 * A labelled drop-down of plain strings for forms and filters: setValues fills it, getText reads
 * the value shown, select and setSelectedValue show a value without reporting it, and an
 * AdapterView.OnItemSelectedListener hears the user's picks (with the picked position).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import java.util.List;

public class CommonSpinner extends SpinnerString {

    public CommonSpinner(Context context) {
        super(context);
    }

    public CommonSpinner(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CommonSpinner(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setValues(List<String> values) {
        setItems(values);
    }

    /**
     * The value shown, or an empty string while the list is empty.
     */
    public String getText() {
        String item = getItem();
        return item == null ? "" : item;
    }

    public void select(String value) {
        selectItem(value);
    }

    public void setSelectedValue(String value) {
        selectItem(value);
    }

    public void setOnSelectListener(AdapterView.OnItemSelectedListener listener) {
        setOnSelectListener(listener == null ? null
                : (SelectListener<String>) item -> listener.onItemSelected(spinner, spinner.getSelectedView(),
                        getItemIndex(), getItemIndex()));
    }
}
