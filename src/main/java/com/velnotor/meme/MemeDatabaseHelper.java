/*
 * Manages the library's SQLite database through a process-wide helper that init creates once and
 * getInstance hands out. The database stores one authentication row per client id, which
 * ensureAuthRow creates before queryAuthStatus, isAuthenticated or setAuthenticated read or update
 * it. It also holds a single-row table of standard-data averages, which saveAverage replaces and
 * loadAverage reads, seeding a default row when the table is empty.
 */
package com.velnotor.meme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class MemeDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set only by init; it stays null until init runs.
     */
    private static MemeDatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls build a single helper; later calls ignore their
     * context.
     */
    static synchronized void init(Context context) {
        if (instance == null) {
            instance = new MemeDatabaseHelper(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    static MemeDatabaseHelper getInstance() {
        return instance;
    }

    MemeDatabaseHelper(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising the version would leave existing
        // tables as they are.
        super(context, "meme.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema puts no unique constraint on client_id and defaults status to 1.
        // ensureAuthRow provides the uniqueness and inserts status 0 explicitly.
        db.execSQL("create table authentication_status ( id integer primary key autoincrement not null, client_id text not null, status integer default 1) ");
        // Every average column is real except calculation_date (text) and calculation_level
        // (integer), matching the values saveAverage writes.
        db.execSQL("create table standard_data_average ( id integer primary key autoincrement not null, eye_move_big_horizontal real not null, eye_move_big_vertical real not null, eye_move_horizontal real not null, eye_move_vertical real not null, num_blinks real not null, num_blink_burst real not null, blink_speed real not null, blink_strength real not null, blink_strength_max real not null, blink_strength_min real not null, blink_interval_avg real not null, blink_interval_max real not null, calculation_date text not null, calculation_level integer not null) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Looks up the client's row id first, then updates that row's status to 1 or 0, so the row
     * must already exist.
     */
    void setAuthenticated(String clientId, boolean authenticated) {
        AuthStatusHolder.AuthStatus authStatus = queryAuthStatus(clientId);
        ContentValues values = new ContentValues();
        values.put("status", authenticated ? 0x01 : 0x00);
        getWritableDatabase().update("authentication_status", values, "id = ?", new String[]{authStatus.rowId+""});
    }

    boolean isAuthenticated(String clientId) {
        AuthStatusHolder.AuthStatus status = queryAuthStatus(clientId);
        return status.authenticated;
    }

    /**
     * Reads the first row for the client; status counts as authenticated only when it equals 1.
     */
    AuthStatusHolder.AuthStatus queryAuthStatus(String clientId) {
        final String sql = "select id, client_id, status from authentication_status where client_id = ? limit 1";
        AuthStatusHolder.AuthStatus authStatus;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{clientId});
            // The cursor starts before the first row, and this call moves it onto the match. That
            // row must exist, as ensureAuthRow provides, for the reads below to have a current
            // row.
            cursor.moveToNext();
            authStatus = new AuthStatusHolder.AuthStatus();
            authStatus.rowId = cursor.getInt(cursor.getColumnIndex("id"));
            authStatus.authenticated = cursor.getInt(cursor.getColumnIndex("status")) == 0x01;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return authStatus;
    }

    /**
     * Synchronized so that two calls on this helper cannot both count zero and insert duplicate
     * rows for one client.
     */
    synchronized void ensureAuthRow(String clientId) {
        final String sql = "select count(id) from authentication_status where client_id = ?;";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{clientId});
        long count;
        try {
            // A count query always returns exactly one row, so moveToLast lands on it.
            cursor.moveToLast();
            count = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        if (count == 0) {
            ContentValues values = new ContentValues();
            // New clients start unauthenticated, overriding the column default of 1.
            values.put("status", 0x00);
            values.put("client_id", clientId);
            getWritableDatabase().insert("authentication_status", null, values);
        }
    }

    /**
     * Stores whatever values a freshly constructed MemeStdDataAverage holds.
     */
    synchronized void saveDefaultAverage() {
        saveAverage(new MemeStdDataAverage());
    }

    synchronized void saveAverage(MemeStdDataAverage memeStdDataAverage) {
        // Deleting every row before inserting keeps the table at a single row, which loadAverage
        // reads with limit 1.
        getReadableDatabase().delete("standard_data_average", null, null);
        ContentValues values = new ContentValues();
        values.put("eye_move_big_horizontal", memeStdDataAverage.getEyeMoveBigHorizontal());
        values.put("eye_move_big_vertical", memeStdDataAverage.getEyeMoveBigVertical());
        values.put("eye_move_horizontal", memeStdDataAverage.getEyeMoveHorizontal());
        values.put("eye_move_vertical", memeStdDataAverage.getEyeMoveVertical());
        values.put("num_blinks", memeStdDataAverage.getNumBlinks());
        values.put("num_blink_burst", memeStdDataAverage.getNumBlinkBurst());
        values.put("blink_speed", memeStdDataAverage.getBlinkSpeed());
        values.put("blink_strength", memeStdDataAverage.getBlinkStrength());
        values.put("blink_strength_max", memeStdDataAverage.getBlinkStrengthMax());
        values.put("blink_strength_min", memeStdDataAverage.getBlinkStrengthMin());
        values.put("blink_interval_avg", memeStdDataAverage.getBlinkIntervalAvg());
        values.put("blink_interval_max", memeStdDataAverage.getBlinkIntervalMax());
        values.put("calculation_date", memeStdDataAverage.getCalculationDate());
        values.put("calculation_level", memeStdDataAverage.getCalculationLevel());
        getWritableDatabase().insert("standard_data_average", null, values);
    }

    /**
     * Never returns null while the save succeeds. An empty table is filled with a default row and
     * read again once. Synchronized like saveAverage, so a read never falls between its delete and
     * insert.
     */
    synchronized MemeStdDataAverage loadAverage() {
        final String sql = "select * from standard_data_average limit 1";
        Cursor cursor = null;
        MemeStdDataAverage memeStdDataAverage = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{});
            // Columns are looked up by name, so the column order of select * does not matter.
            if (cursor.moveToNext()) {
                memeStdDataAverage = new MemeStdDataAverage();
                memeStdDataAverage.setEyeMoveBigHorizontal(cursor.getFloat(cursor.getColumnIndex("eye_move_big_horizontal")));
                memeStdDataAverage.setEyeMoveBigVertical(cursor.getFloat(cursor.getColumnIndex("eye_move_big_vertical")));
                memeStdDataAverage.setEyeMoveHorizontal(cursor.getFloat(cursor.getColumnIndex("eye_move_horizontal")));
                memeStdDataAverage.setEyeMoveVertical(cursor.getFloat(cursor.getColumnIndex("eye_move_vertical")));
                memeStdDataAverage.setNumBlinks(cursor.getFloat(cursor.getColumnIndex("num_blinks")));
                memeStdDataAverage.setNumBlinkBurst(cursor.getFloat(cursor.getColumnIndex("num_blink_burst")));
                memeStdDataAverage.setBlinkSpeed(cursor.getFloat(cursor.getColumnIndex("blink_speed")));
                memeStdDataAverage.setBlinkStrength(cursor.getFloat(cursor.getColumnIndex("blink_strength")));
                memeStdDataAverage.setBlinkStrengthMax(cursor.getFloat(cursor.getColumnIndex("blink_strength_max")));
                memeStdDataAverage.setBlinkStrengthMin(cursor.getFloat(cursor.getColumnIndex("blink_strength_min")));
                memeStdDataAverage.setBlinkIntervalAvg(cursor.getFloat(cursor.getColumnIndex("blink_interval_avg")));
                memeStdDataAverage.setBlinkIntervalMax(cursor.getFloat(cursor.getColumnIndex("blink_interval_max")));
                memeStdDataAverage.setCalculationDate(cursor.getString(cursor.getColumnIndex("calculation_date")));
                memeStdDataAverage.setCalculationLevel(cursor.getInt(cursor.getColumnIndex("calculation_level")));
            } else {
                // No stored average yet: store the default and read it back
                saveDefaultAverage();
                memeStdDataAverage = loadAverage();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return memeStdDataAverage;
    }

    @SuppressWarnings("WeakerAccess")
    static class AuthStatusHolder {
        @SuppressWarnings("ALL")
        static class AuthStatus {
            boolean authenticated;
            int rowId;
        }
    }
}
