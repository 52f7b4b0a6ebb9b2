/*
 * Opens or creates the SQLite file obdadex.db at schema version 1. Its one queue table holds a
 * command, a payload text and a date string per row, keyed by an autoincrement _id. EventStore
 * deletes sent rows by that _id.
 */
package com.obdadex.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Message queue 관련 DB Helper
 */
public final class EventDbHelper extends SQLiteOpenHelper {
    public EventDbHelper(Context context) {
        super(context, "obdadex.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE obdadex_table ( ")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("command TEXT,")
                .append("send_data TEXT,")
                .append("date TEXT ")
                .append(");");
        db.execSQL(builder.toString());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
