package com.obdadex.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Queue of pending events kept in SQLite, guarded by a read/write lock.
 */
public final class EventStore {
    /**
     * The locks are static, so every EventStore in the process shares them: inserts and deletes
     * exclude each other and any queryAll, while several queryAll calls may run together.
     */
    private static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private static final Lock r = rwl.readLock();
    private static final Lock w = rwl.writeLock();
    private Context context = null;
    private EventDbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    /**
     * Constructor
     *
     * @param context
     */
    public EventStore(Context context) {
        this.context = context;
    }

    /**
     * insert data
     *
     * @return -1이면 실패
     */
    public final long insert(String command, String sendData, String date) {
        // The lock is taken before open(). open() catches its own errors, so a failed open leads
        // to an exception inside the try, and the finally below still releases the lock.
        w.lock();
        open();

        try {
            // create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("command", command);
            values.put("send_data", sendData);
            values.put("date", date);

            // insert the new row, returning the primary key value of the new row
            long rowId = database.insert("obdadex_table", null, values);

            return rowId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            w.unlock();
        }

        // Reached only when the insert threw. SQLiteDatabase.insert itself also returns -1 on
        // failure.
        return -1;
    }

    /**
     * Opens the database for writing, creating the helper on first use.
     */
    public final void open() {
        try {
            if (dbHelper == null) {
                dbHelper = new EventDbHelper(context);
            }

            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end of method

    /**
     * Deletes the row with the given id.
     *
     * @param id
     * @return true if a row was deleted
     */
    public final boolean delete(String id) {
        // False covers both an id with no matching row and a delete that threw.
        boolean result = false;

        w.lock();

        open();

        try {
            String strWhere = "_id = ?";
            int deleteCnt = database.delete("obdadex_table", strWhere, new String[]{id});

            if (deleteCnt > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            w.unlock();
        }

        return result;
    }

    /**
     * Closes the database helper.
     */
    public final void close() {
        // The helper object is kept, so a later open() reopens the database through it.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Returns all rows, newest first (highest _id). The read lock is released before the caller
     * reads the cursor, so the caller owns the cursor and must close it. Returns null if the query
     * threw.
     */
    public final Cursor queryAll() {
        Cursor result = null;

        r.lock();

        try {
            if (dbHelper == null) {
                dbHelper = new EventDbHelper(context);
            }

            database = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT * FROM ")
              .append("obdadex_table")
              .append(" ORDER BY _id DESC");

            result = database.rawQuery(sb.toString(), null);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            r.unlock();
        }

        return result;
    }
}
