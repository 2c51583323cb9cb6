/*
 * Binds a header layout found inside container: sets the title, wires the action button to an
 * optional Runnable, and shows a red dot when the stored flag is set. addActionButton can later
 * swap the current action view for a newly built button in the same slot.
 */
package com.garratro.billet.commonlib.control;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.utils.AppUtils;
import prefs.Prefs;

public class HeaderBar {
	private final TextView titleView;
	protected ViewGroup container;
	protected View actionView;
	protected ImageButtonAccent actionButton;

	public HeaderBar(ViewGroup container, String title, Runnable action) {
		this.container = container;
		actionView = container.findViewById(ViewIds.headerActionView);
		ImageView reddot = container.findViewById(ViewIds.headerRedDot);
		// Only turns the dot on and never hides it, so its default visibility comes from the
		// layout.
		if (Prefs.getBoolean("tmpNewsRedDot")) {
			reddot.setVisibility(View.VISIBLE);
		}
		actionButton = container.findViewById(ViewIds.headerActionButton);
		actionButton.setOnClickListener((View view) -> {
			invokeRunnable(action, view);
		});
		titleView = container.findViewById(ViewIds.headerTitle);
		setTitle(title);
	}

	/**
	 * A null action makes the click a no-op; the view argument is ignored.
	 */
	private static void invokeRunnable(Runnable action, View view) {
		if (action != null) {
            action.run();
        }
	}

	/** The header's own layout (e.g. an anchor for hints). */
	public ViewGroup getContainer() {
		return this.container;
	}

	public View getActionButton() {
		return this.actionButton;
	}

	/**
	 * Queues the runnable on the title view's message queue rather than running it now.
	 */
	public void postRunnable(Runnable runnable) {
		titleView.post(runnable);
	}

	/**
	 * Builds a 40dp square button with 20dp margins and 8dp padding, vertically centered at the
	 * end, styled by the accent-theme setting. It takes over the old action view's id, so layout
	 * rules pointing at that id still apply. actionButton and getActionButton keep returning the
	 * original button.
	 */
	public void addActionButton(int imageRes, View.OnClickListener listener) {
		int actionViewSize = AppUtils.dpToPx(container.getContext(), 40);
		int actionMargin = AppUtils.dpToPx(container.getContext(), 20);
		int iconPadding = AppUtils.dpToPx(container.getContext(), 8);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(actionViewSize, actionViewSize);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		iconParams.setMargins(actionMargin, actionMargin, actionMargin, actionMargin);

		AppCompatImageButton newActionButton = Prefs.isAccentTheme(container.getContext()) ? new ImageButtonAccent(container.getContext()) : new ImageButtonPrimaryDark(container.getContext());
		newActionButton.setLayoutParams(iconParams);
		newActionButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		newActionButton.setImageResource(imageRes);
		newActionButton.setOnClickListener(listener);

		RelativeLayout header = container.findViewById(ViewIds.headerLayout);
		header.removeView(actionView);
		newActionButton.setId(actionView.getId());
		header.addView(newActionButton);
		actionView = newActionButton;
	}

	public void setTitle(String title) {
		if (titleView != null) {
            titleView.setText(title);
        }
	}
}
