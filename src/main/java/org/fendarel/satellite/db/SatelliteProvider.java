/*
 * Serves the account and widget tables through one ContentProvider backed by DatabaseHelper. Each
 * operation reads its table from the URI on every call, so a single provider covers all tables
 * without per-table code. query special-cases the widgets-with-hash match, appending
 * Util.generateArgs for the number of selection arguments; every other URI is a plain table query.
 * Writes open the writable database, apply the change and then notify the URI so that observers
 * reload.
 */
package org.fendarel.satellite.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.fendarel.satellite.utils.Util;

/**
 * Provider behind ContentDescriptor. The table of a URI comes from its table_name query
 * parameter; the widgets-with-hash URI runs the join query. Every change notifies the changed URI,
 * so the CursorLoaders on it reload.
 */
public class SatelliteProvider extends ContentProvider {

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate stays cheap.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor;
        // On this path projection, selection and sortOrder are ignored: only selectionArgs reach
        // the raw query, after the fixed WIDGETS_WITH_HASH text plus whatever generateArgs builds
        // for that many arguments.
        if (ContentDescriptor.URI_MATCHER.match(uri) == ContentDescriptor.Widgets.TOKEN_WIDGETS_WITH_HASH) {
            cursor = db.rawQuery(ContentDescriptor.Widgets.Queries.WIDGETS_WITH_HASH
                    + Util.generateArgs(selectionArgs.length), selectionArgs);
        } else {
            cursor = db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Without this, a later notifyChange on the same URI would not reach this cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id = db.insert(getTable(uri), null, values);
        notifyChange(uri);
        // db.insert returns -1 on failure, which gives null here; otherwise the row id, for
        // example 7, is appended as a path segment while the table_name query parameter stays on
        // the URI.
        return id == -1 ? null : uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = getTable(uri);
        int count = 0;
        // One transaction turns the whole batch into a single commit; a failing row is left out of
        // the count rather than aborting the batch, because insert reports -1 instead of throwing.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notified once after the commit, not once per row, so observers reload a single time.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.update(getTable(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.delete(getTable(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private static String getTable(Uri uri) {
        // A URI without the table_name parameter yields null here.
        return uri.getQueryParameter(ContentDescriptor.QUERY_PARAM_TABLE);
    }

    /**
     * Notifies the changed URI: its own observers (the cursors queried on it) and those registered
     * on the base URI for descendants.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
