/*
 * Writes a NewsItemRaw into ObjectBox in two native collect calls and stores the id returned by
 * the second back on the entity. The first call (flag 1) carries the title and three date strings;
 * the second (flag 2) carries description and status with the entity id. Every value is a string,
 * so only string slots are ever filled.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor that writes {@link NewsItemRaw} properties to the ObjectBox store.
 */
public final class NewsItemRawCursor extends Cursor<NewsItemRaw> {
	static final class NewsItemRawCursorFactory implements io.objectbox.internal.CursorFactory<NewsItemRaw> {
		@Override
		public Cursor<NewsItemRaw> createCursor(
			Transaction tx,
			long cursorHandle,
			BoxStore boxStoreForEntities) {
			return new NewsItemRawCursor(tx, cursorHandle, boxStoreForEntities);
		}
	}

	private static final NewsItemRawEntityInfo.NewsItemRawIdGetter idExtractor = NewsItemRawEntityInfo.idGetter;

	/**
	 * Property ids are resolved once from NewsItemRawEntityInfo when the class loads.
	 */
	private static final int i_title = NewsItemRawEntityInfo.titleProperty.id;
	private static final int i_publish_date = NewsItemRawEntityInfo.publishDateProperty.id;
	private static final int i_start_date = NewsItemRawEntityInfo.startDateProperty.id;
	private static final int i_end_date = NewsItemRawEntityInfo.endDateProperty.id;
	private static final int i_description = NewsItemRawEntityInfo.descriptionProperty.id;
	private static final int i_status = NewsItemRawEntityInfo.statusProperty.id;

	public NewsItemRawCursor(
		Transaction tx,
		long cursor,
		BoxStore boxStore) {
		super(tx, cursor, NewsItemRawEntityInfo.instance, boxStore);
	}

	@Override
	public long getId(NewsItemRaw entity) {
		return idExtractor.getId(entity);
	}

	@Override
	public long put(NewsItemRaw entity) {
		String title = entity.title;
		// Property id 0 marks a slot unused, so a null title is not written. The same applies to
		// each string below.
		int propertyIndexSrc_title = title != null ? i_title : 0;
		String publish_date = entity.publishDate;
		int propertyIndexSrc_publishDate = publish_date != null ? i_publish_date : 0;
		String start_date = entity.startDate;
		int propertyIndexSrc_startDate = start_date != null ? i_start_date : 0;
		String end_date = entity.endDate;
		int propertyIndexSrc_endDate = end_date != null ? i_end_date : 0;
		// The four strings fill collect400000's string slots exactly. The id argument is 0 because
		// only the final call stores the object.
		collect400000(
				cursor, 0, 1,
				propertyIndexSrc_title, title,
				propertyIndexSrc_publishDate, publish_date,
				propertyIndexSrc_startDate, start_date,
				propertyIndexSrc_endDate, end_date);

		String description = entity.description;
		int propertyIndexSrc_description = description != null ? i_description : 0;
		String status = entity.status;
		// All numeric slots of collect313311 are zero, since description and status are the only
		// properties left to send.
		int propertyIndexSrc_status = status != null ? i_status : 0;
		// The last collect call stores the entity and returns its (possibly newly assigned) id
		entity.id = collect313311(
				cursor, entity.id, 2,
				propertyIndexSrc_description, description,
				propertyIndexSrc_status, status,
				0, null,
				0, null,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0);

		return entity.id;
	}
}
