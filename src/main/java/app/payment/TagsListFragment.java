/*
 * Shows the user's saved tags and cards in a swipe-to-refresh list and acts as the listener for
 * every dialog it opens from that list. Cached tags are read from the local box store and shown
 * first; a refresh then fetches accounts, stores them, fetches tags, stores those and redraws the
 * list from the store. Each action on a row or in the add menu opens a child dialog whose result
 * comes back through one of the listener methods, which call the server through RetrofitClient and
 * report to the host through hostListener. QR payment runs as a chain: a menu choice sets qrMode,
 * the location is resolved, a scan or pay code returns in onQrScanned, fares are fetched and
 * filtered, and a payment dialog opens only when some tag can pay.
 */
package app.payment;

import debt.DebtDialogFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.tiles.NfcDialog;
import com.garratro.billet.clientv2.tiles.ShowQrDialog;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment2;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.LinkFareTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.saptco.android.afct.R;

import app.accounts.AccountStore;
import app.network.ResultCallback;
import app.network.ServerApi;
import app.network.UserError;
import app.nfc.TopUpHelper;
import app.ui.adapter.NfcTagAdapter;
import app.dashboard.CardEditDialog;
import app.dashboard.EventQrDialog;
import app.dashboard.FareMarketDialog;
import app.dashboard.NfcCardDialog;
import app.dashboard.QrScanDialog;
import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.dialogs.AddTagDialog;
import app.dialogs.AddVirtualCardDialog;
import app.dialogs.NfcTagEditDialog;
import app.dialogs.TagsFragment;
import trips.EventDetailsDialog;
import qr.QrPayload;
import topup.TopupDialog;
import app.topup.TopUpListener;
import currency.CurrencyFormat;
import prefs.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many dialog listener interfaces so that dialogs shown through getChildFragmentManager
 * can report back here; callbacks with empty bodies ignore those events.
 */
public class TagsListFragment
		extends Fragment
		implements NfcTagAdapter.NfcTagListener, NfcTagEditDialog.OnTagSavedListener,
		AddTagDialog.AddTagListener, CardEditDialog.OnCardSavedListener, NfcCardDialog.CardDialogListener,
		AddVirtualCardDialog.CardListener, NfcDialog.NfcDialogListener,
		ShowQrDialog.DismissListener, InputDialogFragment2.InputDialogListener, QrScanDialog.QrScanListener,
		PayCodeDialog.PayCodeListener, PayQrDialog.PayQrListener,
		ChoiceDialogFragment.ChoiceListener, InputDialogFragment.InputListener,
		VictoriaWebDialog.PaymentResultListener, TopupDialog.TopupDialogListener, FareMarketDialog.FareMarketListener,
		DebtDialogFragment.DebtListener,
		EventDetailsDialog.FromDialogEventDetails, TopUpCardDialog.TopUpListener,
		TopUpListener.Callback, AlertDialogFragment.AlertListener,
		EventQrDialog.ScreenStateListener {
	
	/**
	 * Set in onAttach from the hosting context or the parent fragment and cleared in onDetach, so
	 * callbacks that can arrive after detach check it or getContext() before use.
	 */
	private TagsFragment.HostCallbacks hostListener;
	
	private View rootView;
	private RecyclerView tagsRecycler;
	private SwipeRefreshLayout refreshLayout;
	private FloatingActionButton addButton;
	/**
	 * Rebuilt from the local store on every showLocalTags call and null until the first one, which
	 * is why many handlers check it before use.
	 */
	private NfcTagAdapter tagAdapter;
	
	/**
	 * Guards showAddMenu against opening a second popup; only the popup's dismiss listener resets
	 * it.
	 */
	private boolean menuOpen = false;
	/**
	 * Set by menu items 6 and 8 before startQrPayment and read later by showQrLocationDialog,
	 * possibly after a permission round trip, to pick the pay-code or scan dialog.
	 */
	private TagsFragment.PaymentType qrMode = TagsFragment.PaymentType.TYPE_CODE;

	
	/**
	 * Second step of refreshTags. On success the accounts are converted, sorted and passed to
	 * replaceLocalAccounts before the tag request starts. On failure the error is shown and the
	 * cached tags are redrawn after 100 ms.
	 */
	private void handleAccountsResponse(RetrofitClient.ApiCallback<List<TagRaw>> callback, List<AccountRaw> resultList, AuthException ex) {
		if (getContext() == null) return;
		
		if (ex == null && resultList != null) {
			ArrayList<Account> list = new ArrayList<>();
			for (AccountRaw raw: resultList) {
				list.add(Account.fromRaw(raw));
			}
			Collections.sort(list);
			App.getBoxStore().runInTx(() -> replaceLocalAccounts(list));
			RetrofitClient.getInstance().getTags(callback);
			
		} else {
			// Prefers the exception's user message; a null list without an exception falls back to
			// the neutral server error.
			AppUtils.postDelayedOnMain(this::clearProgress, 50);
			refreshLayout.setRefreshing(false);
			showError(ex != null ? ex.toUserMessage(getContext()) : getString(R.string.err_server_neutral));
			AppUtils.postDelayedOnMain(this::showLocalTagsDelayed, 100);
		}
	}
	
	private static void replaceLocalAccounts(ArrayList<Account> resultList) {
		App.getBoxStore().boxFor(Account.class).removeAll();
		App.getBoxStore().boxFor(Account.class).put(resultList);
	}
	
	
	private void onStoplistRemoved(Void ignored, AuthException ex) {
		// The result is dropped unless the fragment is at least STARTED and still has a context.
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null) return;
		if (ex != null) showError(ex.toUserMessage(getContext()));
		else hostListener.showSuccess(R.string.f_tags_stoplist_remove_success);
	}
	
	/**
	 * Runs only after the server delete returns, so local removal happens only when the server
	 * reports no error.
	 */
	private void onTagDeleted(NfcTag tag, Void ignored, AuthException ex) {
		if (getContext() == null) return;
		if (ex != null) {
			showError(ex.toUserMessage(getContext()));
			
		} else {
			App.getBoxStore().runInTx(() -> deleteTagLocally(tag));
			if (tagAdapter != null) {
				// The count is read before removeTag, so a count of 1 means the list is about to
				// become empty. The empty-state labels are shown and the selection is reset.
				if (tagAdapter.getItemCount() == 1) {
					setNoTagsLabelsVisible(true);
					AppUtils.runOnMainThread(this::resetSelection);
				}
				tagAdapter.removeTagAsync(tag);
			}
			showAddButton();
		}
	}
	
	/**
	 * Last step of refreshTags. It stops the spinner, clears the host progress 50 ms later, and
	 * converts, sorts and stores the tags. It then redraws from the store after 100 ms whether or
	 * not the request failed, so an error still leaves the cached list on screen.
	 */
	private void onTagsLoaded(List<TagRaw> resultList, AuthException ex) {
		if (getContext() == null) return;
		
		AppUtils.postDelayedOnMain(this::clearProgress, 50);
		
		refreshLayout.setRefreshing(false);
		
		String err = null;
		if (ex != null) err = ex.toUserMessage(getContext());
		else if (resultList != null) {
			ArrayList<NfcTag> tags = new ArrayList<>();
			for (TagRaw raw: resultList) {
				NfcTag bean = NfcTag.fromRaw(raw);
				// fromRaw can return null for a record it cannot convert; such records are
				// dropped, not stored.
				if (bean != null) tags.add(bean);
			}
			
			Collections.sort(tags);
			
			App.getBoxStore().runInTx(() -> replaceLocalTags(tags));
			
		} else {
			err = getString(R.string.err_server_neutral);
		}
		
		if (err != null) showError(err);
		AppUtils.postDelayedOnMain(this::showLocalTagsDelayed, 100);
	}
	
	/**
	 * The local blocked flag is set, handed to the NfcTag box and shown in the row only when the
	 * server call had no error; on error nothing local changes.
	 */
	private void onTagBlocked(NfcTag tag, Void ignored, AuthException ex) {
		if (getContext() == null) return;
		if (ex != null) {
			showError(ex.toUserMessage(getContext()));
		} else {
			tag.setUserBlocked(true);
			App.getBoxStore().boxFor(NfcTag.class).put(tag);
			tagAdapter.replaceTagAsync(tag);
		}
	}
	
	/**
	 * Mirror of onTagBlocked: the flag is cleared only after the unblock request succeeds.
	 */
	private void onTagUnblocked(NfcTag tag, Void ignored, AuthException ex) {
		if (getContext() == null) return;
		if (ex != null) {
			showError(ex.toUserMessage(getContext()));
		} else {
			tag.setUserBlocked(false);
			App.getBoxStore().boxFor(NfcTag.class).put(tag);
			tagAdapter.replaceTagAsync(tag);
		}
	}
	
	/**
	 * Shared result handler for fetchFares. It clears the host progress text, reports errors, and
	 * converts each subscription to a Fare. It drops null conversions and fares the predicate
	 * rejects; a null predicate keeps all. The rest go to callback, which may receive an empty
	 * list.
	 */
	private void onFaresLoaded(Predicate<Fare> predicate, Consumer<List<Fare>> callback, List<SubscriptionRaw> resultList, AuthException ex) {
		if (getContext() == null) return;
		hostListener.showBanner(null);
		if (ex != null) {
			final String message;
			// An error code of 4 gets its own not-found message, formatted with an empty argument;
			// every other code uses the exception's message.
			if (ex.code == 4) message = getString(R.string.err_transport_code_not_found, "");
			else message = ex.toUserMessage(getContext());
			showError(message);
			return;
		}
		if (resultList == null) {
			showError(getString(R.string.err_server_neutral));
			return;
		}
		ArrayList<Fare> fares = new ArrayList<>();
		for (int i = 0; i < resultList.size(); i++) {
			Fare fare = Fare.fromRaw(getContext(), resultList.get(i));
			if (fare != null && (predicate == null || predicate.test(fare))) fares.add(fare);
		}
		callback.accept(fares);
	}
	
	/**
	 * Handles scans without a fare id. An empty list, or a list that no local tag can pay, each
	 * gives its own error. Otherwise the pay-code dialog opens with the fares and the QR id.
	 * Example: two QR fares, none accepted by any active, unblocked tag's account, give the
	 * insufficient-funds message.
	 */
	private void onQrFaresFiltered(QrPayload qr, double latitude, double longitude, List<Fare> fares) {
		if (fares == null) return;
		
		int errorResId = 0;
		if (fares.size() == 0) errorResId = R.string.error_no_qr_fare;
		else if (!hasPayableFare(fares)) errorResId = R.string.err_insufficient_funds;
		else {
			PayCodeDialog.newInstance(new PayCodeDialog.FareArgs(new ArrayList<>(fares), qr.qrId), latitude, longitude)
					.show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
			return;
		}
		
		showError(getString(errorResId));
	}
	
	/**
	 * Same checks as onQrFaresFiltered for a QR that names a fare id, but success opens
	 * PayQrDialog and also passes the alias. The list holds only fares whose id equals the QR's
	 * fareId.
	 */
	private void onQrFaresLoaded(QrPayload qr, double latitude, double longitude, List<Fare> fares) {
		if (fares == null) return;
		
		int errorResId = 0;
		if (fares.size() == 0) errorResId = R.string.error_no_qr_fare;
		else if (!hasPayableFare(fares)) errorResId = R.string.err_insufficient_funds;
		else {
			PayQrDialog.newInstance(new ArrayList<>(fares), qr.alias, qr.qrId, latitude, longitude)
					.show(getChildFragmentManager(), PayQrDialog.class.getSimpleName());
			return;
		}
		
		showError(getString(errorResId));
	}
	
	/**
	 * Result of ServerApi.saveTag from onCardSelected. Codes 4 and 9 map to their own card-saving
	 * messages and others use the error's resource. A null or empty body is logged and shown as a
	 * network error. Any other body is parsed as JSON into an NfcTag, stored and added to the
	 * list.
	 */
	private void onTagFetched(String result, UserError err) {
		if (getContext() == null) return;
		if (err != null) {
			int resID;
			switch (err.getErrorCode()) {
				case 4:
					resID = R.string.err_saving_card_4;
					break;
				case 9:
					resID = R.string.err_saving_card_9;
					break;
				default:
					resID = err.getMessageResId();
					break;
			}
			showError(getString(resID));
		} else if ("".equals(result) || result == null) {
			AuditEvent.log("net", "EMPTY RESPONSE RECEIVED!");
			showError(getString(R.string.err_network));
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				NfcTag tag = NfcTag.fromJson(obj);
				// A JSON object that NfcTag.fromJson cannot map becomes a JSONException, so it
				// takes the same logging and error path as malformed JSON.
				if (tag == null) throw new JSONException("Cannot parse to NfcTag");
				App.getBoxStore().boxFor(NfcTag.class).put(tag);
				if (tagAdapter != null) {
					tagAdapter.addTagAsync(tag);
					setNoTagsLabelsVisible(false);
				}
				if (hostListener != null) hostListener.showSuccess(R.string.f_tags_save_success_card);
			} catch (JSONException e) {
				AuditEvent.logError(e);
				AppUtils.logException(e);
				showError(getString(R.string.err_network));
			}
		}
	}
	
	/**
	 * Result of the open-authorization lookup started in onTagSystemUnblock. It is ignored unless the
	 * fragment is STARTED and attached; a missing page or content list is a neutral server error.
	 */
	private void onDebtCheck(long tagId, Paged data, AuthException ex) {
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}
		if (getContext() == null) {
			return;
		}
		if (ex != null) {
			showError(ex.toUserMessage(getContext()));
			return;
		}
		if (data == null || data.content == null) {
			showError(getString(R.string.err_server_neutral));
			return;
		}
		
		// The tag is read from the local store by id, and its name fills whichever message is
		// shown.
		NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
		if (tag == null) {
			return;
		}
		
		String title;
		String message;
		String btnText;
		Runnable callback;
		
		// Example: one open authorization gives the debt title and an Open button that shows
		// DebtDialogFragment. Zero gives the stop-list title and a Continue button that calls
		// removeStoplistTag.
		if (data.content.size() > 0) {
			title = getString(R.string.f_tags_debt_card_title);
			message = getString(R.string.f_tags_debt_card_msg, tag.getName());
			btnText = getString(R.string.btn_open);
			callback = () -> showDebtDialog(tagId);
		
		} else {
			title = getString(R.string.f_tags_stoplist_remove_title);
			message = getString(R.string.f_tags_stoplist_remove_msg, tag.getName());
			btnText = getString(R.string.btn_continue);
			callback = () -> removeStoplistTag(tag);
		}
		AppUtils.showConfirmDialog(getContext(), title, message, btnText, R.drawable.ic_help_thin_white_24, callback, null);
	}
	
	
	public static TagsListFragment newInstance() {
		TagsListFragment fragment = new TagsListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Swipe-to-refresh is enabled only while at least one tag is cached, so an empty list cannot
	 * start a refresh by swiping.
	 */
	private void updateRefreshEnabled(List<NfcTag> tags) {
		refreshLayout.setEnabled(tags.size() > 0);
	}
	
	/**
	 * Replaces the adapter with a fresh one built from all stored tags in
	 * NfcTagEntityInfo.nameProperty order, so the screen always shows the store's contents rather
	 * than a network response directly.
	 */
	private void showLocalTags() {
		if (getContext() == null) return;
		AppUtils.debugPrint("----- SHOW LOCAL TAGS RUNNABLE");
		List<NfcTag> localTags = App.getBoxStore().boxFor(NfcTag.class).query().order(NfcTagEntityInfo.nameProperty).build().find();
		tagAdapter = new NfcTagAdapter(this, new ArrayList<>(localTags));
		tagAdapter.setHasStableIds(true);
		tagsRecycler.setAdapter(tagAdapter);
		
		// Rows are expanded only when one of the two NFC-pay settings holds and the stored
		// preference s7 equals 2.
		boolean shouldExpand = (SettingsManager.getInstance().isAllowNfcPayTransport() || SettingsManager.getInstance().isAllowNfcPayVirtual()) &&
				Prefs.getInt("s7") == 2;
		if (shouldExpand && tagAdapter != null && tagsRecycler != null) {
			tagAdapter.setScrolling(true, tagsRecycler);
		}
		AppUtils.runOnMainThread(() -> updateRefreshEnabled(localTags));
		
		setNoTagsLabelsVisible(localTags.size() == 0);
	}
	
	/**
	 * Entry point for postDelayed callbacks; it moves the rebuild onto the UI thread because
	 * showLocalTags touches views.
	 */
	private void showLocalTagsDelayed() {
		AppUtils.debugPrint("----- SHOW LOCAL TAGS");
		AppUtils.runOnMainThread(this::showLocalTags);
	}
	
	private static void replaceLocalTags(ArrayList<NfcTag> tags) {
		App.getBoxStore().boxFor(NfcTag.class).removeAll();
		App.getBoxStore().boxFor(NfcTag.class).put(tags);
	}

	/**
	 * Queries LinkFareTag rows by tagIdProperty and EventEntry rows by idTagIdProperty for the
	 * tag's id and calls Y on each query. It calls w with the id on the NfcTag box last, so the
	 * dependent rows are handled before the tag itself.
	 */
	private static void deleteTagLocally(NfcTag deleted) {
		App.getBoxStore().boxFor(LinkFareTag.class).query()
				.equal(LinkFareTagEntityInfo.tagIdProperty, deleted.getId()).build().remove();
		App.getBoxStore().boxFor(EventEntry.class).query()
				.equal(EventEntryEntityInfo.idTagIdProperty, deleted.getId()).build().remove();
		App.getBoxStore().boxFor(NfcTag.class).remove(deleted.getId());
	}
	
	private static void deleteTagRemote(NfcTag blob, RetrofitClient.ApiCallback<Void> apiCallback) {
		RetrofitClient.getInstance().deleteTag(blob, apiCallback);
	}
	
	private static void unblockTagRemote(NfcTag blob, RetrofitClient.ApiCallback<Void> apiCallback) {
		// Unblocking sends a null comment, unlike blocking, which passes the text entered in the
		// input dialog.
		RetrofitClient.getInstance().setTagBlocked(blob.getKeyHash(), false, null, apiCallback);
	}
	
	private void showDebtDialog(long tagId) {
		DebtDialogFragment.newInstance(tagId).show(getChildFragmentManager(), DebtDialogFragment.class.getSimpleName());
	}
	
	private void removeStoplistTag(NfcTag blob) {
		removeFromStoplist(blob);
	}
	
	private void resetSelection() {
		onSelectionChanged(null);
	}
	
	private void clearProgress() {
		if (hostListener != null) hostListener.showBanner(null);
	}

	private void openTopupFlow() {
		TopUpHelper.startTopUp(this, hostListener);
	}

 	// SHOW NEW CARD DIALOG
	private void showNewCardDialog(boolean fakeQrMode) {
		if(getContext() == null) return;
		// The default name uses one more than the current bank card count; with 2 bank cards
		// stored, the template is filled with 3.
		long cnt = TagsFragment.countBankCards();
		String name = getString(R.string.bank_card_name_template, cnt + 1);
		NfcCardDialog.newInstance(name, fakeQrMode).show(getChildFragmentManager(), "dlgCardNew");
	}
	
	// START QR PAYMENT SEQUENCE
	@SuppressLint("MissingPermission")
	private void showQrLocationDialog(double lat, double lng) {
		// TYPE_CODE opens PayCodeDialog without fare arguments, and any other mode opens
		// QrScanDialog, whose result returns through onQrScanned. A latitude and longitude of 0
		// mean no location was used or none was found.
		DialogFragment dlg = (qrMode == TagsFragment.PaymentType.TYPE_CODE) ?
		          PayCodeDialog.newInstance(null, lat, lng) : QrScanDialog.newInstance(lat, lng);
		String dlgTag = (qrMode == TagsFragment.PaymentType.TYPE_CODE) ?
		          PayCodeDialog.class.getSimpleName() : QrScanDialog.class.getSimpleName();
		dlg.show(getChildFragmentManager(), dlgTag);
	}
	
	private void startQrPayment() {
		// Stored choice 0 asks each time through ChoiceDialogFragment request 1, answered in
		// onChoiceMade. Choice 1 proceeds without location. Any other value uses the device
		// location after checking it is on and permitted.
		int locationPreference = Prefs.getInt("qrPaymentLocationIndex");
		if (locationPreference == 0) {
			ChoiceDialogFragment
					.newInstance(1, getString(R.string.f_tags_qr_location_header),
					         getString(R.string.f_tags_qr_location_message),
					         getString(R.string.f_tags_qr_location_checkbox), false,
					         new String[] { getString(R.string.btn_cancel),
					                        getString(R.string.btn_no),
					                        getString(R.string.btn_yes) }, 2)
					.show(getChildFragmentManager(), ChoiceDialogFragment.class.getSimpleName());
		} else if (locationPreference == 1) {
			showQrLocationDialog(0d, 0d);
		} else {
			// ensureLocationEnabled runs first; when it returns false a settings prompt is shown
			// and the permission check is skipped. A missing permission starts request 1, and
			// onRequestPermissionsResult resumes the flow.
			if (!ensureLocationEnabled() || !ensureLocationPermission()) return;
			Pair<Double, Double> latlng = lastKnownLocation();
			showQrLocationDialog(latlng.first, latlng.second);
		}
	}
	
	// accounts are loaded first, tags are requested once they are stored
	private void refreshTags() {
		RetrofitClient.ApiCallback<List<TagRaw>> tagsCallback;
		RetrofitClient.ApiCallback<List<AccountRaw>> accountsCallback;

		tagsCallback = (resultList, ex) -> onTagsLoaded(resultList, ex);
		accountsCallback =
				(resultList, ex) -> handleAccountsResponse(tagsCallback, resultList, ex);
		// Guarded so a pull gesture that already started the spinner is left as is; a programmatic
		// refresh turns it on here.
		if (!refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(true);
		}
		RetrofitClient.getInstance().getAccounts(accountsCallback);
	}
	
	/**
	 * Requests fares for the alias and QR id; the predicate and consumer are carried to
	 * onFaresLoaded and applied there, not by the server call.
	 */
	private void fetchFares(Predicate<Fare> aFilter, Consumer<List<Fare>> callback,
	                        String aAlias, String aQrId) {
		RetrofitClient.ApiCallback<List<SubscriptionRaw>> apiCallback =
				(fares, ex) -> onFaresLoaded(aFilter, callback, fares, ex);
		RetrofitClient.getInstance().getSubscriptions(aAlias, aQrId, apiCallback);
	}
	
	private void setNoTagsLabelsVisible(boolean show) {
		// Nothing is done once the view is gone. The labels become INVISIBLE rather than GONE, so
		// they keep their space in the layout.
		if (getView() == null) return;

		TextView upper = getView().findViewById(R.id.f_tags_label_no_tags_upper);
		TextView lower = getView().findViewById(R.id.f_tags_label_no_tags_lower);

		AppUtils.setVisibility(upper, show ? View.VISIBLE : View.INVISIBLE);
		AppUtils.setVisibility(lower, show ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Finds the button from rootView the first time only and attaches addClickListener on each
	 * call; if the id is not found it returns without change.
	 */
	private void showAddButton()
	{
		if (addButton == null) {
			addButton = rootView.findViewById(R.id.f_tags_fab);
		}
		
		if (addButton == null) {
			return;
		}
		
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(addClickListener);
	}
	
	
	private void hideView() {
		AppUtils.hideKeyboard(rootView);
	}
	
	/**
	 * Returns true as soon as one fare has a matching tag. It calls findMatchingTags with isQr
	 * false, so a transport tag counts only through its account. An empty fare list gives false.
	 */
	public static boolean hasPayableFare(List<Fare> fares) {
		for (Fare fare : fares) {
			List<NfcTag> tags = findMatchingTags(fare.getPrice(), fare.getCurrency(), false);
			if (tags.size() > 0) return true;
		}
		return false;
	}
	
	/**
	 * Collects the ids of stored accounts whose canPay accepts the amount and currency. It keeps,
	 * in name order, each tag that is neither inactive nor blocked and that is a transport
	 * tag while isQr is true, or belongs to one of those accounts. Example: with only account 7
	 * passing canPay, an active tag on account 7 matches, a blocked one does not, and a transport
	 * tag elsewhere matches only with isQr true.
	 */
	public static List<NfcTag> findMatchingTags(double amount,
	                                            String currency,
	                                            boolean isQr) {
		List<NfcTag> tagsMatching = new LinkedList<>();
		List<Long> supportedAccounts = new LinkedList<>();
		
		List<Account> orgs = App.getBoxStore().boxFor(Account.class).getAll();
		for (Account org : orgs) {
			if (org.canPay(amount, currency)) {
				supportedAccounts.add(org.getId());
			}
		}
		
		List<NfcTag> tags = App.getBoxStore().boxFor(NfcTag.class).query()
				.order(NfcTagEntityInfo.nameProperty).build().find();
		
		for (NfcTag tag : tags) {
			if (!tag.isSystemBlocked() && !tag.isBlocked() &&
			    ((tag.isTransportCard() && isQr) ||
			    supportedAccounts.contains(tag.getAccountId()))) {
				tagsMatching.add(tag);
			}
		}
		return tagsMatching;
	}
	
	// CHECK FOR FINE LOCATION PERMISSION
	private boolean ensureLocationPermission() {
		// Returns false after starting a request with code 1 when the permission is not granted,
		// so callers must stop and let onRequestPermissionsResult continue.
		if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
		    == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			return false;
		}
	}
	
	@SuppressLint("MissingPermission")
	private Pair<Double, Double> lastKnownLocation() {
		LocationManager locationMgr =
				(LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
		// Tries the GPS fix and then the network fix; with neither, the result is (0, 0), the same
		// value the no-location path sends.
		Location lastLocation = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null) {
			lastLocation = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		double lat = lastLocation == null ? 0d : lastLocation.getLatitude();
		double lng = lastLocation == null ? 0d : lastLocation.getLongitude();
		
		return Pair.of(lat, lng);
	}
	
	private boolean ensureLocationEnabled()
	{
		if (getContext() == null) return false;
		
		LocationManager manager =
				(LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		
		boolean isEnabled = LocationManagerCompat.isLocationEnabled(manager);
		
		// When location is off, a dialog is shown whose button opens the system location settings,
		// and false is returned so the caller stops.
		if (!isEnabled) {
			String enable_location_dlg_title   = getString(R.string.dlg_enable_location_title);
			String enable_location_dlg_message = getString(R.string.dlg_enable_location_message);
			String enable_location_dlg_btn     = getString(R.string.dlg_enable_location_btn);
			
			AppUtils.showConfirmDialog(getContext(), enable_location_dlg_title,
			            enable_location_dlg_message, enable_location_dlg_btn,
			            android.R.drawable.ic_dialog_alert, this::openLocationSettings, null);
			return false;
		}
		
		return true;
	}
	
	private void openLocationSettings() {
		getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	private void removeFromStoplist(NfcTag blob)
	{
		RetrofitClient.ApiCallback<Void> apiCallback = (v, ex) -> onStoplistRemoved(v, ex);
		RetrofitClient.getInstance().payDebt(blob.getKeyHash(), apiCallback);
	}

	private void updateTagInAdapter(NfcTag bc) {
		// Called on the UI thread from onCardSaved; a null adapter, before the first
		// showLocalTags, leaves the card out of the list.
		if (tagAdapter != null) tagAdapter.addTagAsync(bc);
	}
	
	/**
	 * Only ever hides the empty-state labels, and only when an adapter exists and the fragment is
	 * attached.
	 */
	private void updateEmptyState() {
		if (tagAdapter == null) return;
		if (getContext() == null) return;
		
		setNoTagsLabelsVisible(false);
	}

	/**
	 * Item ids match those added in showAddMenu. Ids 2 and 3 share one path, 5 and 7 differ only
	 * in the fakeQrMode flag, and 6 and 8 set qrMode before the shared QR flow. An unknown id
	 * returns false.
	 */
	private boolean onPopupItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: // VIRTUAL CARD
			// After a virtual card is added, the top-up flow is offered only when TopUpHelper is
			// enabled; otherwise a null runnable is passed.
			Runnable onTopUpSuccess = TopUpHelper.isTopUpAllowed() ? () -> openTopupFlow() : null;
			AddVirtualCardDialog.show3(hostListener, TagsListFragment.this, onTopUpSuccess);
			return true;
			
		case 2: // TRANSPORT CARD
		case 3: // TRANSPORT CARD OLD
			AddTagDialog.showIfCardAllowed(hostListener, TagsListFragment.this);
			return true;
			
		case 4: // TRANSPORT CARD BALANCE
			AddTagDialog.showForNewCard(hostListener, TagsListFragment.this);
			return true;
			
		case 5: // BANK CARD
			showNewCardDialog(false);
			return true;

		case 6: // QR
			qrMode = TagsFragment.PaymentType.TYPE_SCAN;
			startQrPayment();
			return true;

		case 7: // BANK CARD
			showNewCardDialog(true);
			return true;

		case 8: // PAY CODE
			qrMode = TagsFragment.PaymentType.TYPE_CODE;
			startQrPayment();
			return true;
			
		case 9:
			openTopupFlow();
			return true;
		}
		return false;
	}
	
	private void onPopupDismissed(PopupMenu popupMenu) {
		menuOpen = false;
	}
	
	private void showAddMenu(View anchor) {
		if (menuOpen) return; // prevent 2 popups at once
		menuOpen = true;
		
		PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
		
		// Items are added only when their setting allows them. The third argument orders them:
		// top-up and pay code (10), then scan (20), virtual card (30), the transport entries (40)
		// and bank card (50).
		if (TopUpHelper.isTopUpAllowed())	          popupMenu.getMenu().add(0, 9, 10, R.string.d_topup_moja_header);
		if (SettingsManager.getInstance().hasQrPrefixes())   popupMenu.getMenu().add(0, 6, 20, R.string.menu_item_add_scan_qr);
		if (SettingsManager.getInstance().isAllowPayCode())   popupMenu.getMenu().add(0, 8, 10, R.string.menu_item_pay_code);
		if (SettingsManager.getInstance().isVirtualPayAllowed())    popupMenu.getMenu().add(0, 1, 30, getString(R.string.menu_item_add_vurtual));
		if (!SettingsManager.getInstance().isHideAddTransport())  popupMenu.getMenu().add(0, 2, 40, getString(R.string.menu_item_add_transport));
		if (2 == SettingsManager.getInstance().getTagNumberScanMode()) popupMenu.getMenu().add(0, 3, 40, getString(R.string.menu_item_add_transport_saptco_old));
		if (SettingsManager.getInstance().isAllowTransportCheckBalance())
			popupMenu.getMenu().add(0, 4, 40,
			                        getString(R.string.menu_item_transport_card_check_balance));
		if (!SettingsManager.getInstance().isHideAddBank())  popupMenu.getMenu().add(0, 5, 50, getString(R.string.menu_item_add_bank));
		
		popupMenu.setOnMenuItemClickListener(this::onPopupItemSelected);
		popupMenu.setOnDismissListener(this::onPopupDismissed);

		popupMenu.show();
	}
	
	/**
	 * Built when the fragment is constructed; showAddButton attaches it each time it runs.
	 */
	private final View.OnClickListener addClickListener = this::showAddMenu;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Prefers the hosting context as the callback target and falls back to the parent
		// fragment. If neither implements HostCallbacks, the attach fails with a RuntimeException,
		// so this fragment must sit inside such a host.
		Object parent = context;
		if (!(context instanceof TagsFragment.HostCallbacks)) {
			if (!(getParentFragment() instanceof TagsFragment.HostCallbacks)) {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
						TagsFragment.HostCallbacks.class.getSimpleName() + " implementation.");
			}
			parent = getParentFragment();
		}
		hostListener = (TagsFragment.HostCallbacks)parent;
		AppUtils.debugPrint("----- ON ATTACH");
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only wires the views; onViewStateRestored fills the list later. A pull on the refresh
		// layout runs refreshTags.
		rootView = inflater.inflate(R.layout.fragment_cards_list, container, false);
		
		new HeaderBar(rootView.findViewById(R.id.header_inner), getString(R.string.drawer_menu_mytags_title), () -> hostListener.openDrawer());
		
		tagsRecycler = rootView.findViewById(R.id.ac_main_tags_list);
		// Keeps up to 20 off-screen rows bound, so scrolling back does not rebind them.
		tagsRecycler.setItemViewCacheSize(20);
		
		tagsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		
		refreshLayout = rootView.findViewById(R.id.f_tags_swipe_holder);
		refreshLayout.setColorSchemeColors(SettingsManager.getInstance().getAccentColor());
		refreshLayout.setOnRefreshListener(this::refreshTags);
		
		return rootView;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		
		AppUtils.debugPrint("----- ON VIEW STATE RESTORED");
		
		// Staggered posts keep an order: cached tags appear after 300 ms, the network refresh
		// starts at 350 ms and the add button at 400 ms. onTagsLoaded and the accounts error path
		// also redraw from the store, so the list is normally built twice per restore.
		AppUtils.runOnMainThread(this::hideView);
		AppUtils.postDelayedOnMain(this::showLocalTagsDelayed, 300);
		AppUtils.postDelayedOnMain(this::refreshTags, 350);
		AppUtils.postDelayedOnMain(this::showAddButton, 400);
	}
	
	@Override
	public void onEntrySelected(EventEntry entry)
	{
		if (getContext() == null) return;
		
		// The amount is formatted with the fraction digits and unit of the entry's currency. The
		// entry is then stored and its QR code shown in EventQrDialog.
		CurrencyFormat format = CurrencyFormat.forCode(entry.getCurrency());
		String amount = DateFormatter.formatDecimalWithUnit(entry.getAmount(),
		                                                    format.getFractionDigits(),
		                                                    format.getUnit());
		hostListener.showInfo(getString(R.string.msg_payment_qr_success, amount));
		
		App.getBoxStore().boxFor(EventEntry.class).put(entry);
		
		EventQrDialog qrDialog =
				EventQrDialog.newInstanceFromEntry(getContext(), entry.getEventId(), entry.parametersQr,
				                 getString(R.string.d_event_qr_show));
		qrDialog.show(getChildFragmentManager(), EventQrDialog.class.getSimpleName());
	}
	
	@Override
	public void onEntryPicked(EventEntry entry)
	{
		// Both entry callbacks share one handler.
		onEntrySelected(entry);
	}
	
	@Override
	public void onCardSaved2(NfcTag tag)
	{
		if (getContext() == null) return;
		if(tagAdapter != null) {
			tagAdapter.replaceTagAsync(tag);
			setNoTagsLabelsVisible(false);
		}
	}
	
	@Override
	public void onMaxRetriesReached()
	{
		// The host is asked to close the screen even without a context, but only while a host is
		// still set.
		if (getContext() != null) {
			if (hostListener != null) hostListener.showErrorMessage(R.string.err_add_transport_card_blocked);
		}
		if (hostListener != null) hostListener.goBack();
	}
	
	@Override
	public void onTopUpSucceeded()
	{
		hostListener.showSuccess(R.string.msg_stt_topup_success);

		// A full refresh follows the success message so accounts and tags are reloaded after the
		// top-up.
		refreshTags();
	}
	
	@Override
	public void onTicketChosen(TicketRaw ticket)
	{
		Ticket aux = Ticket.fromRaw(ticket);
		// The stored ticket is stamped with the device's current time as its purchase date.
		aux.setPurchaseDate(new Date());
		App.getBoxStore().boxFor(Ticket.class).put(aux);
		hostListener.showSuccess(R.string.msg_purchase_success);
	}
	
	@Override
	public void onSelectionChanged(NfcTag selected)
	{
	}
	
	public void onTopupSuccess()
	{
		hostListener.showSuccess(R.string.msg_stt_topup_success);
		// refreshTags would also turn the spinner on; setting it here first has the same end
		// state.
		refreshLayout.setRefreshing(true);
		refreshTags();
	}
	
	@Override
	public void onScanDialogClosed(boolean cancelled)
	{
	}
	
	@Override
	public void onCardSaved(NfcTag tag)
	{
		// Both steps are posted to the UI thread, adapter update first, so the labels are hidden
		// after the card is already in the list.
		AppUtils.runOnMainThread(() -> updateTagInAdapter(tag));
		AppUtils.runOnMainThread(this::updateEmptyState);
	}
	
	@Override
	public void onTagBlock(NfcTag tag) {
		String dlgHeader = getString(R.string.f_tags_block_dlg_title);
		String dlgSubHeader = getString(R.string.f_tags_block_dlg_msg);
		String inputHint = getString(R.string.f_tags_block_dlg_label);
		
		// Request code 5 identifies the block dialog, prefilled with the tag's existing comment.
		// Its confirm and skip results both land in onInputConfirmed.
		InputDialogFragment2.
				newTextInstance(5, tag, dlgHeader, dlgSubHeader, inputHint, tag.getData(), false).
				show(getChildFragmentManager(), InputDialogFragment2.class.getCanonicalName());
	}
	
	@Override
	public void onTagInfoClick(long tagId)
	{
		AlertDialogFragment.newInstance(1, getString(R.string.txt_header_tag_info),
		                       getString(R.string.txt_header_tag_text), getString(R.string.btn_close),
		                       true, false, null)
				.show(getChildFragmentManager(),
				      AlertDialogFragment.class.getCanonicalName());
	}
	
	@Override
	public void onTagEditClick(NfcTag tag)
	{
		// Without any account, only transport tags can be edited. Virtual tags, and tags that are
		// neither transport nor bank cards, use NfcTagEditDialog. A non-virtual transport or bank
		// card uses CardEditDialog. Both are shown under the CardEditDialog tag name.
		if (TagsFragment.countAccounts() < 1L && !tag.isTransportCard()) {
			if (getContext() != null) showError(getString(R.string.f_tags_error_no_accounts));
			return;
		}
		boolean accountsAvailable = hostListener.isItemEnabled(ItemType.ACCOUNTS);
		DialogFragment dialog = (tag.isVirtualCard() || !tag.isTransportCard() && !tag.isBankCard())
				? NfcTagEditDialog.newInstance(tag, accountsAvailable) : CardEditDialog.newInstance(tag);
		dialog.show(getChildFragmentManager(), CardEditDialog.class.getSimpleName());
	}
	
	@Override
	public void onDialogDismissed() {}
	
	@Override
	public void onDismissed(Boolean confirmed)
	{
	
	}
	
	@Override
	public void onDismissed() {}
	
	@Override
	public void onPaymentConfirmed(Account acc, double amount)
	{
		// Writes the account to the store, then pushes its balance to the host and shows it as an
		// info message.
		App.getBoxStore().boxFor(Account.class).put(acc);
		hostListener.setBannerMessage(acc.getBalanceString());
		hostListener.showInfo("Current balance: " + acc.getBalance());
	}
	
	
	@Override
	public void onCardSelected(NfcTag card)
	{
		ResultCallback<String> callback = (res, err) -> onTagFetched(res, err);
		
		// With local card storage the card goes straight into the store and the list. Otherwise
		// ServerApi.saveTag sends it, and onTagFetched stores what the server returns.
		if (SettingsManager.getInstance().isRequire3DS()) {
			App.getBoxStore().boxFor(NfcTag.class).put(card);
			if(tagAdapter != null) {
				tagAdapter.addTagAsync(card);
				setNoTagsLabelsVisible(false);
			}
		} else {
			ServerApi.postTag(card, callback);
		}
	}
	
	@Override
	public void onDialogDismissed2()
	{
	
	}
	
	@Override
	public void onQrDialogDismissed()
	{
	
	}
	
	@Override
	public void onQrScanned(String code, double latitude, double longitude)
	{
		QrPayload qr = QrPayload.parse(code);
		// A null parse result means the code is not a recognised QR payload; the flow stops before
		// any request.
		if (qr == null) {
			showError(getString(R.string.error_unexpected_server_response, "invalid QR"));
			return;
		}
		
		Predicate<Fare> predicate;
		String alias;
		Consumer<List<Fare>> callback;
		// A QR that names a fare id keeps only the QR fare with that id and passes the alias; one
		// without keeps every QR fare and sends no alias. The QR id is always sent.
		if (qr.fareId != null) {
			predicate = fare -> matchesQrFare(qr, fare);
			callback = list -> onQrFaresLoaded(qr, latitude, longitude, list);
			alias = qr.alias;
		}
		else {
			predicate = Fare::isQrFare;
			callback = list -> onQrFaresFiltered(qr, latitude, longitude, list);
			alias = null;
		}
		
		fetchFares(predicate, callback, alias, qr.qrId);
	}
	
	private static boolean matchesQrFare(QrPayload qr, Fare fare) {
		// fareId is unboxed here, so this predicate is only built on the branch where it was
		// checked to be non-null.
		return fare.isQrFare() && fare.getId() == qr.fareId.longValue();
	}
	
	
	@Override
	public void onDebtsUnpaid()
	{
	
	}
	
	@Override
	public void onAppeal(long paymentId)
	{
		hostListener.openEvent(paymentId);
	}
	
	@Override
	public void onEventSelected(long paymentId)
	{
		hostListener.openEvent(paymentId);
	}
	
	@Override
	public void onPaymentResult(String message)
	{
		// A non-empty message is treated as failure; a null or empty one means success and
		// triggers a refresh.
		if (!TextUtils.isEmpty(message)) showError(message);
		else
		{
			refreshTags();

			hostListener.showSuccess(R.string.f_tags_tag_topped_msg);
		}
	}
	
	@Override
	public String validateInput(int code, String input)
	{
		return null;
	}
	
	@Override
	public void onInputSkipped(int requestCode, NfcTag tag)
	{
		// Skipping the block dialog still blocks the tag, with a null comment.
		if (requestCode == 5) onInputConfirmed(requestCode, tag, null);
	}
	
	// CARD BLOCKAGE
	@Override
	public void onInputConfirmed(int requestCode, NfcTag tag, String value)
	{
		// Only request 5, the block dialog from onTagBlock, is handled; the entered text
		// goes to the server as the block comment.
		if (requestCode == 5) {
			RetrofitClient.ApiCallback<Void> callback = (ignored, ex) -> onTagBlocked(tag, ignored, ex);
			RetrofitClient.getInstance().setTagBlocked(tag.getKeyHash(), true, value, callback);
			
		}
	}
	
	@Override
	public void onTagSaved(NfcTag result)
	{
		if (getContext() == null) return;
		// The success message and the list update both depend on a host being set; without one,
		// the saved tag is not added to the list.
		if (hostListener != null) {
			hostListener.showSuccess(R.string.f_tags_save_success);
			// Read once into a local, so the null check and the call use the same adapter even if
			// showLocalTags swaps the field.
			NfcTagAdapter adapter = tagAdapter;
			if (adapter != null) adapter.addTagAsync(result);
		}
	}
	
	@Override
	public void onTagSaved2(NfcTag result)
	{
		if(getContext() == null) return;
		
		NfcTagAdapter adapter = tagAdapter;
		if(adapter != null) adapter.replaceTagAsync(result);
	}
	
	@Override
	public AccountStore getAccount()
	{
		return hostListener.getAccount();
	}
	
	@Override
	public void onDismissed(long paymentId)
	{
	
	}
	
	public void showError(String message) {
		if(hostListener != null) hostListener.showError(message);
	}
	
	@Override
	public void onValueConfirmed(int reqCode, double value)
	{
		// Request codes choose the top-up route: 2 Victoria, 5 card, 3 M-Pesa, 4 web. The web route
		// rounds to a whole number, so 12.6 becomes 13, and passes the stored s1 value. Other
		// codes do nothing.
		if (reqCode == 2) {
			TopUpHelper.startVictoriaTopUp(this, hostListener, value);
		} else if (reqCode == 5) {
			TopUpHelper.startCardTopUp(this, hostListener, value);
		} else if (reqCode == 3) {
			TopUpHelper.startMpesaTopUp(this, hostListener, value);
		} else if (reqCode == 4) {
			TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), null, (int) Math.round(value), Prefs.getLong("s1"), hostListener);
		}
	}
	
	@Override
	public String validateValue(int requestCode, double enteredValue)
	{
		// Zero or negative amounts fail first. Amounts above the configured maximum get a message
		// showing that maximum in the app currency's format. Anything else returns null, meaning
		// valid; with a maximum of 500, 600 fails and 500 passes.
		if (enteredValue <= 0.0) {
			return getString(R.string.ac_addcard_err_sum);
		} else if (enteredValue > SettingsManager.getInstance().getMaxTopupAmount()) {
			CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
			return getString(R.string.err_topup_amount_over_limit,
			                 DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(),
			                                                     currencyFormat.getFractionDigits(),
			                                                     currencyFormat.getUnit()));
		} else {
			return null;
		}
	}
	
	@Override
	public void onDialogDismissed3() {}
	
	@Override
	public void onNoopAction() {}
	
	
	@Override
	public void onDialogReady(int requestCode, AlertDialogFragment fragment)
	{
	}
	
	@Override
	public void onDialogDismissed(int requestCode, boolean cancelled, boolean confirmed, Bundle extras)
	{
	}
	
	@Override
	public void onCancelled(int position)
	{
	}
	
	@Override
	public void onTagTopUp(NfcTag tag)
	{
		TopUpHelper.onTopUpRequested(this, hostListener, tag);
	}
	
	@Override
	public void onTagUnblock(NfcTag tag)
	{
		// No confirmation is shown when detached. The server call runs only from the dialog's
		// button, and its result updates the local tag in onTagUnblocked.
		RetrofitClient.ApiCallback<Void> apiCallback = (ignored, ex) -> onTagUnblocked(tag, ignored, ex);
		if (getContext() != null) {
			AppUtils.showConfirmDialog(getContext(), getString(R.string.dlg_title_warning),
			            getString(R.string.warning_unblock_tag, tag.getName()),
			            getString(R.string.btn_unblock),
			            R.drawable.ic_warning_red_48dp,
			            () -> unblockTagRemote(tag, apiCallback), null);
		}
	}
	
	@Override
	public void onTagDelete(NfcTag tag)
	{
		// Nothing is deleted until the user confirms; the server result then drives local removal
		// in onTagDeleted.
		RetrofitClient.ApiCallback<Void> apiCallback = (ignored, ex) -> onTagDeleted(tag, ignored, ex);
		AppUtils.showConfirmDialog(getActivity(), getString(R.string.dlg_title_warning),
		            getString(R.string.warning_delete_tag, tag.getName()),
		            getString(R.string.btn_delete),
		            android.R.drawable.ic_dialog_alert,
		            () -> deleteTagRemote(tag, apiCallback), null);
	}
	
	@Override
	public void onTagSystemUnblock(long tagId)
	{
		// Asks for at most 10 OPEN AUTHORIZATION events on this tag. onDebtCheck opens the debt
		// dialog if any exist, and otherwise offers stop-list removal.
		RetrofitClient.ApiCallback<Paged<EventEntryRaw>> callback =
				(data, ex) -> onDebtCheck(tagId, data, ex);
		RetrofitClient.getInstance().getEventsPaged("OPEN", Collections.singletonList("AUTHORIZATION"),
		                     Collections.singletonList(tagId), 10, callback);
	}
	
	@Override
	public void onTagPurchaseSubscription(long tagId)
	{
		FareMarketDialog.newInstance(tagId).show(getChildFragmentManager(),
		                                FareMarketDialog.class.getSimpleName());
	}
	
	@Override
	public void onTagSetDefaultQr(long tagId) {
		// Ids of zero or below are ignored, and a tag missing from the store produces no message.
		if (tagId <= 0) return;
		NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
		if(getContext() != null && hostListener != null && tag != null)
			hostListener.showInfo(getString(R.string.msg_set_as_default_qr, tag.getName()));
	}
	
	@Override
	public void onDismissed(boolean unpaid)
	{
	
	}
	
	@Override
	public void onTagQrClick(NfcTag tag, ImageButtonAccent actionButton) {
		// Both accent actions refuse to open a payment dialog when the tag's account is empty and
		// the setting blocks paying from empty accounts. A long press opens the QR dialog, and a
		// tap opens the NFC dialog.
		if(TagsFragment.isTagAccountEmpty(tag) && SettingsManager.getInstance().isDisablePayFromEmpty()) {
			hostListener.showWarning(R.string.wrn_qr_nfc_pay_empty_account);
		}else {
			ShowQrDialog
					.newInstance(tag.getId(), "")
					.show(getChildFragmentManager(), ShowQrDialog.class.getSimpleName());
		}
	}
	
	@Override
	public void onTagNfcClick(NfcTag tag, ImageButtonAccent actionButton) {
		if(TagsFragment.isTagAccountEmpty(tag) && SettingsManager.getInstance().isDisablePayFromEmpty()) {
			hostListener.showWarning(R.string.wrn_qr_nfc_pay_empty_account);
		}else {
			NfcDialog
					.newInstance(tag.getId(), "")
					.show(getChildFragmentManager(), NfcDialog.class.getSimpleName());
		}
	}
	
	@Override
	public void onChoiceMade(int requestCode, int choiceIndex, boolean rememberChoice)
	{
		// Only the QR location prompt, request 1, is handled. Indexes follow the button array: 0
		// cancel, 1 no, 2 yes. A remembered choice is stored; otherwise the preference is reset to
		// 0, so the prompt returns. Remembering cancel also stores 0.
		if (requestCode == 1) {
			if (rememberChoice) Prefs.putInt("qrPaymentLocationIndex", choiceIndex);
			else                Prefs.putInt("qrPaymentLocationIndex", 0);
			
			if (choiceIndex == 1) {
				showQrLocationDialog(0d, 0d);
				
			} else if (choiceIndex == 2) {
				if (!ensureLocationEnabled() || !ensureLocationPermission()) return;
				Pair<Double, Double> latlng = lastKnownLocation();
				showQrLocationDialog(latlng.first, latlng.second);
			}
		}
	}
	
	@Override
	public void onCancelled(int requestCode, boolean checked)
	{
	
	}
	
	// PERMISSION CALLBACKS
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Resumes the QR flow after the request 1 started by ensureLocationPermission; an empty
		// result array, as for an interrupted request, does nothing.
		if (requestCode == 1) {
			if (grantResults.length == 0) return;
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showError(getString(R.string.err_location_not_granted_qr));
			} else {
				Pair<Double, Double> latlng = lastKnownLocation();
				showQrLocationDialog(latlng.first, latlng.second);
			}
		}
	}
	
	@Override
	public void setActive(boolean active)
	{
		hostListener.setActive(active);
	}
	
	@Override
	public void onKhalesOpened(int result, String value, long id)
	{
		// Shows a progress banner before handing the web top-up to TopUpHelper; the activity is
		// cast to ActivityMain, so this path needs that host.
		hostListener.showBanner(getString(R.string.d_webview_khales_banner));
		hostListener.showProgress();
		TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), value, result, id, hostListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppUtils.debugPrint("----- ON DETACH");
		
		// Cleared so that no callback reaches a detached host; handlers that check it skip their
		// host calls afterwards.
		hostListener = null;
	}
	
}
