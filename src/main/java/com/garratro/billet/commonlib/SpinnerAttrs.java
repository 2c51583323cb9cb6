/*
 * The LabeledSpinner XML attributes: the styleable array and the index of each attribute in it.
 */
package com.garratro.billet.commonlib;

public final class SpinnerAttrs {

    public static final int[] attrs = R.styleable.LabeledSpinner;
    public static final int label = R.styleable.LabeledSpinner_label;
    public static final int compact = R.styleable.LabeledSpinner_compact;
    public static final int mandatory = R.styleable.LabeledSpinner_mandatory;
    public static final int enabled = R.styleable.LabeledSpinner_enabled;
    public static final int underline = R.styleable.LabeledSpinner_underline;
    public static final int alternateAccent = R.styleable.LabeledSpinner_alternateAccent;

}
