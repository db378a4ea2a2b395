/*
 * Opens satellite.db and, on first use, builds its two tables from the SQL strings in
 * ContentDescriptor.
 */
package org.fendarel.satellite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the account and widget tables described in ContentDescriptor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "satellite.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ContentDescriptor.Account.Queries.CREATE);
        db.execSQL(ContentDescriptor.Widgets.Queries.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no per-version migration: any upgrade runs both DELETE queries and then
        // onCreate, so raising DATABASE_VERSION applies whatever the CREATE strings say now.
        db.execSQL(ContentDescriptor.Account.Queries.DELETE);
        db.execSQL(ContentDescriptor.Widgets.Queries.DELETE);
        onCreate(db);
    }
}
