/*
 * A row of tags the user can switch on and off. With single value set, switching one tag on
 * switches the others off. Colours: background and text of normal and selected tags.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag views and their on/off flags live in two parallel lists with the same indexes; each change
 * to a flag or colour goes through refresh, which repaints every tag.
 */
public class TagList extends LinearLayout {

    /**
     * Always the same size as selected, since addTag appends to both.
     */
    private final List<TextView> tags = new ArrayList<>();
    private final List<Boolean> selected = new ArrayList<>();
    private boolean singleValue = true;
    private boolean tagsEnabled = true;
    private int bgColorNormal = Color.TRANSPARENT;
    private int bgColorSelected = Color.DKGRAY;
    private int foreColorNormal = Color.DKGRAY;
    private int foreColorSelected = Color.WHITE;
    private int spacingPx = 0;
    private int paddingPx;

    public TagList(Context context) {
        this(context, null);
    }

    public TagList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inner padding starts at 6dp until setSpacing changes it; spacing between tags starts at
        // 0.
        paddingPx = AppUtils.dpToPx(context, 6);
    }

    public void addTag(String text, boolean isSelected) {
        TextView tag = new TextView(getContext());
        tag.setText(text);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Horizontal padding is twice the vertical, e.g. 12dp by 6dp at the default.
        tag.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(spacingPx);
        // Taken before the add, so it equals this tag's position in both lists; the third tag
        // added gets 2.
        final int index = tags.size();
        tag.setOnClickListener(v -> {
            // Clicks are ignored while tags are disabled; calling setTagSelected directly has no
            // such check.
            if (tagsEnabled) {
                setTagSelected(index, !selected.get(index));
            }
        });
        tags.add(tag);
        selected.add(isSelected);
        addView(tag, lp);
        refresh();
    }

    public void setTagSelected(int index, boolean isSelected) {
        // Switching a tag on in single-value mode clears all flags first, e.g. with B on,
        // selecting A leaves only A on; switching a tag off never touches the others, so no tag
        // being on is allowed.
        if (isSelected && singleValue) {
            for (int i = 0; i < selected.size(); i++) {
                selected.set(i, false);
            }
        }
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.
        selected.set(index, isSelected);
        refresh();
    }

    public boolean isTagSelected(int index) {
        return selected.get(index);
    }

    public void setSingleValue(boolean singleValue) {
        // Affects only later selections; tags already on stay on.
        this.singleValue = singleValue;
    }

    public void setTagsEnabled(boolean enabled) {
        tagsEnabled = enabled;
        // Covers the tags added so far; a tag added later starts enabled and opaque, although its
        // clicks are still ignored while tagsEnabled is false.
        for (TextView tag : tags) {
            tag.setEnabled(enabled);
            tag.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void setBgColorNormal(int color) {
        bgColorNormal = color;
        refresh();
    }

    public void setBgColorSelected(int color) {
        bgColorSelected = color;
        refresh();
    }

    public void setForeColorNormal(int color) {
        foreColorNormal = color;
        refresh();
    }

    public void setForeColorSelected(int color) {
        foreColorSelected = color;
        refresh();
    }

    /**
     * Spacing between the tags and padding inside them, both in dp.
     */
    public void setSpacing(int spacingDp, int paddingDp) {
        // Stored for later addTag calls and applied to the existing tags in the loop below.
        spacingPx = AppUtils.dpToPx(getContext(), spacingDp);
        paddingPx = AppUtils.dpToPx(getContext(), paddingDp);
        for (TextView tag : tags) {
            tag.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);
            LayoutParams lp = (LayoutParams) tag.getLayoutParams();
            lp.setMarginEnd(spacingPx);
            // Setting the params back makes the view lay out again with the new margin.
            tag.setLayoutParams(lp);
        }
    }

    private void refresh() {
        for (int i = 0; i < tags.size(); i++) {
            boolean on = selected.get(i);
            tags.get(i).setBackgroundColor(on ? bgColorSelected : bgColorNormal);
            tags.get(i).setTextColor(on ? foreColorSelected : foreColorNormal);
        }
    }
}
