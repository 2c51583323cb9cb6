/*
 * Dialog that edits a Dash passed in its arguments: its description, sort order and last-period
 * choice. It then hands the changed object to a DashSaveListener and closes. The listener comes
 * from the host activity or parent fragment on attach. The Dash is read in onCreate, views are
 * bound in onCreateView, and the period spinner is filled 200 ms later by a posted task. Saving
 * rejects an empty description or a non-numeric order by marking the field and keeping the dialog
 * open.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.chart.LastPeriod;

public class DashEditDialog extends DialogFragment {

	private CommonText          descriptionInput;
	private CommonSpinner       typeSpinner, groupingSpinner, aggregateSpinner, periodSpinner;
	private CommonText          orderInput;
	private DashSaveListener    listener = null;
	private Dash                dash;
	private Runnable            loadValuesTask;
	private View.OnClickListener saveClickListener;

	public DashEditDialog() {
		// Posted from onCreateView, so it runs after the views are bound. populatePeriods still
		// guards against running before that.
		loadValuesTask = () -> {
			populatePeriods();
		};
		// Description and period are written into dash before the order is parsed, so a failed
		// order leaves those two fields already changed on the object, though nothing is saved.
		saveClickListener = v -> {
			if (getContext() == null) {
				return;
			}
			if (TextUtils.isEmpty(descriptionInput.getText())) {
				descriptionInput.showError();
				return;
			}
			dash.description = descriptionInput.getText();
			// The spinner shows localized labels. fromLabel maps the chosen label back, and name()
			// stores its constant name, which populatePeriods reads with valueOf.
			dash.lastPeriod = LastPeriod.fromLabel(getContext(), periodSpinner.getText()).name();
			try {
				dash.order = Integer.parseInt(orderInput.getText());
			} catch (NumberFormatException ex) {
				// On a bad order the input is reduced to its digits, for example "1a2" becomes
				// "12", and the user must press save again.
				orderInput.setText(ViewUtils.extractDigits(orderInput.getText()));
				orderInput.showError();
				return;
			}
			if (listener != null) {
				listener.onDashSaved(dash);
			}
			// The listener is called before dismissing, so it receives the edited object while the
			// dialog is still showing.
			dismiss();
		};
	}

	private void populatePeriods() {
		// All four spinners must be bound. This holds only after onCreateView has run.
		if (groupingSpinner == null || aggregateSpinner == null || periodSpinner == null || typeSpinner == null) {
			return;   // views are not created yet
		}

		if (getContext() == null) {
			return;
		}
		periodSpinner.setValues(LastPeriod.getLabels(getContext()));
		// Selects the label of the stored period. dash.lastPeriod must hold a name that valueOf
		// accepts.
		periodSpinner.select(LastPeriod.valueOf(dash.lastPeriod).getLabel(getContext()));
	}

	/**
	 * Runs on the keyboard's done action. It does the same digit cleanup as save but only shows or
	 * hides the error and never saves.
	 */
	private void validateOrder() {
		try {
			Integer.parseInt(orderInput.getText());
		} catch (NumberFormatException ex) {
			orderInput.setText(ViewUtils.extractDigits(orderInput.getText()));
			orderInput.showError();
			return;
		}
		orderInput.setErrorVisible(false);
	}

	private void onCancelClicked(View targetView) {
		dismiss();
	}

	/**
	 * The Dash travels as a Parcelable under "argCard", so onCreate reads it back after the
	 * fragment is recreated.
	 */
	public static DashEditDialog newInstance(Dash card) {
		DashEditDialog dialog = new DashEditDialog();
		Bundle         bundle = new Bundle();
		bundle.putParcelable("argCard", card);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The activity is checked first, then the parent fragment. If neither implements
		// DashSaveListener, attaching throws.
		if (context instanceof DashSaveListener) {
			listener = (DashSaveListener) context;
		} else {
			if (getParentFragment() instanceof DashSaveListener) {
				listener = (DashSaveListener) getParentFragment();
			} else {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
						+ DashSaveListener.class.getSimpleName() + " implementation.");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MainDialog);
		// newInstance always sets arguments, so a blank Dash is used only when the dialog is
		// constructed directly.
		if (getArguments() != null) {
			dash = getArguments().getParcelable("argCard");
		} else {
			dash = new Dash();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_dash_edit, container, false);

		descriptionInput = view.findViewById(R.id.d_edit_dash_desc);
		descriptionInput.setText(dash.description);
		// Pressing next with an empty description marks the error and keeps focus. Otherwise focus
		// moves to the order field.
		descriptionInput.setOnEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
			if (TextUtils.isEmpty(descriptionInput.getText())) {
				descriptionInput.showError();
			} else {
				orderInput.focusInput();
			}
		});
		typeSpinner = view.findViewById(R.id.d_edit_dash_type);
		groupingSpinner = view.findViewById(R.id.d_edit_dash_grouping);
		aggregateSpinner = view.findViewById(R.id.d_edit_dash_aggregate);
		periodSpinner = view.findViewById(R.id.d_edit_dash_period);
		orderInput = view.findViewById(R.id.d_edit_dash_order);
		// The int order is shown as text here and parsed back on save.
		orderInput.setText("" + dash.order);
		orderInput.setOnEditorAction(EditorInfo.IME_ACTION_DONE, () -> validateOrder());
		CommonButtonLight btnSave = view.findViewById(R.id.d_edit_dash_btn_save);
		btnSave.setOnClickListener(saveClickListener);
		CommonButtonLightAccent btnCancel = view.findViewById(R.id.d_edit_dash_btn_cancel);
		btnCancel.setOnClickListener((v) -> onCancelClicked(v));
		descriptionInput.postDelayed(loadValuesTask, 200);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, save still dismisses but reports to no one, because the listener is null.
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@NonNull
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public interface DashSaveListener {

		void onDashSaved(Dash dash);
	}

}
