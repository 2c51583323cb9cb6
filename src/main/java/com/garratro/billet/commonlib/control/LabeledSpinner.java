/*
 * Abstract labeled drop-down that builds, in code, a header row (an optional mandatory mark plus a
 * label), a Spinner below it and a 1dp underline below the spinner, all inside this
 * RelativeLayout. Subclasses supply item views through createItemView, createViewHolder and
 * ItemHolder.bind, which ItemAdapter calls for both the closed view and the drop-down rows.
 * setItems, setItemIndex and selectItem set ignoreSelection, so the spinner's next callback is
 * swallowed and only user picks reach the SelectListener. The enabled state fades the spinner and
 * mark between alpha 1 and 0.35. showLoading disables the control and overlays a progress bar
 * until the next setEnabled call.
 */
package com.garratro.billet.commonlib.control;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.R;
import com.garratro.billet.commonlib.SpinnerAttrs;
import com.garratro.billet.commonlib.ThemeColors;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class LabeledSpinner<T> extends RelativeLayout {
    protected boolean compact = false;
	private boolean mandatory = false;
	private boolean enabled = true;
	/**
	 * True while the progress bar is shown; set by showLoading and cleared by any
	 * setEnabledAnimated call.
	 */
	private boolean loading = false;
	private boolean underlined = true;
	private final TextView mandatoryMark;
	protected TextView labelView;
	protected Spinner spinner;
    protected View underlineView;
	private ProgressBar progressBar;
	/**
	 * Set just before a programmatic adapter or selection change, so onItemSelected drops the one
	 * callback that change triggers and then clears the flag.
	 */
	private boolean ignoreSelection = false;
    protected final Integer defaultColor;
    /**
     * Theme colors for subclasses; accentColor switches to the alternate accent when the
     * alternateAccent attribute is true.
     */
    protected Integer accentColor;
	private SelectListener<T> listener;

    public LabeledSpinner(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	@SuppressLint("SetTextI18n")
	public LabeledSpinner(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		Resources res = getResources();

        defaultColor = ContextCompat.getColor(context, ThemeColors.defaultColor);
        accentColor = ContextCompat.getColor(context, ThemeColors.accentColor);

		int labelResId = 0;
		// The locals start from the field defaults and take the XML values, while the fields keep
		// their defaults, so the setters at the end see a change and apply it. Example:
		// mandatory="true" in XML differs from the field's false, so setMandatory(true) makes the
		// mark visible.
		boolean mandatory = this.mandatory;
		boolean enabled = this.enabled;
		boolean underlined = this.underlined;
		if (attr != null) {
			// Attributes are read only when present; instances created in code keep the defaults,
			// and the array is recycled once every value has been copied out.
			TypedArray a = getContext().obtainStyledAttributes(attr, SpinnerAttrs.attrs);
			labelResId = a.getResourceId(SpinnerAttrs.label, 0);
			compact = a.getBoolean(SpinnerAttrs.compact, false);
			mandatory = a.getBoolean(SpinnerAttrs.mandatory, false);
			enabled = a.getBoolean(SpinnerAttrs.enabled, true);
			underlined = a.getBoolean(SpinnerAttrs.underline, true);
			if (a.getBoolean(SpinnerAttrs.alternateAccent, false)) {
                accentColor = ContextCompat.getColor(context, ThemeColors.alternateAccentColor);
            }
			a.recycle();
		}

		// header (mandatoryMark + labelView)
		final LinearLayout header = new LinearLayout(getContext());
		LayoutParams headerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(ALIGN_PARENT_TOP, TRUE);
		header.setLayoutParams(headerParams);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// The spinner's BELOW rule refers to id 4, so the two values must stay equal.
		header.setId(4);// for spinner below
		this.addView(header);

		// mandatory mark
		mandatoryMark = new TextView(getContext());
		LinearLayout.LayoutParams mandatoryMarkParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mandatoryMarkParams.setMargins(0, 0, AppUtils.dpToPx(getContext(), 4), 0);
		mandatoryMark.setLayoutParams(mandatoryMarkParams);
		mandatoryMark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);

        // In the layout editor SettingsManager is not consulted and a fixed red is used instead.
        mandatoryMark.setTextColor(isInEditMode() ? Color.rgb(255, 0, 0) : SettingsManager.getInstance().getAccentColor());
		mandatoryMark.setText("██");
		// Hidden until setMandatory(true); GONE rather than INVISIBLE, so the hidden mark takes no
		// space and the label sits at the start.
		mandatoryMark.setVisibility(View.GONE);
		header.addView(mandatoryMark);

		labelView = new TextView(getContext());
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelView.setLayoutParams(labelParams);
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.spinner_label_text_size));
		labelView.setTextColor(ContextCompat.getColor(getContext(), ThemeColors.controlColor));
		labelView.setPadding(0, 0, 0, 0);
		if (labelResId != 0) {
            labelView.setText(labelResId);
        } else {
            labelView.setText("select value");
        }
		header.addView(labelView);

		LayoutParams spinnerParams =
				new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerParams.setMargins(0, 0, 0, 0);
		spinnerParams.addRule(RelativeLayout.BELOW, 4);

		spinner = new Spinner(this.getContext());
		spinner.setLayoutParams(spinnerParams);
		// The underline's BELOW rule is anchored on id 2.
		spinner.setId(2);
		spinner.setPadding(0, AppUtils.dpToPx(getContext(), 4), AppUtils.dpToPx(getContext(), 16), 0);
        if (spinner.getBackground() != null) {
            spinner.getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(ThemeColors.controlColor), PorterDuff.Mode.SRC_ATOP));
        }
		this.addView(spinner);

        underlineView = new View(this.getContext());
        underlineView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeColors.controlColor));
        LayoutParams uparams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), 1));
		uparams.setMargins(0, 0, 0, 0);
		uparams.addRule(RelativeLayout.BELOW, spinner.getId());
        underlineView.setLayoutParams(uparams);
		this.addView(underlineView);

		// final configuration
		setMandatory(mandatory);
		// Not animated, so the initial state appears at once instead of fading in.
		setEnabledAnimated(enabled, false);
		setUnderline(underlined);

		// Layout-editor preview shows one sample item from the subclass.
		if (isInEditMode()) {
			T designItem = getDesignItem();
			if (designItem != null) {
                setItems(Collections.singletonList(designItem));
            }
		}
		requestLayout();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Consumes the single callback caused by setItems, setItemIndex or selectItem,
				// after which user picks are reported again.
				if (ignoreSelection) {
                    ignoreSelection = false;
                } else {
					ItemAdapter adapter = getAdapter();
					if (adapter != null) {
						T item = adapter.getItem(position);
						// Null items and a missing listener are skipped without notice.
						if (item != null && listener != null) {
                            listener.onSelect(item);
                        }
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Public enabling always animates; only the constructor applies the state without animation.
	 */
	public void setEnabled(boolean enabled) {
		setEnabledAnimated(enabled, true);
	}

	/**
	 * The state change runs only on a real change, but the loading check below runs on every call.
	 * Any setEnabled call, even one that changes nothing, therefore hides the progress bar.
	 */
	private void setEnabledAnimated(boolean enabled, boolean animated) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			spinner.setEnabled(enabled);
			if (animated) {
                animateAlpha();
            } else {
				// 0.35 is the disabled alpha; the label is never faded.
				spinner.setAlpha(enabled ? 1.0f : 0.35f);
				mandatoryMark.setAlpha(enabled ? 1.0f : 0.35f);
			}
		}
		// showLoading calls setEnabled(false) before it sets loading, so this branch does not
		// cancel the load being started.
		if (loading && progressBar != null) {
			AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);
			loading = false;
		}
	}

	public void setItems(List<T> items) {
		ignoreSelection = true;
		spinner.setAdapter(new ItemAdapter(items));
	}

	/**
	 * Sorts a copy, so the caller's list keeps its order; comp sets the display order.
	 */
	public void setItemsSorted(List<T> items, Comparator<T> comp) {
		List<T> sorted = new ArrayList<>(items);
		Collections.sort(sorted, comp);
		setItems(sorted);
	}

	/**
	 * Returns -1 when no items were ever set. Otherwise returns the spinner's position, which is
	 * AdapterView.INVALID_POSITION (-1) when nothing is selected.
	 */
	public int getItemIndex() {
		ItemAdapter adapter = getAdapter();
		if (adapter == null){
			return -1;
		}
		return spinner.getSelectedItemPosition();
	}

	/**
	 * Precondition: items are set and 0 <= index < count. Example: with 3 items, index 3 or -1
	 * throws IndexOutOfBoundsException.
	 */
	public void setItemIndex(int index) {
		ItemAdapter adapter = getAdapter();
		if (adapter == null) {
            throw new IndexOutOfBoundsException("Index: " + index + ", count: 0 (no items set)");
        }
		if (index >= adapter.getCount() || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", count: " + adapter.getCount());
        }
		// An unchanged position skips the call, because AdapterView reports no selection then and
		// setting ignoreSelection would swallow the user's next pick.
		if (index != spinner.getSelectedItemPosition()) {
			ignoreSelection = true;
			spinner.setSelection(index, true);
		}
	}

	/**
	 * Returns null when there is no adapter or no selection.
	 */
	public T getItem() {
		ItemAdapter adapter = getAdapter();
		if (adapter == null) {
            return null;
        }
		int selectedPosition = spinner.getSelectedItemPosition();
		if (selectedPosition == AdapterView.INVALID_POSITION) {
            return null;
        } else {
            return adapter.getItem(selectedPosition);
        }
	}

	/**
	 * Linear search using isSameItem. Returns true when the item is found, even if it is already
	 * selected. Returns false when it is absent or no items are set, leaving the selection
	 * unchanged.
	 */
	public boolean selectItem(T item) {
		ItemAdapter adapter = getAdapter();
		if (adapter == null) {
            return false;
        }
		for (int i = 0; i < adapter.getCount(); ++i) {
			if (isSameItem(item, adapter.getItem(i))) {
				if (i != spinner.getSelectedItemPosition()) {
					ignoreSelection = true;
					spinner.setSelection(i, true);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The default match is item1.equals(item2), so item1 must not be null; subclasses may override
	 * it to compare differently.
	 */
	protected boolean isSameItem(T item1, T item2){
		return item1.equals(item2);
	};

	public void setLabel(String label) {
		labelView.setText(label);
	}

	public void setLabel(int resId) {
		labelView.setText(resId);
	}

	/**
	 * INVISIBLE keeps the 1dp line's space, so toggling it does not shift the layout.
	 */
	public void setUnderline(boolean underlined) {
		if (this.underlined != underlined) {
			this.underlined = underlined;
            underlineView.setVisibility(underlined ? View.VISIBLE : View.INVISIBLE);
        }
	}

	/**
	 * ArrayAdapter supplies storage and getItem. Both view methods are replaced, so the layout
	 * resource passed to super does not shape the rows.
	 */
	private class ItemAdapter extends ArrayAdapter<T> {
		protected ItemAdapter(List<T> items) {
			super(LabeledSpinner.this.getContext(), android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: a new view gets its holder stored as its tag, a recycled view
			// reuses that holder, and bind runs on every call with dropDown=true.
			final ItemHolder holder;
			if (convertView == null) {
				convertView = createItemView(position, parent, true);
				holder = createViewHolder(convertView, true);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			holder.bind(getItem(position), position, true);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same as getDropDownView but for the closed spinner, passing dropDown=false.
			final ItemHolder holder;
			if (convertView == null) {
				convertView = createItemView(position, parent, false);
				holder = createViewHolder(convertView, false);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			holder.bind(getItem(position), position, false);
			return convertView;
		}
	}

	/**
	 * An inner class so holders share this spinner's T; subclasses keep view references and fill
	 * them in bind.
	 */
	public abstract class ItemHolder {
		protected ItemHolder() {
		}

		protected abstract void bind(T item, int position, boolean dropDown);
	}

	protected abstract View createItemView(int position, ViewGroup parent, boolean dropDown);

	protected abstract ItemHolder createViewHolder(View view, boolean dropDown);

	/**
	 * Used only in the layout editor; returning null leaves the preview empty.
	 */
	protected abstract T getDesignItem();

	/**
	 * Holds a single listener: a new one replaces the old, and null stops notifications.
	 */
	public void setOnSelectListener(SelectListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private ItemAdapter getAdapter() {
		return (ItemAdapter) spinner.getAdapter();
	}

	public void setMandatory(boolean mandatory) {
		if (this.mandatory != mandatory) {
			this.mandatory = mandatory;
			mandatoryMark.setVisibility(mandatory ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update callback that copies the animator's current value onto both views on each frame.
	 */
	private void updateAlpha(ValueAnimator animation) {
		if (spinner != null) {
			spinner.setAlpha((Float) animation.getAnimatedValue());
			mandatoryMark.setAlpha((Float) animation.getAnimatedValue());
		}
	}

	/**
	 * Direction follows the already-updated enabled flag: enabling runs 0.35 to 1, disabling runs
	 * 1 to 0.35, over 200ms. A null interpolator makes ValueAnimator linear.
	 */
	private void animateAlpha() {
		ValueAnimator alphaAnimator;
		if (enabled) {
			alphaAnimator = ValueAnimator.ofFloat(0.35f, 1);
		} else {
			alphaAnimator = ValueAnimator.ofFloat(1, 0.35f);
		}
		alphaAnimator.setDuration(200).setInterpolator(null);
		alphaAnimator.setRepeatCount(0);
		alphaAnimator.addUpdateListener((ValueAnimator animation) -> updateAlpha(animation));
		alphaAnimator.start();
	}

	/**
	 * Disables the control first, then shows the bar once; repeated calls while loading do nothing
	 * more.
	 */
	public void showLoading() {
		if (enabled) {
            setEnabled(false);
        }
		if (!loading) {
			// The bar is created on first use and kept for later calls.
			if (progressBar == null) {
				// note: RelativeLayout used as parent here, not LinearLayout
				int margin = AppUtils.dpToPx(getContext(), 4);
				// The square side comes from the current size: the smaller of width and height,
				// less 4dp when it exceeds that. Example: at 300x120px, with 4dp equal to 8px, the
				// side is 112px.
				int size = Math.min(getWidth(), getHeight());
				if (size > margin) {
					size -= margin;
				}
				LayoutParams progressParams = new LayoutParams(size, size);
				progressParams.addRule(CENTER_IN_PARENT);
				progressBar = new ProgressBar(getContext());
				progressBar.setLayoutParams(progressParams);
				progressBar.setIndeterminate(true);
				progressBar.setIndeterminateTintList(ColorStateList.valueOf(SettingsManager.getInstance().getAccentColor()));
				// Starts transparent and invisible so fadeToVisibility can fade it in.
				progressBar.setAlpha(0);
				progressBar.setVisibility(View.INVISIBLE);
				addView(progressBar);
			}
			AppUtils.fadeToVisibility(progressBar, View.VISIBLE);
			loading = true;
		}
	}

	/**
	 * Keeps the progress bar square at the smaller side less 4dp whenever this control is resized,
	 * so a bar created before the first layout gets its real size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (progressBar != null) {
			int margin = AppUtils.dpToPx(getContext(), 4);
			int size = Math.min(w, h);
			if (size > margin) {
				size -= margin;
			}
			final ViewGroup.LayoutParams params = progressBar.getLayoutParams();
			params.width = size;
			params.height = size;
			progressBar.post(() -> progressBar.setLayoutParams(params));
		}
	}

	/**
	 * C is the item type; the listener is called only for user selections of non-null items.
	 */
	public interface SelectListener<C> {
		void onSelect(C item);
	}

}
