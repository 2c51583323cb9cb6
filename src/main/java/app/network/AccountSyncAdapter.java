/*
 * Runs a background sync: it makes sure preferences and settings are set up, requires stored
 * credentials, gets an access token when none is held, and then requests tags, accounts and
 * tickets through RetrofitClient callbacks. Each callback stores its results in the object box
 * store and may post a notification for a balance below its limit, a tag that has become
 * system-blocked, or a subscription tile at or below 15%. Repeat alerts are held back by the
 * AccountLimit.notified flag, the "tagBlockNotifyIds" JSON list in Prefs and bit 4 of
 * MenuTile.id4. All three kinds of notification draw their IDs from the single counter
 * "accLimitNotifyLastId".
 */
package app.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.Icons;
import com.garratro.billet.commonlib.ResourceIds2;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import currency.CurrencyFormat;
import prefs.Prefs;

import app.accounts.AccountStore;

public class AccountSyncAdapter extends AbstractThreadedSyncAdapter {
	//=============================================================================================
	// DATA
	
	private final AccountStore session;
	/**
	 * Passes the login result to onTokenResult, which starts loadAllData only when both tokens
	 * arrive.
	 */
	private final UserApiClient.AuthCallback tokenCallback = r -> AccountSyncAdapter.this.onTokenResult(r);
	
	//=============================================================================================
	// INITIALIZATION
	
	public AccountSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		// getContext() only works once the super constructor has stored the context, so the store
		// is created after it.
		this.session = new AccountStore(getContext());
	}
	
	//=============================================================================================
	// ACCOUNT NOTIFICATIONS
	
	public static void showAccountLimitNotification(Context context, Account account, AccountLimit accountLimit) {
		final String channelId = context.getString(ResourceIds2.ACCOUNT_LIMIT_CHANNEL_ID);
		CurrencyFormat cf = CurrencyFormat.forCode(account.getCurrencyCode());
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
		mBuilder.setSmallIcon(Icons.NOTIFICATION_ICON);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(context.getString(ResourceIds2.ACCOUNT_LIMIT_TITLE));
		mBuilder.setChannelId(channelId);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mBuilder.setContentIntent(null);
		// The Prefs template gets three arguments in this order: account name, balance and limit,
		// with both amounts formatted using the currency's decimals and unit.
		String bigText = String.format(
				Prefs.getString("accLimitNotifyText"),
				account.getName(),
				DateFormatter.formatDecimalWithUnit(account.getBalance(), cf.getDecimals(), cf.getUnit()),
				DateFormatter.formatDecimalWithUnit(accountLimit.limit, cf.getDecimals(), cf.getUnit()));
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
		mBuilder.setContentText(bigText);
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returning here comes before the channel is created and before the ID counter moves, so
		// nothing is posted or counted.
		if (mNotificationManager == null)
			return;
		
		// Channels exist only from API 26, and this one is created only the first time it is
		// missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
			if (channel == null) {
				channel = new NotificationChannel(
						channelId,
						context.getString(ResourceIds2.ACCOUNT_LIMIT_CHANNEL_NAME),
						NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(context.getString(ResourceIds2.ACCOUNT_LIMIT_CHANNEL_DESCRIPTION));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					channel.setAllowBubbles(true);
				mNotificationManager.createNotificationChannel(channel);
			}
		}
		
		// Each post gets a new ID, so earlier notifications stay visible. For example, a stored
		// value of 7 posts as ID 8 and then stores 8.
		int notifyId = Prefs.getInt("accLimitNotifyLastId") + 1;
		mNotificationManager.notify(notifyId, mBuilder.build());
		Prefs.putInt("accLimitNotifyLastId", notifyId);
	}
	
	/**
	 * Uses AccountLimit.notified as a latch so that each drop below a limit alerts once. Limits
	 * are matched to accounts by account ID.
	 */
	private void checkAccountLimits(Context context) {
		List<Account> accounts = App.getBoxStore().boxFor(Account.class).getAll();
		List<AccountLimit> limits = App.getBoxStore().boxFor(AccountLimit.class).getAll();
		if (accounts.size() == 0 || limits.size() == 0) {
			// account list or limit list is empty, exit
			return;
		}
		
		for (Account account : accounts) {
			for (AccountLimit limit : limits) {
				if (account.getAccountId() != limit.accountId)
					continue;
				
				// Example with a limit of 100: a balance of 80 while unnotified posts an alert and
				// sets the flag. A balance of 90 then changes nothing. A balance of 120 clears the
				// flag, so the next drop alerts again.
				boolean newNotified = limit.notified;
				if ((account.getBalance() >= limit.limit) && limit.notified) {
					// reset previous overflow indicator
					newNotified = false;
				} else if ((account.getBalance() < limit.limit) && !limit.notified) {
					// show notification
					showAccountLimitNotification(context, account, limit);
					newNotified = true;
				}
				
				// The limit is written back only when the flag actually changed.
				if (newNotified != limit.notified) {
					// update limit object
					limit.notified = newNotified;
					App.getBoxStore().boxFor(AccountLimit.class).put(limit);
				}
				// Only the first limit that matches an account is checked.
				break;
			}
		}
	}
	
	//=============================================================================================
	// TAG NOTIFICATIONS
	
	private void checkBlockedTags(Context context) {
		final List<NfcTag> tags = App.getBoxStore().boxFor(NfcTag.class).getAll();
		if (tags.size() == 0)
			return;
		
		List<String> notifTags = new ArrayList<>();
		try {
			// Holds the IDs of tags already alerted, stored as a JSON array of strings, and an
			// empty preference is read as "[]". If parsing fails the method returns before
			// notifying or saving, so the stored list stays as it was.
			String jv = Prefs.getString("tagBlockNotifyIds");
			if (TextUtils.isEmpty(jv))
				jv = "[]";
			JSONArray savedTags = new JSONArray(jv);
			for (int i = 0; i < savedTags.length(); i++)
				notifTags.add(savedTags.getString(i));
		} catch (JSONException jex) {
			AuditEvent.logError(jex);
			AppUtils.logException(jex);
			return;
		}
		
		// A blocked tag that is not yet in the list is added and alerted. An unblocked tag is
		// removed, so blocking it again alerts again. IDs of tags that are no longer in the box
		// are not visited and stay in the list.
		for (NfcTag tag : tags) {
			if (tag.isSystemBlocked()) {
				if (notifTags.contains("" + tag.getId()))
					continue;
				notifTags.add("" + tag.getId());
				showTagBlockNotification(context, tag);
			} else {
				notifTags.remove("" + tag.getId());
			}
		}
		
		JSONArray newTags = new JSONArray();
		for (String item : notifTags) {
			newTags.put(item);
		}
		// The whole list is rewritten on every run that gets this far.
		Prefs.putString("tagBlockNotifyIds", newTags.toString());
	}
	
	private void showTagBlockNotification(Context context, NfcTag tag) {
		final String channelId = context.getString(ResourceIds2.TAG_BLOCK_CHANNEL_ID);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
		mBuilder.setSmallIcon(Icons.NOTIFICATION_ICON);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(context.getString(ResourceIds2.TAG_BLOCK_TITLE));
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mBuilder.setContentIntent(null);
		String bigText = String.format(
				Prefs.getString("tagBlockNotifyText"),
				tag.getName());
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
		mBuilder.setContentText(bigText);
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null)
			return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
			if (channel == null) {
				channel = new NotificationChannel(
						channelId,
						context.getString(ResourceIds2.TAG_BLOCK_CHANNEL_NAME),
						NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(context.getString(ResourceIds2.TAG_BLOCK_CHANNEL_DESCRIPTION));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					channel.setAllowBubbles(true);
				mNotificationManager.createNotificationChannel(channel);
			}
		}
		mBuilder.setChannelId(channelId);

		// Shares the account-limit counter, so tag alerts never reuse an ID still held by an
		// account alert.
		int notifyId = Prefs.getInt("accLimitNotifyLastId") + 1;
		mNotificationManager.notify(notifyId, mBuilder.build());
		Prefs.putInt("accLimitNotifyLastId", notifyId);
	}
	
	//=============================================================================================
	// BACKGROUND DATA LOAD
	
	private void loadAllData() {
		AppUtils.debugPrint("----- PERFORM loading data");
		
		// The three requests are started one after another. Each result is handled in its own
		// callback, in whatever order RetrofitClient delivers them.
		loadTags(getContext());
		loadAccounts(getContext());
		loadTickets(getContext());
	}
	
	/**
	 * On an error or null data it only logs. On success it stores the sorted accounts and then
	 * checks limits against the stored rows.
	 */
	private void onAccountsLoaded(Context context, List data, AuthException err) {
		final String mgs;
		if (err != null || data == null) {
			// error loading
			mgs = "background load: accounts error";
			if (err != null) {
				AuditEvent.logError(err);
				AppUtils.logException(err);
			}
		} else {
			// success
			List<Account> accounts = Account.fromList(data);
			Collections.sort(accounts);
			App.getBoxStore().boxFor(Account.class).put(accounts);
			checkAccountLimits(context);
			mgs = "background load: accounts processed";
		}
		
		AuditEvent.log("log", mgs);
	}
	
	private void loadAccounts(Context context) {
		RetrofitClient.ApiCallback<List<AccountRaw>> cbst = (data, err) -> AccountSyncAdapter.this.onAccountsLoaded(context, data, err);
		RetrofitClient.getInstance().getAccounts(cbst);
	}
	
	private void onTagsLoaded(Context context, List data, AuthException err) {
		final String mgs;
		if (err != null || data == null) {
			// error loading
			mgs = "background load: tags error";
			if (err != null) {
				AuditEvent.logError(err);
				AppUtils.logException(err);
			}
		} else {
			// success
			final ArrayList<NfcTag> tags = new ArrayList<>();
			// The unchecked cast expects getTags to deliver TagRaw elements. Entries for which
			// fromRaw returns null are skipped.
			for (TagRaw raw : (List<TagRaw>) data) {
				NfcTag tag = NfcTag.fromRaw(raw);
				if (tag == null) {
					continue;
				}
				tags.add(tag);
			}
			Collections.sort(tags);
			// The remove and the put run in one transaction, so the box is replaced as a whole and
			// tags missing from the response are dropped.
			App.getBoxStore().runInTx(() -> {
				App.getBoxStore().boxFor(NfcTag.class).removeAll();
				App.getBoxStore().boxFor(NfcTag.class).put(tags);
			});
			// This runs after the store step so that it reads the new tag rows.
			checkBlockedTags(context);
			mgs = "background load: tag processed";
		}
		
		AuditEvent.log("log", mgs);
	}
	
	private void loadTags(Context context) {
		RetrofitClient.ApiCallback<List<TagRaw>> cbst = (data, err) -> AccountSyncAdapter.this.onTagsLoaded(context, data, err);
		RetrofitClient.getInstance().getTags(cbst);
	}
	
	
	//---------------------------------------------------------------------------------------------
	
	public static void loadTickets(Context context) {
		// The manager is checked before any request is made and is then handed to the callback for
		// posting.
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null) {
			AuditEvent.log("log", "background load: NM unavailable, exiting");
			return;
		}
		
		RetrofitClient.ApiCallback<List<TicketRaw>> cbst = (data, err) -> AccountSyncAdapter.onTicketsLoaded(context, mNotificationManager, data, err);
		RetrofitClient.getInstance().getTickets(cbst);
	}
	
	private static void onTicketsLoaded(Context context, NotificationManager mNotificationManager, List data, AuthException err) {
		final String logMgs;
		if (err != null || data == null) {
			// error loading
			logMgs = "background load: tickets error";
			if (err != null) {
				AuditEvent.logError(err);
				AppUtils.logException(err);
			}
		} else {
			// success
			List<MenuTile> menuTiles = App.getBoxStore().boxFor(MenuTile.class).getAll();
			List<SubscriptionStub> tickets = SubscriptionStub.fromTickets(data, null);
			for (SubscriptionStub ticket : tickets) {
				// check all items of subscription monitor
				for (MenuTile tile : menuTiles) {
					// Only subscription-monitor tiles whose id3 equals the ticket ID are updated.
					if (tile.getActionType() != MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR)
						continue;
					if (tile.id3 != ticket.ticketId)
						continue;
					
					// The percentage and bitmap are saved whether or not an alert follows.
					tile.percentDisplay = ticket.percentDisplay;
					tile.setBitmap(MenuTile.createColoredBitmap(context, ticket.percentValue));
					App.getBoxStore().boxFor(MenuTile.class).put(tile);
					
					// Example: an id4 of 2 means alerts are enabled and none has been shown yet.
					// After this tile alerts, id4 becomes 6 and later syncs skip it. An id4 of 0
					// never alerts.
					if ((tile.id4 & 2L) == 0)
						// notifications disabled
						continue;
					
					// A null percentValue does not skip and so counts as low. A value of 15
					// alerts, while 16 is skipped.
					if (ticket.percentValue != null && ticket.percentValue > 15)
						// more then 15%
						continue;
					
					if ((tile.id4 & 4L) > 0)
						// notification already shown
						continue;
					
					// show notification: the "shown" flag (4) is not set
					final String channelId = context.getString(ResourceIds2.SUBSCRIPTION_CHANNEL_ID);
					// The text resource is filled with the ticket name and expiry date.
					String mText = context.getString(ResourceIds2.SUBSCRIPTION_TEXT, ticket.name, ticket.expiryDate);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
					mBuilder.setSmallIcon(Icons.NOTIFICATION_ICON);
					mBuilder.setAutoCancel(true);
					mBuilder.setContentTitle(context.getString(ResourceIds2.SUBSCRIPTION_TITLE));
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					mBuilder.setContentIntent(null);
					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mText));
					mBuilder.setContentText(mText);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
						if (channel == null) {
							channel = new NotificationChannel(
									channelId,
									context.getString(ResourceIds2.SUBSCRIPTION_CHANNEL_NAME),
									NotificationManager.IMPORTANCE_HIGH);
							channel.setDescription(context.getString(ResourceIds2.SUBSCRIPTION_CHANNEL_DESCRIPTION));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
								channel.setAllowBubbles(true);
							mNotificationManager.createNotificationChannel(channel);
						}
					}
					mBuilder.setChannelId(channelId);
					int notifyId = Prefs.getInt("accLimitNotifyLastId") + 1;
					mNotificationManager.notify(notifyId, mBuilder.build());
					Prefs.putInt("accLimitNotifyLastId", notifyId);
					// save that the notification displayed
					tile.id4 |= 4L;
					App.getBoxStore().boxFor(MenuTile.class).put(tile);
				}
			}
			logMgs = "background load: tickets processed";
		}
		
		AuditEvent.log("log", logMgs);
	}
	
	//=============================================================================================
	// SYNC CORE
	
	@Override
	public void onPerformSync(android.accounts.Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		AppUtils.debugPrint("----- SYNC start");
		// Preferences and settings are set up here if needed, because the credential and token
		// steps below read both.
		if (!Prefs.isInitialized())
			Prefs.init(getContext());
		
		if (!SettingsManager.isInitialized())
			SettingsManager.init(getContext(), false);
		
		// A null login means there are no stored credentials, and the sync ends without loading
		// anything.
		Credentials login = new AccountStore(getContext()).reloadCredentials();
		if (login == null) {
			// not logged in yet
			AppUtils.debugPrint("----- NOT LOGGED IN, EXITING");
			return;
		}
		
		// With no access token, the login runs asynchronously and loadAllData follows from
		// onTokenResult. Otherwise the data loads immediately.
		if (TextUtils.isEmpty(App.getAccessToken())) {
			// get new access token
			AppUtils.debugPrint("----- TOKEN not found, getting");
			UserApiClient userClient = new UserApiClient(SettingsManager.getInstance().getHostUrl());
			userClient.loginWithPassword(session.getLogin(account), session.getPasswordBytes(account), tokenCallback);
		} else {
			loadAllData();
		}
	}
	
	/**
	 * Loading starts only when there is no error and both tokens are non-empty. Otherwise the next
	 * sync tries again.
	 */
	private void onTokenResult(UserApiClient.AuthResult result) {
		if (result.error != null) {
			AppUtils.debugPrint("----- ERROR getting token");
			AppUtils.logException(result.error);
		} else if (TextUtils.isEmpty(result.accessToken) || TextUtils.isEmpty(result.refreshToken)) {
			AppUtils.debugPrint("----- EMPTY tokens received");
			AuditEvent.log("log", "background load: empty tokens received");
		} else {
			AppUtils.debugPrint("----- TOKEN received");
			// The refresh token is kept in Prefs under "s26" and the access token is held by App.
			Prefs.putString("s26", result.refreshToken);
			App.setAccessToken(result.accessToken);
			loadAllData();
		}
	}
	
}
