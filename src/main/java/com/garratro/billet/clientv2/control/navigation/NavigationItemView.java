/*
 * Builds one row of the navigation menu as a horizontal LinearLayout whose children are created in
 * code instead of being inflated from a layout. A caller creates the view, then calls bind once
 * for a menu entry or bindSocial once for a social link; both append children without clearing old
 * ones. Clicks are reported through the ItemListener given to that call: menu entries pass the
 * view itself, social rows pass their SocialPlatform. setBadgeVisible only has an effect once
 * addIconLabel has created the badge.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.control.ColoredButton;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

class NavigationItemView extends LinearLayout {
    private ItemType type;
    private ItemListener listener;
    /**
     * Stays null for divider and social rows, because only addIconLabel creates it;
     * setBadgeVisible then does nothing.
     */
    private ImageView badge = null;
    /**
     * One shared listener that bind installs on every non-divider entry; it forwards to
     * onItemClicked.
     */
    private final OnClickListener clickListener = v -> onItemClicked(v);

    public NavigationItemView(Context context) {
        this(context, null);
    }

    public NavigationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Children run left to right, start-aligned and vertically centered, inside an equal 8 dp
     * padding on all sides.
     */
    public NavigationItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER);
        int padding = ViewUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Appends three children in order: a 24 dp icon, the label, then a hidden badge. The icon's
     * start margin reuses iconSize, so it is indented 24 dp, and the label follows 8 dp after it.
     */
    private void addIconLabel(int iconResId, String titleText) {
        int iconSize = ViewUtils.dpToPx(getContext(), 24);
        int gapSize = ViewUtils.dpToPx(getContext(), 8);
        LayoutParams iconLayoutParams = new LayoutParams(iconSize, iconSize);
        iconLayoutParams.setMarginStart(iconSize);
        ImageViewAccent iconView = new ImageViewAccent(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setLayoutParams(iconLayoutParams);
        iconView.setImageResource(iconResId);
        addView(iconView);
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMarginStart(gapSize);
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(textLayoutParams);
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(titleText);
        addView(textView);
        // add badge
        LayoutParams badgeLayoutParams = new LayoutParams(gapSize, gapSize);
        // The badge is gapSize square, with start and top margins from integer division; if
        // gapSize is 24 px, the margins are 8 px and 4 px.
        badgeLayoutParams.setMargins(gapSize /3, gapSize /6, 0, 0);
        badge = new ImageView(getContext());
        badge.setLayoutParams(badgeLayoutParams);
        badge.setImageResource(R.drawable.bg_circle_red);
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        badge.setId(3062016);
        // GONE rather than INVISIBLE, so a hidden badge takes no room in the row.
        badge.setVisibility(GONE);
        addView(badge);
    }

    /**
     * Same layout as addIconLabel (a 24 dp icon indented 24 dp, then the label 8 dp after it), but
     * the label is the platform handle and no badge is added.
     */
    private void addSocialItem(SocialPlatform sp) {
        View iconView = buildSocialIcon(sp);
        // remove padding
        iconView.setPadding(0, 0, 0, 0);
        int iconSize = ViewUtils.dpToPx(getContext(), 24);
        LayoutParams iconLayoutParams = new LayoutParams(iconSize, iconSize);
        iconLayoutParams.setMarginStart(iconSize);
        iconView.setLayoutParams(iconLayoutParams);
        addView(iconView);
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int gapSize = ViewUtils.dpToPx(getContext(), 8);
        textLayoutParams.setMarginStart(gapSize);
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(textLayoutParams);
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(sp.handle);
        addView(textView);
    }

    private View buildSocialIcon(SocialPlatform sp) {
        int iconSize = ViewUtils.dpToPx(getContext(), 40);
        // The colored setting picks a ColoredButton with 4 dp padding and colorIconRes; otherwise
        // an ImageButtonAccent with 8 dp padding and heavyIconRes.
        int iconPadding = ViewUtils.dpToPx(getContext(), SettingsManager.getInstance().isSocialLinksColored() ? 4 : 8);
        LayoutParams layoutParams = new LayoutParams(iconSize, iconSize);
        layoutParams.setMarginStart(ViewUtils.dpToPx(getContext(), 24));
        AppCompatImageButton view;
        if (SettingsManager.getInstance().isSocialLinksColored()) {
            view = new ColoredButton(getContext());
        } else {
            view = new ImageButtonAccent(getContext());
        }
        view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        view.setLayoutParams(layoutParams);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageResource(SettingsManager.getInstance().isSocialLinksColored() ? sp.colorIconRes : sp.heavyIconRes);
        return view;
    }

    /**
     * Passes the row itself so the listener can call getItemType; clicks are ignored when bind got
     * a null listener.
     */
    private void onItemClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(this);
        }
    }

    /**
     * Reports the platform captured by the lambda in bindSocial; the clicked view is unused.
     */
    private void onSocialClicked(SocialPlatform sp, View v) {
        listener.onSocialSelected(sp);
    }

    public ItemType getItemType() {
        return type;
    }

    void setBadgeVisible(boolean visible) {
        if (badge != null) {
            badge.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * A DIVIDER entry becomes a 1 dp full-width line in the inactive decor color with no click
     * listener. Every other type gets its icon and label from iconResId and titleRes, plus the
     * shared clickListener field.
     */
    void bind(ItemType type, ItemListener listener) {
        this.type = type;
        this.listener = listener;

        OnClickListener rowClickListener;
        if (type == ItemType.DIVIDER) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 1));
            View divider = new View(getContext());
            divider.setLayoutParams(layoutParams);
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorControlDecorInactive));
            addView(divider);

            rowClickListener = null;
        } else {
            addIconLabel(type.iconResId, getContext().getString(type.titleRes));
            rowClickListener = clickListener;
        }
        setOnClickListener(rowClickListener);
    }

    /**
     * type is not set here, so getItemType returns what an earlier bind left, or null on a fresh
     * view.
     */
    void bindSocial(SocialPlatform sp, ItemListener listener) {
        addSocialItem(sp);

        this.listener = listener;

        // A new lambda per binding, capturing sp so the click reports this row's platform.
        setOnClickListener(v -> onSocialClicked(sp, v));
    }

    /**
     * Implemented by the owner of the rows. Which method fires depends on whether the row was set
     * up by bind or by bindSocial.
     */
    interface ItemListener {
        void onItemSelected(NavigationItemView item);
        void onSocialSelected(SocialPlatform sp);
    }
}
