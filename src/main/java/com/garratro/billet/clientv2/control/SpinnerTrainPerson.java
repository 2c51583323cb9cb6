/*
 * Drop-down of the passengers of a booking, each row showing the passenger's full name.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.AppUtils;

/**
 * Each row is a single TextView without view ids; PersonHolder takes the row itself as its name
 * view.
 */
public class SpinnerTrainPerson extends LabeledSpinner<TrainPerson> {

    public SpinnerTrainPerson(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerTrainPerson(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        // Drop-down rows get 8dp of padding, the closed spinner 4dp.
        int padding = AppUtils.dpToPx(getContext(), dropDown ? 8 : 4);
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    protected ItemHolder createViewHolder(View view, boolean dropDown) {
        // The cast holds only because createItemView returns a bare TextView; wrapping the row in
        // a layout would make it throw ClassCastException.
        return new PersonHolder((TextView) view);
    }

    @Override
    protected TrainPerson getDesignItem() {
        // Sample passenger with only a first and last name set.
        TrainPerson person = new TrainPerson();
        person.firstName = "John";
        person.lastName = "Smith";
        return person;
    }

    protected class PersonHolder extends ItemHolder {
        final TextView nameView;

        PersonHolder(TextView view) {
            nameView = view;
        }

        @Override
        protected void bind(TrainPerson item, int position, boolean dropDown) {
            // The same full name in closed and drop-down rows, with no highlight of the selected
            // row.
            nameView.setText(item.getNameFull());
        }
    }
}
