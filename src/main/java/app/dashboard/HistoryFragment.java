/*
 * Shows the user's train tickets in a pull-to-refresh list and runs per-ticket actions: showing a
 * QR code, fetching a PDF receipt to open or share, and a two-step refund. onCreateView builds the
 * list with an empty adapter, and after a short delay setupRefresh starts the first load;
 * onTicketsLoaded then installs an adapter with at most MAX_ITEMS tickets. Each action stores the
 * pressed button in actionButton and its request in pendingCall, so only one action runs at a
 * time. Starting another action cancels the previous request and re-enables its button. Messages
 * go through the hosting TicketScreenView captured in onAttach.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dtotrain.TicketReturnResponse;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import currency.CurrencyFormat;
import prefs.Prefs;

import app.trip.TicketScreenView;

import app.ui.adapter.TicketListAdapter;

import retrofit2.Call;

public class HistoryFragment extends Fragment
		implements TicketListAdapter.TicketActionListener, EventQrDialog.ScreenStateListener {

	public HistoryFragment() {
		// Required empty public constructor
	}

	/**
	 * Host that shows progress, success and error messages. It is set in onAttach and cleared in
	 * onDetach, so showMessage, showSuccess and showError do nothing while the fragment is
	 * detached.
	 */
	private TicketScreenView listener;
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;

	/**
	 * The single in-flight action request. A new action cancels it, and the result handlers clear
	 * it.
	 */
	private Call pendingCall;

	/**
	 * Button of the running action. It stays disabled while its request is pending and is
	 * re-enabled when the result arrives or another action replaces it.
	 */
	private ImageButtonAccent actionButton;

	/**
	 * Cap on rows shown from one page of tickets.
	 */
	private final static int MAX_ITEMS = 20;

	/**
	 * silent is true for a swipe gesture, where SwipeRefreshLayout already shows its spinner;
	 * other loads turn the spinner on here. The list request is not stored in pendingCall, so
	 * ticket actions never cancel it.
	 */
	private void loadTickets(boolean silent) {
		RetrofitClient.ApiCallback<Paged<TrainTicket>> callback = this::onTicketsLoaded;
		if (!silent) refreshLayout.setRefreshing(true);
		RetrofitClient.getInstance().getTrainTickets(callback);
	}

	/**
	 * Creates a new instance of this fragment.
	 *
	 * @return A new instance of fragment HistoryFragment.
	 */
	public static HistoryFragment newInstance() {
		HistoryFragment fragment = new HistoryFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Second refund step, reached after a quote. A null refundValue means the quote could not be
	 * parsed, and the message then only asks for confirmation. Confirming calls startRefund; the
	 * null cancel action leaves everything as is.
	 */
	private void showRefundDialog(TrainTicket ticket, Double refundValue) {
		ApiCallback<TicketReturnResponse> callback =
				(dto, error) -> onTicketReturned(dto, error);

		final Runnable onConfirm = () -> startRefund(ticket, callback);

		final String message;

		if (refundValue == null) {
			message =
					this.getString(R.string.f_tickets_return_msg);
		} else {
			// The amount is converted and formatted with the unit and precision of the configured
			// currency.
			final CurrencyFormat cf = CurrencyFormat.forCurrency(
					SettingsManager.getInstance().getCurrencyCode());
			String refundValueStr = DateFormatter.formatDecimalWithUnit(
					cf.convert(refundValue),
					cf.getUnit(),
					cf.getPrecision());

			message =
					this.getString(R.string.f_tickets_return_value_msg,
							refundValueStr) + "\n" +
							this.getString(R.string.f_tickets_return_msg);
		}

		AppUtils.showConfirmDialog(
				this.getContext(),
				this.getString(R.string.f_tickets_return_title),
				message,
				this.getString(R.string.f_tickets_return_btn),
				android.R.drawable.ic_dialog_info,
				onConfirm,
				null
		);
	}

	/**
	 * Runs 200 ms after the view is created, so the fragment may be detached or without a view by
	 * then; in that case it returns without loading.
	 */
	private void setupRefresh() {
		if (getContext() == null || listView == null) {
			return;
		}
		final int primaryDarkColorId = SettingsManager.getInstance().getPrimaryDarkColor();
		final int accentColor = SettingsManager.getInstance().getAccentColor();
		refreshLayout.setColorSchemeColors(
				primaryDarkColorId,
				accentColor);
		refreshLayout.setOnRefreshListener(this::onRefreshRequested);
		loadTickets(false);
	}

	/**
	 * Writes the bytes to files/pdf/ticket_<id>.pdf (id "A7" gives ticket_A7.pdf), overwriting any
	 * earlier copy, and offers it through a chooser. If the folder can't be created it returns
	 * silently; a write failure is recorded and logged before returning.
	 */
	public static void sharePdf(Context context, byte[] pdfBytes, String id) {

		final String fileName = "ticket_" + id + ".pdf";

		File pdfFolder = new File(context.getFilesDir(), "pdf");

		if (!pdfFolder.exists()) {
			boolean mkdir = pdfFolder.mkdirs();
			if (!mkdir) {
				return;
			}
		}

		final File outputFile = new File(pdfFolder, fileName);

		try (final FileOutputStream fileOutputStream
					 = new FileOutputStream(outputFile)) {
			fileOutputStream.write(pdfBytes);
		} catch (IOException e) {
			AuditEvent.record(e);
			AppUtils.logException(e);
			return;
		}
		//Wrap the location of the pdf file using FileProvider
		Uri path =
				FileProvider.getUriForFile(context,
						"com.saptco.android.afct.provider",
						outputFile);

		final String shareTitle = context.getString(R.string.ticket_share_title);
		final Intent share = new Intent(Intent.ACTION_SEND);
		// The stream extra carries the content URI from FileProvider, so receivers get no file
		// path.
		share.setType("vnd.android.cursor.dir/email");
		share.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		share.putExtra(Intent.EXTRA_TEXT, shareTitle);
		share.putExtra(Intent.EXTRA_STREAM, path);
		//apply the intent flags to share the pdf file
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// NEW_TASK is needed because the context passed to this static method need not be an
		// Activity.
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(Intent.createChooser(share,
				context.getString(R.string.ticket_share_chooser_title)));
	}

	/**
	 * Handles the request started by onTicketShare and opens the PDF. A cancelled error returns
	 * before touching actionButton, because cancellation only happens when a newer action has
	 * started and now owns actionButton and pendingCall.
	 */
	private void handleOpenPdfResult(TrainTicket ticket, byte[] body, AuthException error) {
		if (getContext() == null) {
			return;
		}

		if (error != null &&
				error.isCanceled())
			return;

		if (actionButton != null)  {
			actionButton.setEnabled(true);
		}
		if (pendingCall != null) {
			pendingCall = null;
		}
		if (body == null || error != null) {
			showMessage(R.string.err_network);
		} else {
			openPdf(body, ticket.id);
		}
	}

	/**
	 * First refund step: the response to returnTicket with false carries the refund quote. On
	 * success the refund dialog is shown, and actionButton stays disabled with pendingCall still
	 * set; only the error branches reset them.
	 */
	private void handleRefundResult(TrainTicket ticket, TicketReturnResponse response, AuthException error) {
		if (getContext() == null) {
			return;
		}

		// Marks outcomes that end the refund action and must release the button.
		boolean finished = false;

		if (error != null) {
			if (error.isCanceled()) {
				return;
			}
			finished = true;
			if (!error.isCanceled()) {
				showError(error.toUserMessage(getContext()));
			}
		} else if (response == null) {
			showMessage(R.string.err_server_neutral);
			finished = true;
		} else {
			final double refundValueDouble;
			// A refundValue of "12.5" parses to 12.5 and is shown as an amount; a null value
			// becomes "", which throws and falls back to the dialog without an amount.
			try {
				refundValueDouble = Double.parseDouble(
						response.refundValue == null ? "" : response.refundValue);
			} catch (NumberFormatException e) {
				showRefundDialog(ticket, null);
				return;
			}
			showRefundDialog(ticket, refundValueDouble);
		}
		if (finished) {
			if (actionButton != null)  {
				actionButton.setEnabled(true);
			}
			if (pendingCall != null) {
				pendingCall = null;
			}
		}
	}

	/**
	 * Handles the request started by onTicketEdit and shares the PDF. Apart from the final step
	 * and its error text, it follows the same cancel and reset rules as handleOpenPdfResult.
	 */
	private void handleSharePdfResult(TrainTicket ticket, byte[] body, AuthException error) {
		if (getContext() == null) {
			return;
		}

		if (error != null &&
				error.isCanceled())
			return;

		if (actionButton != null)  {
			actionButton.setEnabled(true);
		}
		if (pendingCall != null) {
			pendingCall = null;
		}
		if (body == null || error != null) {
			showMessage(R.string.err_server_neutral);
		} else {
			sharePdf(getContext(), body, ticket.id);
		}
	}

	/**
	 * Result of loadTickets. It stops the spinner and either reports the error or stores the
	 * tickets and replaces the adapter with the first page.
	 */
	private void onTicketsLoaded(Paged dtoList, AuthException error) {
		// Ignores results that arrive once the fragment is below STARTED or detached, so no
		// adapter is set on a view the user can't see.
		if ((!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) ||
				getContext() == null)
			return;

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		if (error != null) {
			showError(error.toUserMessage(getContext()));
		} else if (dtoList == null || dtoList.content == null) {
			showMessage(R.string.err_server_neutral);
		} else {
			List<TrainTicket> values = dtoList.content;
			// The loaded tickets replace the stored ones, which the active tickets screen lists.
			App.getBoxStore().boxFor(TrainTicket.class).removeAll();
			App.getBoxStore().boxFor(TrainTicket.class).put(values);
			// With 35 tickets, max = min(20, 35) = 20, and subList keeps indices 0 to 19; with 5
			// tickets all 5 are kept.
			final int max = Math.min(MAX_ITEMS, values.size());
			values = values.subList(0, max);
			listView.setAdapter(
					new TicketListAdapter(getContext(), this, values));
		}
	}

	/**
	 * Result of a confirmed refund. A cancelled call returns untouched, as in the PDF handlers.
	 */
	private void onTicketReturned(TicketReturnResponse response, AuthException error) {
		if (getContext() == null) {
			return;
		}

		if (error != null &&
				error.isCanceled())
			return;

		if (actionButton != null)  {
			actionButton.setEnabled(true);
		}
		if (pendingCall != null) {
			pendingCall = null;
		}
		// On success the list is reloaded with its spinner, so the returned ticket's new state
		// appears.
		if (error != null) {
			showError(error.toUserMessage(getContext()));
		} else {
			//reload
			loadTickets(false);

			showSuccess(R.string.f_history_msg_ticket_returned);
		}
	}

	/**
	 * Sends the actual return after confirmation. It passes true, while the quote request in
	 * onTicketRefund passes false, and the call becomes the new pendingCall.
	 */
	private void startRefund(TrainTicket ticket, ApiCallback<TicketReturnResponse> callback) {
		final boolean requestRefundValue = true;
		pendingCall = RetrofitClient.getInstance()
				.returnTicket(ticket, requestRefundValue, callback);
	}

	private void onRefreshRequested() {
		loadTickets(true);
	}

	/**
	 * Saves the bytes as files/pdf/ticket<id>.pdf, with no underscore, so this copy never
	 * overwrites the one sharePdf writes for the same id. It then opens the file through a chooser
	 * for viewing as PDF. It does nothing once detached.
	 */
	public void openPdf(byte[] data, String id) {
		if (getContext() == null) {
			return;
		}

		final String fileName = "ticket" + id + ".pdf";

		File pdfFolder = new File(getContext().getFilesDir(), "pdf");

		if (!pdfFolder.exists()) {
			boolean mkdir = pdfFolder.mkdirs();
			if (!mkdir) {
				return;
			}
		}

		final File outputFile = new File(pdfFolder, fileName);

		try (final FileOutputStream fileOutputStream
					 = new FileOutputStream(outputFile)) {
			fileOutputStream.write(data);
		} catch (IOException e) {
			AuditEvent.record(e);
			AppUtils.logException(e);
			return;
		}
		//Wrap the location of the pdf file using FileProvider
		Uri path =
				FileProvider.getUriForFile(getContext(),
						"com.saptco.android.afct.provider",
						outputFile);

		// The read and write grants let the chosen viewer open the FileProvider URI.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		//apply the intent flags to open the pdf file
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(path, "application/pdf");

		//Start a new activity using the created intent
		getContext().startActivity(Intent.createChooser(intent,
				getContext().getString(R.string.ticket_open_chooser_title)));
	}

	/**
	 * While the ticket's QR dialog shows, the host holds the screen.
	 */
	@Override
	public void setActive(boolean active) {
		listener.setActive(active);
	}

	/**
	 * Shows the ticket's QR code in a dialog, or a message when the ticket has no params or an
	 * empty qr string.
	 */
	@Override
	public void onTicketSelect(TrainTicket dto) {

		final TrainTicket.Params paramsVal = dto.params;
		if (paramsVal == null ||
				TextUtils.isEmpty(paramsVal.qr)) {
			showMessage(R.string.err_ticket_no_qr);
		} else {
			// The dialog is given no ticket title.
			String ticketTitleStr = null;
			final EventQrDialog qrDialint =
					EventQrDialog.newInstance(
							this.getString(R.string.ticket_qr_code_title),
							dto.params.qr,
							ticketTitleStr
							);
			qrDialint.show(this.getChildFragmentManager(), EventQrDialog.class.getSimpleName());
		}
	}

	/**
	 * Fetches the receipt PDF, and handleOpenPdfResult opens it.
	 */
	@Override
	public void onTicketShare(View button, TrainTicket dto) {

		ApiCallback<byte[]> callback =
				(res, error) -> handleOpenPdfResult(dto, res, error);
		if (pendingCall != null) {
			pendingCall.cancel();
		}
		if (actionButton != null) {
			actionButton.setEnabled(true);
		}
		// The cast assumes the adapter passes an ImageButtonAccent; any other view throws
		// ClassCastException.
		actionButton = (ImageButtonAccent) button;
		actionButton.setEnabled(false);
		pendingCall = RetrofitClient.getInstance().getReceiptPdfByCode(dto.id, callback);
	}

	/**
	 * Fetches the receipt PDF, and handleSharePdfResult shares it.
	 */
	@Override
	public void onTicketEdit(View button, TrainTicket dto) {
		ApiCallback<byte[]> callback =
				(res, error) -> handleSharePdfResult(dto, res, error);
		if (pendingCall != null) {
			pendingCall.cancel();
		}
		if (actionButton != null) {
			actionButton.setEnabled(true);
		}
		actionButton = (ImageButtonAccent) button;
		actionButton.setEnabled(false);
		pendingCall = RetrofitClient.getInstance().getReceiptPdfByCode(dto.id, callback);
	}

	/**
	 * Requests the refund quote; its result goes to handleRefundResult.
	 */
	@Override
	public void onTicketRefund(View button, TrainTicket dto) {
		ApiCallback<TicketReturnResponse> callback =
				(response, error) -> handleRefundResult(dto, response, error);
		if (pendingCall != null) {
			pendingCall.cancel();
		}
		if (actionButton != null) {
			actionButton.setEnabled(true);
		}
		actionButton = (ImageButtonAccent) button;
		actionButton.setEnabled(false);
		pendingCall = RetrofitClient.getInstance().returnTicket(dto, false, callback);
	}

	/**
	 * Sent to the host's showProgress, not to a dedicated message method.
	 */
	public void showMessage(int titleResId) {
		if (listener != null) {
			listener.showProgress(titleResId);
		}
	}

	public void showSuccess(int titleResId) {
		if (listener != null) {
			listener.showSuccess(titleResId);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public void showError(String message) {
		if (listener != null) {
			listener.showError(message);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is looked up first on the attaching context, then on the parent fragment.
		if (context instanceof TicketScreenView) {
			listener = (TicketScreenView) context;
		}
		else if (getParentFragment() instanceof TicketScreenView) {
			listener = (TicketScreenView) getParentFragment();
		}
		else {
			// Attaching without a TicketScreenView host fails at once, before any message could be
			// lost.
			throw new RuntimeException(getClass().getSimpleName() +
					" can be attached only to " + TicketScreenView.class.getSimpleName() +
					" implementation.");
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * The header's home action calls listener directly, so it relies on the fragment still being
	 * attached when it is tapped.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final int layoutId = R.layout.fragment_history;

		View root =
				inflater.inflate(layoutId, container, false);

		final ViewGroup header = root.findViewById(R.id.header_inner);

		final HeaderBar headerWrapper = new HeaderBar(
				header,
				this.getString(R.string.drawer_menu_history),
				() -> listener.onHomeRequested());

		refreshLayout = root.findViewById(R.id.f_history_swipe);
		listView = refreshLayout.findViewById(R.id.f_history_list);
			listView.setDivider(null);

		// The light-theme list background is only set when the dark theme is off.
		if (!Prefs.isDarkTheme(listView.getContext())) {
			listView.setBackgroundResource(R.drawable.bg_list_history);
		}

		final View emptyTextView =
				root.findViewById(R.id.f_history_empty_text);
		listView.setEmptyView(emptyTextView);
		// An empty adapter lets the empty view show until the first load finishes.
		listView.setAdapter(new TicketListAdapter(getContext(), this, new ArrayList<>()));

		// setupRefresh is posted rather than called directly, which defers the first load until
		// after the view is returned and laid out.
		root.postDelayed(this::setupRefresh, 200);

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onDetach() {
        super.onDetach();
		// Cleared so message calls after detaching become no-ops instead of reaching the old host.
		listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
