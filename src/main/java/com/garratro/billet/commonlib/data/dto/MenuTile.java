/*
 * Describes one tile of a user-arranged menu and persists it as an ObjectBox entity. The nested
 * MenuTileAction enum lists what a tile can do, each action with a sort order, title and subtitle
 * string ids and an availability check against SettingsManager. Static helpers query and write the
 * MenuTile box, and saveAll derives each tile's position from list order. Tile images are kept as
 * PNG bytes: setBitmap encodes them, getBitmap decodes them, and toTileBitmap and
 * createColoredBitmap build the framed square picture. Tiles travel between components as
 * Parcelables, and the parcel constructor and writeToParcel share one field order.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ThemeColors;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;
import io.objectbox.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import prefs.Prefs;

@Entity
public class MenuTile implements Parcelable{

	/**
	 * Bit flags with distinct powers of two (1, 2, 4), so several can be combined in one long.
	 */
	public static final long MASK_AUTO = 1;
	public static final long MASK_NOTIFY = 1 << 1;
	public static final long MASK_NOTIFICATION_DONE = 1 << 2;

	public enum MenuTileAction {

		NAVIGATE(true, 20, StringIds.t430, StringIds.t431) {
			@Override
			public boolean isAvailable() {
				return true;
			}
		},
		/**
		 * Not listable, so getTitles never returns its title, but fromTitle and the subscription
		 * monitor queries still match it.
		 */
		SUBSCRIPTION_MONITOR(false, 20, StringIds.t434, StringIds.t435) {
			@Override
			public boolean isAvailable() {
				return true;
			}
		},
		/**
		 * Three add actions share sort order 1. Collections.sort is stable, so they keep this
		 * declaration order among themselves.
		 */
		ADD_TRANSPORT_CARD(true, 1, StringIds.t428, StringIds.t418) {
			@Override
			public boolean isAvailable() {
				return !SettingsManager.getInstance().isHideAddTransport();
			}
		},
		ADD_VIRTUAL_CARD(true, 1, StringIds.t429, StringIds.t419) {
			@Override
			public boolean isAvailable() {
				return SettingsManager.getInstance().isVirtualPayAllowed();
			}
		},
		ADD_BANK_CARD(true, 1, StringIds.t427, StringIds.t417) {
			@Override
			public boolean isAvailable() {
				return !SettingsManager.getInstance().isHideAddBank();
			}
		},
		PAY_NFC(true, 2, StringIds.t420, StringIds.t414) {
			@Override
			public boolean isAvailable() {
				SettingsManager settings = SettingsManager.getInstance();
				// Needs the integer preference under key "s7" to equal 2, as well as at least one
				// of the two NFC payment settings.
				return Prefs.getInt("s7") == 2
						&& (settings.isAllowNfcPayTransport() || settings.isAllowNfcPayVirtual());
			}
		},
		PAY_QR(true, 3, StringIds.t424, StringIds.t416) {
			@Override
			public boolean isAvailable() {
				return SettingsManager.getInstance().isAllowQrPayTransport() && !SettingsManager.getInstance().isHideAddTransport();
			}
		},
		PAY_BY_CODE(true, 4, StringIds.t426, StringIds.t413) {
			@Override
			public boolean isAvailable() {
				return SettingsManager.getInstance().hasQrPrefixes();
			}
		},
		SCAN_QR_CODE(true, 5, StringIds.t432, StringIds.t415) {
			@Override
			public boolean isAvailable() {
				return SettingsManager.getInstance().hasQrPrefixes();
			}
		},
		SHOW_LAST_TRIP(true, 25, StringIds.t422, StringIds.t412) {
			@Override
			public boolean isAvailable() {
				return true;
			}
		};

		/**
		 * Ascending key used by getTitles; equal values are allowed.
		 */
		public final int sortOrder;
		public final int titleResId;
		public final int subtitleResId;
		public final boolean listable;

		MenuTileAction(boolean listable, int sortOrder, int titleResId, int subtitleResId) {
			this.listable = listable;
			this.titleResId = titleResId;
			this.sortOrder = sortOrder;
			this.subtitleResId = subtitleResId;
		}

		public abstract boolean isAvailable();

		/**
		 * Keeps listable actions that are available, or every listable one when enumerateAll is
		 * true. It pairs each with its sortOrder, sorts ascending and returns only the localized
		 * strings. With everything enabled, PAY_BY_CODE (4) and SCAN_QR_CODE (5) come before
		 * NAVIGATE (20) and SHOW_LAST_TRIP (25).
		 */
		public static List<String> getTitles(Context context, boolean enumerateAll) {
			List<Pair<Integer, String>> pairs = new ArrayList<>();
			for (MenuTileAction action : MenuTileAction.values()) {
				if (action.listable && (enumerateAll || action.isAvailable())) {
					pairs.add(Pair.of(action.sortOrder, context.getString(action.titleResId)));
				}
			}
			Collections.sort(pairs, MenuTileAction::compareBySortOrder);
			List<String> result = new ArrayList<>();
			for (Pair<Integer, String> pair1 : pairs) {
				result.add(pair1.second);
			}
			return result;
		}

		private static int compareBySortOrder(Pair<Integer, String> actionTypeStringPair, Pair<Integer, String> cmpObj) {
			return actionTypeStringPair.first.compareTo(cmpObj.first);
		}

		/**
		 * Reverse of getTitles: compares the text with each action's localized title in
		 * declaration order and returns the first match, or null. If two titles were equal, the
		 * earlier action wins. A null title throws.
		 */
		public static MenuTileAction fromTitle(Context context, String title) {
			for (MenuTileAction action : MenuTileAction.values()) {
				if (title.equals(context.getString(action.titleResId))) {
					return action;
				}
			}
			return null;
		}

	}

	private static final int IMAGE_PADDING_DP = 8;
	private static final int IMAGE_CORNER_RADIUS_DP = 12;
	/**
	 * Outer side of a tile image. The inner picture is this minus twice IMAGE_PADDING_DP, that is
	 * 80 dp.
	 */
	public static final int TILE_BITMAP_SIZE_DP = 96;


	/**
	 * Zero until the entity is stored; update, equals and MenuTileCursor.put all depend on this.
	 */
	public long id;
	/**
	 * 1-based order, rewritten by saveAll.
	 */
	public int position;
	public boolean isHeader;
	/**
	 * Name of a MenuTileAction constant, read back through getActionType.
	 */
	public String actionType;
	public int tintColor;
	public boolean canColorize;
	public long id1;
	public long id2;
	public long id3;
	public long id4;
	public String name1;
	public String name2;
	public String description;
	/**
	 * PNG-encoded image bytes, or null when the tile has no image.
	 */
	public byte[] bitmap;
	public String percentDisplay;

	/**
	 * Per-view state that is neither parceled nor passed to the store by MenuTileCursor.put.
	 */
	public RecyclerView.ViewHolder holder = null;

	public MenuTile() {
	}

	/**
	 * A header carries its title in description and keeps id 0 until stored.
	 */
	public static MenuTile createHeader(String title) {
		MenuTile menuTile = new MenuTile();
		menuTile.description = title;
		menuTile.isHeader = true;
		return menuTile;
	}

	public static List<MenuTile> findAll() {
		return App.getBoxStore()
				.boxFor(MenuTile.class)
				.query()
				.order(MenuTileEntityInfo.positionProperty)
				.build()
				.find();
	}

	/**
	 * Chooses a color band from percent and fills a full tile with it, then frames it through
	 * toTileBitmap, which recycles the fill. Bands are: null is unknown, above 100 is over, below
	 * 0 is negative, 50–100 is high, 25–49 is medium and 0–24 is low. For example 49 gives medium
	 * and 50 gives high.
	 */
	public static Bitmap createColoredBitmap(Context context, Integer percent) {
		int sizePx = ViewUtils.dpToPx(context, MenuTile.TILE_BITMAP_SIZE_DP);
		Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		int color;
		if (percent == null) {
			color = ContextCompat.getColor(context, ThemeColors.percent_unknown);
		} else {
			if (percent > 100) {
				color = ContextCompat.getColor(context, ThemeColors.percent_over);
			} else if (percent < 0) {
				color = ContextCompat.getColor(context, ThemeColors.percent_negative);
			} else if (percent > 49) {
				color = ContextCompat.getColor(context, ThemeColors.percent_high);
			} else if (percent > 24) {
				color = ContextCompat.getColor(context, ThemeColors.percent_medium);
			} else {
				color = ContextCompat.getColor(context, ThemeColors.percent_low);
			}
		}
		new Canvas(bitmap).drawColor(color);
		return toTileBitmap(bitmap, true);
	}

	/**
	 * Matches actionType against the SUBSCRIPTION_MONITOR name ignoring case, whereas
	 * getActionType's valueOf is case-sensitive.
	 */
	public static List<MenuTile> findSubscriptionMonitorTiles() {
		return App.getBoxStore()
				.boxFor(MenuTile.class)
				.query()
				.equal(MenuTileEntityInfo.actionTypeProperty, MenuTileAction.SUBSCRIPTION_MONITOR.name(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
				.order(MenuTileEntityInfo.positionProperty)
				.build()
				.find();
	}

	/**
	 * True when the built query's result is not null.
	 */
	public static boolean hasSubscriptionMonitor() {
		return App.getBoxStore().boxFor(MenuTile.class).query()
				.equal(MenuTileEntityInfo.actionTypeProperty, MenuTileAction.SUBSCRIPTION_MONITOR.name(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
				.build()
				.findFirst() != null;
	}

	// Scales the image, rounds its corners and centers it on a transparent tile-sized bitmap.
	public static Bitmap toTileBitmap(Bitmap source, boolean recycle) {
		// Inner side in px. At density 2 the tile is 192 px and i is 160 px, so the offset below
		// is 16 px on each side.
		int i = ViewUtils.dpToPx(App.getContext(), TILE_BITMAP_SIZE_DP - 2 * IMAGE_PADDING_DP);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, i, i, true);
		// With recycle true, the caller's source is unusable after this call.
		if (recycle) {
			source.recycle();
		}
		Bitmap roundedBitmap = ViewUtils.toRoundedBitmap(bitmap, ViewUtils.dpToPx(App.getContext(), MenuTile.IMAGE_CORNER_RADIUS_DP));
		// Each intermediate bitmap is recycled once the next one exists, so only the returned tile
		// stays alive.
		bitmap.recycle();
		int tileBitmapSizePx = ViewUtils.dpToPx(App.getContext(),MenuTile.TILE_BITMAP_SIZE_DP);
		int offset = (tileBitmapSizePx - i) / 2;
		bitmap = Bitmap.createBitmap(tileBitmapSizePx, tileBitmapSizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect rect = new Rect(offset, offset, offset + i, offset + i);
		canvas.drawBitmap(roundedBitmap, null, rect, null);
		roundedBitmap.recycle();
		return bitmap;
	}

	/**
	 * Tiles without a stored id (0) are skipped silently.
	 */
	public static void update(MenuTile tile) {
		if (tile.id > 0) {
			App.getBoxStore().boxFor(MenuTile.class).put(tile);
		}
	}

	/**
	 * Renumbers positions 1..n in list order, overwriting earlier values, before the whole list is
	 * handed to the box.
	 */
	public static void saveAll(List<MenuTile> tiles) {
		for (int i = 0; i < tiles.size(); i++) {
			tiles.get(i).position = i + 1;
		}
		App.getBoxStore().boxFor(MenuTile.class).put(tiles);
	}

	/**
	 * Stores the tile, new (id 0, which gets its id here) or not.
	 */
	public static void store(MenuTile tile) {
		App.getBoxStore().boxFor(MenuTile.class).put(tile);
	}

	public static void delete(MenuTile tile) {
		App.getBoxStore().boxFor(MenuTile.class).remove(tile);
	}

	/**
	 * Decodes a fresh Bitmap on every call. Returns null when there are no bytes, and
	 * BitmapFactory also yields null for undecodable bytes.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			return null;
		} else {
			return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Saved tiles are equal whenever their ids match, whatever their other fields hold.
		if (o instanceof MenuTile) {
			long id1 = ((MenuTile) o).id;
			// Unsaved tiles have no id yet, so they are compared by identity
			if (id1 == 0 && id == 0) {
				return super.equals(o);
			}
			return id == id1;
		}
		return super.equals(o);
	}

	/**
	 * Null when actionType is null or names no constant, because valueOf throws in both cases.
	 */
	public MenuTileAction getActionType() {
		try {
			return MenuTileAction.valueOf(actionType);
		} catch (Exception ign) {
			return null;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side alone shifts
	 * every later field.
	 */
	protected MenuTile(Parcel in) {
		id = in.readLong();
		position = in.readInt();
		isHeader = in.readInt() == 1;
		tintColor = in.readInt();
		canColorize = in.readInt() == 1;
		actionType = in.readString();
		id1 = in.readLong();
		id2 = in.readLong();
		id3 = in.readLong();
		id4 = in.readLong();
		name1 = in.readString();
		name2 = in.readString();
		description = in.readString();
		bitmap = in.createByteArray();
		percentDisplay = in.readString();
	}

	public static final Parcelable.Creator<MenuTile> CREATOR = new Parcelable.Creator<MenuTile>() {
		@Override
		public MenuTile createFromParcel(Parcel in) {
			return new MenuTile(in);
		}

		@Override
		public MenuTile[] newArray(int size) {
			return new MenuTile[size];
		}
	};

	/**
	 * Encodes as PNG, a lossless format, so the quality argument has no effect. The result
	 * replaces any previous bytes, and a null bitmap throws.
	 */
	public void setBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		this.bitmap = stream.toByteArray();
		ViewUtils.closeQuietly(stream);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(position);
		dest.writeInt(isHeader ? 1 : 0);
		dest.writeInt(tintColor);
		dest.writeInt(canColorize ? 1 : 0);
		dest.writeString(actionType);
		dest.writeLong(id1);
		dest.writeLong(id2);
		dest.writeLong(id3);
		dest.writeLong(id4);
		dest.writeString(name1);
		dest.writeString(name2);
		dest.writeString(description);
		dest.writeByteArray(bitmap);
		dest.writeString(percentDisplay);
	}

}
