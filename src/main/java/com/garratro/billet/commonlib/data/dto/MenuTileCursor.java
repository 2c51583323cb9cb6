/*
 * Writes a MenuTile into ObjectBox by spreading its properties over three native collect calls
 * within one put, then stores the returned id back on the entity. Property ids come from
 * MenuTileEntityInfo, and the nested factory lets the store create this cursor for a transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor that writes {@link MenuTile} properties to the ObjectBox store.
 */
public final class MenuTileCursor extends Cursor<MenuTile> {
	static final class MenuTileCursorFactory implements io.objectbox.internal.CursorFactory<MenuTile> {
		@Override
		public Cursor<MenuTile> createCursor(
			Transaction tx,
			long cursorHandle,
			BoxStore boxStoreForEntities) {
			return new MenuTileCursor(tx, cursorHandle, boxStoreForEntities);
		}
	}

	private static final MenuTileEntityInfo.MenuTileIdGetter idExtractor = MenuTileEntityInfo.idGetter;

	/**
	 * Property ids are resolved once from MenuTileEntityInfo. Names such as i_owner_id correspond
	 * to id1, i_target_id to id2, i_account_id to id3 and i_tag_id to id4, as passed in put.
	 */
	private static final int i_position = MenuTileEntityInfo.positionProperty.id;
	private static final int i_header = MenuTileEntityInfo.isHeaderProperty.id;
	private static final int i_color = MenuTileEntityInfo.tintColorProperty.id;
	private static final int i_can_colorize = MenuTileEntityInfo.canColorizeProperty.id;
	private static final int i_type = MenuTileEntityInfo.actionTypeProperty.id;
	private static final int i_owner_id = MenuTileEntityInfo.id1Property.id;
	private static final int i_target_id = MenuTileEntityInfo.id2Property.id;
	private static final int i_account_id = MenuTileEntityInfo.id3Property.id;
	private static final int i_tag_id = MenuTileEntityInfo.id4Property.id;
	private static final int i_name1 = MenuTileEntityInfo.name1Property.id;
	private static final int i_name2 = MenuTileEntityInfo.name2Property.id;
	private static final int i_description = MenuTileEntityInfo.descriptionProperty.id;
	private static final int i_image = MenuTileEntityInfo.bitmapProperty.id;
	private static final int i_percent = MenuTileEntityInfo.percentDisplayProperty.id;

	public MenuTileCursor(
		Transaction tx,
		long cursor,
		BoxStore boxStore) {
		super(tx, cursor, MenuTileEntityInfo.instance, boxStore);
	}

	@Override
	public long getId(MenuTile entity) {
		return idExtractor.getId(entity);
	}

	@Override
	public long put(MenuTile entity) {
		String type = entity.actionType;
		// A property id of 0 tells collect to skip the slot, so null strings and a null byte array
		// are left unwritten.
		int propertyIndexSrc_position = type != null ? i_type : 0;
		// Flag 1 marks the first call of a multi-call put. The id argument is 0 here because only
		// the final call carries entity.id.
		collect430000(
				cursor, 0, 1,
				propertyIndexSrc_position, type,
				entity.name1 != null ? i_name1 : 0, entity.name1,
				entity.name2 != null ? i_name2 : 0, entity.name2,
				entity.description != null ? i_description : 0, entity.description,
				entity.bitmap != null ? i_image : 0, entity.bitmap,
				0,
				null,
				0,
				null);

		String percentDisplay = entity.percentDisplay;
		int propertyIndexSrc_percent = percentDisplay != null ? i_percent : 0;

		// The boolean is sent as 1 or 0 in the isHeader int slot.
		int propertyIndexSrc_header = entity.isHeader ? 1 : 0;

		// Flag 0 marks a middle call, carrying percentDisplay plus id1–id3, position, tintColor
		// and isHeader.
		collect313311(
				cursor, 0, 0,
				propertyIndexSrc_percent, percentDisplay,
				0, null,
				0, null,
				0, null,
				i_owner_id, entity.id1,
				i_target_id, entity.id2,
				i_account_id, entity.id3,
				i_position, entity.position,
				i_color, entity.tintColor,
				i_header, propertyIndexSrc_header,
				0,
				0,
				0,
				0);

		// Only the flag 2 call passes entity.id, together with id4 and canColorize as 1 or 0. Flag
		// 2 closes the put.
		int propertyIndexSrc_canColorize = entity.canColorize ? 1 : 0;
		// The last collect call stores the entity and returns its (possibly newly assigned) id
		entity.id = collect004000(
				cursor, entity.id, 2,
				i_tag_id, entity.id4,
				i_can_colorize, propertyIndexSrc_canColorize,
				0,
				0,
				0,
				0);

		return entity.id;
	}
}
