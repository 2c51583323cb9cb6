/*
 * Represents a card or QR tag tied to an account. It is built from server JSON or a TagRaw, sent
 * back with toJson, stored as an ObjectBox entity and passed between components as a Parcelable.
 * Both factories accept only the four known type strings, returning null otherwise, and map an
 * integer status onto two block flags. The linked Account is looked up from the store on demand by
 * accountId. Tags sort by name and compare equal by id.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class NfcTag implements Comparable<NfcTag>, Parcelable {

	/**
	 * Zero means unset: getAccount returns null for accountId below 1, and toJson omits
	 * non-positive ids.
	 */
	private long id = 0;
	private long accountId = 0;
	private String name = "";
	private String type = "";
	private String alias = "";
	private String code = null;
	private boolean systemBlocked = false;
	private boolean userBlocked = false;
	private String uid;
	private String data;
	public String cvc;
	public String cardHolder;
	private String keyHash;

	/**
	 * Only these four types pass fromJson and fromRaw.
	 */
	public static final String TAG_TYPE_TRANSPORT_CARD = "transport_card";
	public static final String TAG_TYPE_BANK_CARD = "bank_card";
	public static final String TAG_TYPE_VIRTUAL_CARD = "virtual_card";
	public static final String TAG_TYPE_QR = "qr";
	public boolean parking;

	public NfcTag() {
	}

	public String getKeyHash() {
		return keyHash;
	}

	/**
	 * Reads in writeToParcel's order, including cardHolder before cvc.
	 */
	protected NfcTag(Parcel in) {
		name = in.readString();
		id = in.readLong();
		accountId = in.readLong();
		type = in.readString();
		alias = in.readString();
		code = in.readString();
		systemBlocked = in.readInt() == 1;
		userBlocked = in.readInt() == 1;
		uid = in.readString();
		data = in.readString();
		cardHolder = in.readString();
		cvc = in.readString();
		keyHash = in.readString();
		parking = in.readInt() == 1;
	}

	public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {
		@Override
		public NfcTag createFromParcel(Parcel in) {
			return new NfcTag(in);
		}

		@Override
		public NfcTag[] newArray(int size) {
			return new NfcTag[size];
		}
	};

	/**
	 * Missing name or id throws JSONException, and a non-numeric id throws NumberFormatException.
	 * Text equal to the literal "null" is treated as empty for alias, code and the account id. A
	 * missing status defaults to 1, so neither flag is set; 0 sets systemBlocked, -1 sets
	 * userBlocked and any other value clears both.
	 */
	public static NfcTag fromJson(JSONObject json) throws JSONException {
		NfcTag tag = new NfcTag();
		tag.name = json.getString("name");
		tag.id = Long.parseLong(json.getString("id"));
		tag.uid = json.optString("key","");
		tag.alias = json.optString("alias");
		if (TextUtils.isEmpty(tag.alias) || "null".equals(tag.alias)) {
			tag.alias = "";
		}
		tag.code = json.optString("code");
		if (TextUtils.isEmpty(tag.code) || "null".equals(tag.code)) {
			tag.code = "";
		}
		tag.accountId = 0;
		JSONObject accountJson = json.optJSONObject("account");
		if (accountJson != null) {
			String id = accountJson.optString("id");
			if (!TextUtils.isEmpty(id) && !"null".equals(id)) {
				tag.accountId = Long.parseLong(id);
			}
		}
		tag.type = json.optString("type");
		// Returns null rather than throwing, so callers must check for null.
		if (!tag.isTransportCard() && !tag.isBankCard() && !tag.isVirtualCard() && !tag.isQrCode()) {
			ViewUtils.debugPrint("Unknown tag type: "+tag.type+" in "+tag.getId());
			return null;
		}
		int status = json.optInt("status",1);
		tag.systemBlocked = status == 0;
		tag.userBlocked = status == -1;
		tag.data = json.optString("data");
		tag.keyHash = json.optString("keyHash");
		return tag;
	}

	/**
	 * Applies fromJson's rules to already parsed fields: a null alias, code, data or keyHash
	 * becomes an empty string, while uid keeps a null key. The ids must be numeric or parseLong
	 * throws.
	 */
	public static NfcTag fromRaw(TagRaw tagRaw) {
		NfcTag tag = new NfcTag();
		tag.name = tagRaw.name;
		tag.id = Long.parseLong(tagRaw.id);
		tag.uid = tagRaw.key;
		tag.alias = tagRaw.alias != null ? tagRaw.alias : "";
		tag.code = tagRaw.code != null ? tagRaw.code : "";
		tag.accountId = 0;
		if (tagRaw.account != null) {
			tag.accountId = Long.parseLong(tagRaw.account.id);
		}
		tag.type = tagRaw.type;
		if (!tag.isTransportCard() && !tag.isBankCard() && !tag.isVirtualCard() && !tag.isQrCode()) {
			ViewUtils.debugPrint("Unknown tag type: "+tag.type+" in "+tag.getId());
			return null;
		}
		int status = tagRaw.status;
		tag.systemBlocked = status == 0;
		tag.userBlocked = status == -1;
		tag.data = tagRaw.data != null ? tagRaw.data : "";
		tag.keyHash = tagRaw.keyHash != null ? tagRaw.keyHash : "";
		return tag;
	}

	/**
	 * Queries the box on every call; ids below 1 short-circuit to null.
	 */
	public Account getAccount() {
		if (accountId < 1) {
			return null;
		}
		return App.getBoxStore().boxFor(Account.class).get(accountId);
	}

	public long getAccountId() {
		return accountId;
	}

	public String getAlias() {
		return alias;
	}

	public String getCode() {
		return code;
	}

	public String getData() {
		return data;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public boolean isBankCard() {
		return TAG_TYPE_BANK_CARD.equals(getType());
	}

	public boolean isBlocked() {
		return isUserBlocked() || isSystemBlocked();
	}

	public boolean isQrCode() {
		return TAG_TYPE_QR.equals(getType());
	}

	public boolean isSystemBlocked() {
		return systemBlocked;
	}

	public boolean isTransportCard() {
		return TAG_TYPE_TRANSPORT_CARD.equals(getType());
	}

	public boolean isUserBlocked() {
		return userBlocked;
	}

	public boolean isVirtualCard() {
		return TAG_TYPE_VIRTUAL_CARD.equals(getType());
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void markAsBankCard() {
		this.type = TAG_TYPE_BANK_CARD;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void markAsTransportCard() {
		this.type = TAG_TYPE_TRANSPORT_CARD;
	}

	/** A transport card known by its chip uid, i.e. one read over NFC. */
	public boolean isNfc() {
		return isTransportCard() && uid != null && !uid.isEmpty();
	}

	/** Fills what a new tag leaves unset: a transport card, not blocked, empty code and data. */
	public void applyDefaults() {
		if (type == null || type.isEmpty()) {
			type = TAG_TYPE_TRANSPORT_CARD;
		}
		userBlocked = false;
		if (code == null) {
			code = "";
		}
		if (data == null) {
			data = "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int compareTo(NfcTag nfcTag) {
		return getName().compareTo(nfcTag.getName());
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		// Only id is compared, so two unsaved tags (both id 0) count as equal.
		return (obj instanceof  NfcTag && ((NfcTag)obj).getId()==this.getId());
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserBlocked(boolean userBlocked) {
		this.userBlocked = userBlocked;
	}

	/**
	 * The balance text a server answer carried for this tag (TagRaw.balance); kept in memory only,
	 * not in the box.
	 */
	private transient String balance;

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	/**
	 * The integer status the factories read: 0 system-blocked, -1 user-blocked, 1 active.
	 */
	public int getState() {
		return systemBlocked ? 0 : userBlocked ? -1 : 1;
	}

	public void setState(int status) {
		this.systemBlocked = status == 0;
		this.userBlocked = status == -1;
	}

	/**
	 * An empty type is sent as transport_card. The account is sent only for non-bank tags with a
	 * positive accountId, and the id only when positive, as a string. Null code, keyHash and data
	 * go out as empty strings.
	 */
	public String toJson() throws JSONException {
		JSONObject tag = new JSONObject();
		tag.put("key", uid);
		tag.put("name", name);
		tag.put("type", TextUtils.isEmpty(type) ? TAG_TYPE_TRANSPORT_CARD : type);
		if (accountId > 0 && !isBankCard()) {
			JSONObject account = new JSONObject();
			account.put("id", accountId);
			tag.put("account", account);
		}
		if (this.getId() > 0) {
			tag.put("id", "" + this.getId());
		}
		tag.put("alias", alias);
		tag.put("code", code != null ? code : "");
		tag.put("keyHash", keyHash != null ? keyHash : "");
		// For bank cards the code holds the expiry as "yyyyMM"
		if (isBankCard() && !TextUtils.isEmpty(code) && code.length() == 6 && code.startsWith("20")) {
			// Only six-character codes starting with "20" reach here. A month part of "03" becomes
			// Calendar month 2, because Calendar months start at 0. The day is fixed at 15 and the
			// time of day stays the current one.
			String year = code.substring(0, 4);
			String month = code.substring(4, 6);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(year));
			cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
			cal.set(Calendar.DAY_OF_MONTH, 15);
			tag.put("expiry", DateFormatter.formatIsoDateTimeWithZone(cal.getTime()));
		}
		tag.put("data", data != null ? data : "");
		return tag.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the parcel constructor exactly.
		dest.writeString(name);
		dest.writeLong(id);
		dest.writeLong(accountId);
		dest.writeString(type);
		dest.writeString(alias);
		dest.writeString(code);
		dest.writeInt(systemBlocked ? 1 : 0);
		dest.writeInt(userBlocked ? 1 : 0);
		dest.writeString(uid);
		dest.writeString(data);
		dest.writeString(cardHolder);
		dest.writeString(cvc);
		dest.writeString(keyHash);
		dest.writeInt(parking ? 1 : 0);
	}
}
