/*
 * Shows a bottom tab bar built from a comma-separated list of ItemType names in SettingsManager,
 * keeping only known and applicable names, and forwards tab selections to a
 * NavigationPanel.NavigationListener. The constructor builds the tabs and setNavigateListener then
 * attaches the shared selection listener. setSelectedItem selects a tab in code while that
 * listener is detached, so no navigation is triggered. lastPosition remembers the last tab
 * selected for navigation so that a home request can return to it.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.android.material.tabs.TabLayout;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationPanel extends TabLayout {

    private NavigationPanel.NavigationListener navigateListener;
    /**
     * Holds every name parsed from settings, including ones whose isApplicable is false, so its
     * size can exceed the tab count.
     */
    private List<ItemType> bottomItems;
    /**
     * Position of the tab last selected for navigation, which is reselected after a home request;
     * setSelectedItem sets it to -1 until it finds a matching tab.
     */
    private int lastPosition = 0;

    public BottomNavigationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor settings are not read, and a single placeholder tab is shown
        // instead.
        if (isInEditMode()) {
            Tab tab1 = newTab();
            tab1.setId(1);
            tab1.setIcon(android.R.drawable.star_on);
            tab1.setText("Nav Panel");
            addTab(tab1);

            return;
        }
        // A ColorStateList uses the first state that matches, so selected tabs get the accent
        // color and all others light gray, for both icon and text.
        int[][] tabStates = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {-android.R.attr.state_selected},
        };
        int[] selectedColors = new int[] {
                SettingsManager.getInstance().getAccentColor(),
                Color.rgb(220, 220, 220),
        };
        setBackgroundColor(SettingsManager.getInstance().getPrimaryDarkColor());
        setTabIconTint(new ColorStateList(tabStates, selectedColors));
        setTabTextColors(new ColorStateList(tabStates, selectedColors));


        bottomItems = getBottomItems();
        int itemIndex = 0;
        for (final ItemType itemType : bottomItems) {
            if (!itemType.isApplicable(getContext())) continue;

            Tab tab = newTab();
            tab.setCustomView(R.layout.content_tab_view);
            // Tab ids run from 1 in the order of applicable items, and skipped items take no id.
            tab.setId(++itemIndex);
            tab.setIcon(itemType.iconResId);
            tab.setText(itemType.titleRes);
            tab.setTag(itemType);
            tab.view.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            addTab(tab);
        }
    }

    /**
     * Keeps the configured order and keeps duplicates, but drops any name that is not an exact
     * enum constant, including one with spaces around it. For example "NEWS_LIST,FOO,ABOUT" gives
     * [NEWS_LIST, ABOUT], and an empty setting splits into one empty name, which gives an empty
     * list.
     */
    private List<ItemType> getBottomItems() {
        List<ItemType> result = new ArrayList<>();
        for (String itemName : SettingsManager.getInstance().getBottomMenuContent().split(",")) {
            try {
                ItemType item = ItemType.valueOf(itemName);
                result.add(item);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
        return result;
    }

    public int getItemCount() {
        return bottomItems.size();
    }

    public void setNavigateListener(NavigationPanel.NavigationListener navigateListener) {
        this.navigateListener = navigateListener;
        // Attaching the listener here means the automatic selection of the first tab while the
        // constructor adds tabs is not forwarded.
        addOnTabSelectedListener(tabSelectedListener);
    }

    private final OnTabSelectedListener tabSelectedListener = new OnTabSelectedListener() {
        // Set just before the home branch reselects the previous tab, so that this programmatic
        // selection is swallowed instead of navigating.
        private boolean skipNextSelect = false;
        @Override public void onTabReselected(Tab tab) { }

        @Override
        public void onTabSelected(final Tab tab) {
            if (skipNextSelect) /* selection caused by restoring the previous tab */ {
                skipNextSelect = false;
                return;
            }
            // Records the new position for every tab except the home one, so lastPosition keeps
            // pointing at the tab to return to.
            if (tab.getId() != 20160703) {
                lastPosition = getSelectedTabPosition();
            }
            if (tab.getId() == 20160703) {
                navigateListener.onHomeRequested();
                skipNextSelect = true;
                // Home does not stay selected: the previous tab is reselected, and skipNextSelect
                // turns that selection into a no-op.
                selectTab(getTabAt(lastPosition));
            } else {
                Object tabData = tab.getTag();
                if (tabData instanceof ItemType) {
                    ItemType itemType = (ItemType) tabData;
                    navigateListener.navigateToItem(itemType, false);
                }
            }
        }

        @Override
        public void onTabUnselected(Tab tab) { }
    };

    public void setSelectedItem(ItemType type) {
        // Detached so the selections below do not call navigateToItem; it is added again at the
        // end.
        removeOnTabSelectedListener(tabSelectedListener);
        {
            /**
             * Uncheck previously selected item.
             */
            int lastSelectedTab = getSelectedTabPosition();
            if (lastSelectedTab != -1) {
                Tab previousSelected = getTabAt(lastSelectedTab);
                selectTab(null, false);
                ItemType previousSelectedData = null;
                if (previousSelected != null) {
                    Object obj = previousSelected.getTag();
                    if (obj instanceof ItemType) {
                        previousSelectedData = (ItemType) obj;
                    }
                }
                if (previousSelectedData != null) {
                    previousSelected.setIcon(previousSelectedData.iconResId);
                }
            }
            lastPosition = -1;
        }
        {
            for (int tabIndex = 0; tabIndex < getTabCount(); tabIndex++) {
                Tab curTab = getTabAt(tabIndex);
                ItemType data = null;
                if (curTab != null) {
                    Object obj = curTab.getTag();
                    if (obj instanceof ItemType) {
                        data = (ItemType) obj;
                    }
                }
                // Only the first tab with this type is selected, and if none matches no tab stays
                // selected and lastPosition stays -1. A null type matches the first tab that has
                // no ItemType tag.
                if (data == type) {
                    selectTab(curTab, true);
                    lastPosition = tabIndex;
                    break;
                }
            }
        }
        addOnTabSelectedListener(tabSelectedListener);
    }
}
