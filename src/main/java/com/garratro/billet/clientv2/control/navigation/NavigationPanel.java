/*
 * Builds the side navigation drawer: a profile header with initials, avatar, name, login and an
 * optional balance, a list of navigation items built from a comma-separated list of ItemType
 * names, and a row of configured social platforms. Item and social clicks come back through
 * NavigationItemView.ItemListener and are passed on to a NavigationListener. That listener must be
 * set before setItems, because refreshing the profile reads its current login. A bounded stack of
 * selected item views drives the highlighting and the backward navigation done by
 * switchToPreviousItem.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.ImageButtonColor;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.BoundedStack;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.accounts.AccountStore;
import prefs.Prefs;

public class NavigationPanel extends RelativeLayout implements NavigationItemView.ItemListener {

    private final TextView initialsView;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView loginView;

    private final LinearLayout balanceContainer;
    private final TextView balanceView;
    private final ImageButtonColor refreshButton;

    private final View spacerView;
    private final LinearLayout itemsContainer;
    private final LinearLayout socialContainer;

    private final ImageView logoView;
    private final TextView versionView;

    /**
     * Translucent background for the highlighted item, fixed at construction.
     */
    private final int highlightColor;
    private final List<NavigationItemView> itemViews;
    /**
     * Holds the most recent non-action selection on top; created with a bound of 4 entries and
     * cleared whenever setItems rebuilds the list.
     */
    private final BoundedStack<NavigationItemView> selectionHistory;

    private NavigationListener listener;

    public NavigationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.content_navigation_panel, this);

        setFitsSystemWindows(true);
        setGravity(Gravity.START);

        // In the layout editor settings cannot be read, so a plain gray highlight is used.
        if (isInEditMode()) {
            highlightColor = Color.GRAY;
        } else {
            boolean darkTheme = Prefs.isDarkTheme(context);
            // Dark theme uses white at alpha 50, otherwise the accent color at alpha 33; in light
            // theme an accent of rgb(0, 150, 136) gives argb(33, 0, 150, 136).
            int colorAlpha = darkTheme ? 50 : 33;
            int r = darkTheme ? Color.red(Color.WHITE) : Color.red(SettingsManager.getInstance().getAccentColor());
            int g = darkTheme ? Color.green(Color.WHITE) : Color.green(SettingsManager.getInstance().getAccentColor());
            int b = darkTheme ? Color.blue(Color.WHITE) : Color.blue(SettingsManager.getInstance().getAccentColor());
            highlightColor = Color.argb(colorAlpha, r, g, b);
        }

        {
            LinearLayout profileContainer = findViewById(R.id.nav_panel_container_profile);
            profileContainer.setBackgroundColor(SettingsManager.getInstance().getPrimaryDarkColor());

            FrameLayout avatarContainer = findViewById(R.id.nav_panel_container_avatar);
            GradientDrawable ripple = new GradientDrawable();
            ripple.setShape(GradientDrawable.OVAL);
            ripple.setColor(Color.GRAY);
            // The oval mask keeps the gray ripple inside the round avatar.
            avatarContainer.setForeground(new RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, ripple));

            GradientDrawable avatarBackground = new GradientDrawable();
            avatarBackground.setShape(GradientDrawable.OVAL);
            avatarBackground.setColor(SettingsManager.getInstance().getAccentColor());
            // Draws a white ring 3 dp wide around the accent-colored circle, with the width
            // converted to pixels for the current density.
            avatarBackground.setStroke(AppUtils.dpToPx(getContext(), 3), Color.WHITE);

            avatarContainer.setBackground(avatarBackground);
            avatarContainer.setOnClickListener(this::onProfileClick);
        }

        initialsView = findViewById(R.id.nav_panel_initials);
        avatarView = findViewById(R.id.nav_panel_avatar);
        nameView = findViewById(R.id.nav_panel_name);
        loginView = findViewById(R.id.nav_panel_login);
        // Forced left-to-right so the formatted login keeps its character order in right-to-left
        // layouts.
        loginView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        balanceContainer = findViewById(R.id.nav_panel_container_balance);
        balanceView = findViewById(R.id.nav_panel_balance);
        refreshButton = findViewById(R.id.nav_panel_btn_balance_refresh);
        refreshButton.setOnClickListener(this::onBalanceRefreshClick);
        spacerView = findViewById(R.id.nav_panel_spacer_profile);
        itemsContainer = findViewById(R.id.nav_panel_container_items);
        socialContainer = findViewById(R.id.nav_panel_container_social);

        logoView = findViewById(R.id.nav_panel_logo);
        versionView = findViewById(R.id.nav_panel_version);

        itemViews = new ArrayList<>();
        selectionHistory = new BoundedStack<>(4);
    }

    /**
     * Returns null for a name that is not an ItemType constant or whose isApplicable is false, so
     * setItems can skip it.
     */
    private NavigationItemView createItemView(String itemName) {
        ItemType itemType = null;
        try {
            itemType = ItemType.valueOf(itemName);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        if (!itemType.isApplicable(getContext())) {
            return null;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        NavigationItemView itemView = new NavigationItemView(getContext());
        itemView.setLayoutParams(lp);
        itemView.bind(itemType, this);
        itemView.setBackground(getRippleBackground());
        return itemView;
    }

    private NavigationItemView createSocialView(SocialPlatform sp) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        NavigationItemView itemView = new NavigationItemView(getContext());
        itemView.setLayoutParams(lp);
        itemView.bindSocial(sp, this);
        itemView.setBackground(getRippleBackground());
        return itemView;
    }

    /**
     * Builds a new drawable on each call so no two views share one instance; the rectangle mask
     * keeps the accent ripple within the item bounds.
     */
    private RippleDrawable getRippleBackground() {
        GradientDrawable navButtonRipple = new GradientDrawable();
        navButtonRipple.setShape(GradientDrawable.RECTANGLE);
        navButtonRipple.setColor(Color.GRAY);
        return new RippleDrawable(
                ColorStateList.valueOf(
                        SettingsManager.getInstance().getAccentColor()),
                null,
                navButtonRipple);
    }

    private void onProfileClick(View v) {
        if (listener != null) {
            listener.onProfileClick();
        }
    }

    private void onBalanceRefreshClick(View v) {
        if (listener != null) {
            listener.onBalanceRefresh(refreshButton);
        }
    }

    @Override
    public void onSocialSelected(SocialPlatform sp) {
        // Each platform maps to its own listener call with the platform's handle, and a platform
        // without a case throws IllegalArgumentException.
        switch (sp) {
            case Facebook:
                listener.openFacebook(sp.handle);
                return;
            case Instagram:
                listener.openInstagram(sp.handle);
                return;
            case Youtube:
                listener.openYoutube(sp.handle);
                return;
            case WhatsApp:
                listener.openWhatsApp(sp.handle);
                return;
            case Telegram:
                listener.openTelegram(sp.handle);
                return;
            case Twitter:
                listener.openTwitter(sp.handle);
                return;
            default:
                throw new IllegalArgumentException(String.format("Unknown %s enum: %s", SocialPlatform.class.getSimpleName(), sp.name()));

        }
    }

    @Override
    public void onItemSelected(NavigationItemView itemView) {
        if (listener != null && itemView != null) {
            NavigationItemView latestView = selectionHistory.peek();
            // Choosing the item already on top of the history does nothing, so it neither
            // navigates again nor pushes a duplicate.
            if (latestView != null && latestView.getItemType() == itemView.getItemType()) return; // selected twice

            // Action items navigate but leave the highlight and the history untouched, so the
            // previous item stays highlighted.
            if (!itemView.getItemType().action) {
                if (latestView != null) {
                    latestView.setBackgroundColor(Color.TRANSPARENT);
                }
                itemView.setBackgroundColor(highlightColor);
                selectionHistory.push(itemView);
            }
            // User selections always report fromHistory as false; switchToPreviousItem is the
            // caller here that passes true.
            listener.navigateToItem(itemView.getItemType(), false);
            listener.onNavigationChanged();
        }
    }

    /**
     * Steps back once: with history [TILES, NEWS_LIST] it pops NEWS_LIST, clears its highlight,
     * highlights TILES and navigates there with fromHistory true. With fewer than two entries or
     * no listener it changes nothing and returns false.
     */
    public boolean switchToPreviousItem() {
        if (selectionHistory.size() >= 2 && listener != null) {
            NavigationItemView latestView = selectionHistory.pop(); // unselect latest
            latestView.setBackgroundColor(Color.TRANSPARENT);

            latestView = selectionHistory.peek(); // select previous
            latestView.setBackgroundColor(highlightColor);

            listener.navigateToItem(selectionHistory.peek().getItemType(), true);
            return true;
        }
        return false;
    }

    /**
     * Needs at least one item view added by setItems; with none, get(0) throws
     * IndexOutOfBoundsException.
     */
    public ItemType getFirstItem() {
        return itemViews.get(0).getItemType();
    }

    public boolean hasItem(ItemType itemType) {
        for (NavigationItemView itemView : itemViews) {
            if (itemView.getItemType() == itemType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds from scratch in this order: the stored profile, then the items in the given order,
     * then the social links. The history is cleared because it still refers to the discarded
     * views.
     */
    public void setItems(String items) {
        setUserProfile(UserProfile.getStored());

        itemsContainer.removeAllViews();
        itemViews.clear();
        selectionHistory.clear();

        // The split is exact, so createItemView drops names with spaces, and a repeated name
        // produces a repeated row.
        String[] itemNames = items.split(",");
        for (String itemName : itemNames) {
            NavigationItemView itemView = createItemView(itemName);
            if (itemView != null) {
                itemsContainer.addView(itemView);
                itemViews.add(itemView);
            }
        }

        socialContainer.removeAllViews();
        List<SocialPlatform> platforms = SocialPlatform.loadConfigured();
        // The social container is hidden entirely when no platform is configured.
        socialContainer.setVisibility(platforms.size() != 0 ? View.VISIBLE : View.GONE);
        for (SocialPlatform sp : platforms) {
            NavigationItemView itemView = createSocialView(sp);
            socialContainer.addView(itemView);
        }
    }

    /**
     * Only the first view of that type has its badge changed.
     */
    public void setItemActive(ItemType itemType, boolean active) {
        for (NavigationItemView itemView : itemViews) {
            if (itemView.getItemType() == itemType) {
                itemView.setBadgeVisible(active);
                break;
            }
        }
    }

    public void setBalance(String balance) {
        // Only the first call changes visibility: the balance row appears and the spacer that
        // filled its place is hidden, and later calls just update the text.
        if (balanceContainer.getVisibility() != View.VISIBLE) {
            balanceContainer.setVisibility(View.VISIBLE);
            spacerView.setVisibility(View.GONE); // if no balance then spacer not needed
        }
        balanceView.setText(balance);
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights every view of the given type and clears the rest. A screen shown from elsewhere
     * (a tile, the bottom bar) goes on top of selectionHistory as a drawer choice does, so the
     * "selected twice" check and switchToPreviousItem follow the screen shown. A screen with no
     * row of its own goes on it as a row that is not shown.
     */
    public void setSelectedItem(ItemType selectedItem) {
        boolean pushed = selectedItem.action || (selectionHistory.peek() != null && selectionHistory.peek().getItemType() == selectedItem);
        for (NavigationItemView itemView : itemViews) {
            if (itemView.getItemType() == selectedItem) {
                itemView.setBackgroundColor(highlightColor);
                if (!pushed) {
                    selectionHistory.push(itemView);
                    pushed = true;
                }
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (!pushed) {
            NavigationItemView itemView = new NavigationItemView(getContext());
            itemView.bind(selectedItem, this);
            selectionHistory.push(itemView);
        }
    }

    /**
     * Initials take the first letter of each non-empty name part, so a first name starting with A
     * and a last name starting with L give "AL". A missing last name leaves a trailing space after
     * the first name in the full name. The listener must already be set, because the login line is
     * read from it.
     */
    public void setUserProfile(UserProfile userProfile) {
        String initials = "";
        if (!TextUtils.isEmpty(userProfile.firstName))
            initials += userProfile.firstName.substring(0, 1);
        if (!TextUtils.isEmpty(userProfile.lastName))
            initials += userProfile.lastName.substring(0, 1);
        initialsView.setText(initials);

        String firstLast = "";
        if (!TextUtils.isEmpty(userProfile.firstName))
            firstLast += userProfile.firstName + ' ';
        if (!TextUtils.isEmpty(userProfile.lastName))
            firstLast += userProfile.lastName;
        nameView.setText(firstLast);

        loginView.setText(AppUtils.formatPhoneNumber(getContext(), listener.getProfile().getCurrentLogin()));
        avatarView.setImageBitmap(UserProfile.getStoredPhoto(getContext()));
    }

    public void setVersion(String version) {
        versionView.setText(version);
    }

    public interface NavigationListener {
        /**
         * fromHistory is true only when switchToPreviousItem steps back.
         */
        void navigateToItem(ItemType itemType, boolean fromHistory);
        /**
         * Receives the refresh button that was tapped.
         */
        void onBalanceRefresh(ImageButtonColor refreshButton);
        /**
         * Called by the bottom panel's home tab instead of navigateToItem.
         */
        void onHomeRequested();
        void onProfileClick();
        void openFacebook(String handle);
        void openInstagram(String handle);
        void openYoutube(String handle);
        void openTwitter(String handle);
        void openTelegram(String handle);
        void openWhatsApp(String handle);
        /**
         * setUserProfile reads the current login from this for the login line.
         */
        AccountStore getProfile();
        /**
         * Called after navigateToItem on every user item selection, but not by
         * switchToPreviousItem.
         */
        void onNavigationChanged();
    }
}
