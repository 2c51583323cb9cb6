/*
 * The content provider of the sync authority (com.saptco.android.afct.sync), the one named by
 * SyncAdapterService's sync adapter. Android's sync thread hands the adapter a client of this
 * provider and skips the sync when none exists. The adapter keeps its data in the object box
 * store, so this provider holds none: queries return nothing and no row changes.
 */
package com.garratro.billet.commonlib.transport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SyncContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
