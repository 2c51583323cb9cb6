/*
 * Drives a menu row found inside a given view: an icon, a title and an action button tinted with
 * the accent color. The action button either runs a click action or opens a popup menu.
 * setClickAction and setMenu each clear the other's state, and onClick prefers the click action. A
 * hidden gesture is also wired: five long presses on the title arm the icon, and three long
 * presses on the icon then post longPressAction.
 */
package com.garratro.billet.commonlib.control;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;

public class MenuButton {
	private final ImageView iconView;
	private final ImageButton actionButton;
	private TextView titleView;
	private MenuListener menuListener = null;
	private PopupMenu popupMenu;
	private int menuResId = 0;
	private Runnable clickAction;
	/**
	 * Counts long presses on the title from 1 to 5 and wraps to 0 on the sixth.
	 */
	private int titleLongPressCount = 0;
	private int iconLongPressCount = 0;
	private Runnable longPressAction;
	/**
	 * Keeps the popup from being shown again until it is dismissed.
	 */
	private boolean menuOpen = false;

	private final View.OnClickListener clickListener = this::onClick;
	private final View.OnLongClickListener titleLongPressListener = this::onTitleLongPress;
	private final View.OnLongClickListener iconLongPressListener = this::onIconLongPress;

	public MenuButton(View view, String title) {
		iconView = view.findViewById(ViewIds.menuIcon);
        actionButton = view.findViewById(ViewIds.menuActionButton);
        actionButton.setColorFilter(SettingsManager.getInstance().getAccentColor());
		titleView = view.findViewById(ViewIds.menuTitle);
		setTitle(title);
	}

	private boolean onMenuItem(MenuItem item) {
		MenuListener listener = menuListener;
		// Without a listener, the item is reported as handled.
		return listener == null ? true : listener.onMenuItemSelected(item.getItemId());
	}

	private void onMenuDismiss(PopupMenu menu) {
		menuOpen = false;
	}

	private void onClick(View view) {
		if (clickAction != null) {
            clickAction.run();
        } else if (menuResId != 0 && menuListener != null) {
			if (menuOpen) {
                return;
            }
			menuOpen = true;
			// The popup is built at the first click from the menuResId current then, and is reused
			// until setMenu is given a different menu resource.
			if (popupMenu == null) {
				popupMenu = new PopupMenu(view.getContext(), view);
				popupMenu.inflate(menuResId);
				popupMenu.setOnMenuItemClickListener(this::onMenuItem);
				popupMenu.setOnDismissListener(this::onMenuDismiss);
			}
			popupMenu.show();
		}
	}

	private boolean onTitleLongPress(View view) {
		if (++titleLongPressCount > 5){
			titleLongPressCount = 0;
		}
		AppUtils.vibrateForDuration(titleView.getContext(), 100);
		return true;
	}

	private boolean onIconLongPress(View view) {
		// Icon long presses count only while titleLongPressCount is exactly 5, and the action
		// posts on the third, counted from the last setLongPressAction. Example: 5 title presses
		// then 3 icon presses runs it; a sixth title press resets titleLongPressCount to 0.
		if (titleLongPressCount == 5) {
			if (++iconLongPressCount == 3) {
				if (longPressAction != null) {
                    // Posted rather than run, so it executes after this long-click callback
                    // returns.
                    titleView.post(longPressAction);
                    AppUtils.vibrateForDuration(titleView.getContext(), 500);
                    return true;
                }
			}
		}
		AppUtils.vibrateForDuration(titleView.getContext(), 100);
		return true;
	}

	public View getActionButton() {
		return this.actionButton;
	}

	public void dismissMenu() {
		if (popupMenu != null) {
            popupMenu.dismiss();
        }
	}

	public void setLongPressAction(Runnable action) {
		titleLongPressCount = 0;
		iconLongPressCount = 0;
		longPressAction = action;
		// Listeners are attached only when an action is given and removed for null, so the gesture
		// exists only while an action is set.
		titleView.setOnLongClickListener(longPressAction == null ? null : titleLongPressListener);
		iconView.setOnLongClickListener(longPressAction == null ? null : iconLongPressListener);
	}

	public void setTitle(String title) {
		if (titleView != null) {
            titleView.setText(title);
        }
	}

	/**
	 * Clears any click action. With a null listener the button is hidden but keeps its layout
	 * space.
	 */
	public void setMenu(int menuResId, MenuListener listener) {
		clickAction = null;
		this.menuListener = listener;
		if (popupMenu != null && this.menuResId != menuResId) {
			popupMenu.dismiss();
			popupMenu = null;
		}
		this.menuResId = menuResId;
		if (listener != null) {
			actionButton.setOnClickListener(clickListener);
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setOnClickListener(null);
			actionButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setClickAction(Runnable clickAction){
		menuResId = 0;
		menuListener = null;
		this.clickAction = clickAction;
		if (clickAction != null) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(clickListener);
		} else {
			actionButton.setVisibility(View.INVISIBLE);
			actionButton.setOnClickListener(null);
		}
	}

	public interface MenuListener {
		boolean onMenuItemSelected(int itemId);
	}
}
