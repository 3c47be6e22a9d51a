/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logs waiting to be emitted, by output type, oldest first. The lock keeps two flushes apart.
 */
public class PureeSQLiteStorage extends SQLiteOpenHelper {
    private final AtomicBoolean locked = new AtomicBoolean(false);

    public PureeSQLiteStorage(Context context) {
        super(context, "puree.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table logs ( id integer primary key autoincrement, type text not null, log text not null) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(String type, JsonObject log) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("log", log.toString());
        getWritableDatabase().insert("logs", null, values);
    }

    public synchronized Records select(String type, int limit) {
        Records records = new Records();
        Cursor cursor = getReadableDatabase().query("logs", new String[]{"id", "log"}, "type = ?",
                new String[]{type}, null, null, "id", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                records.add(cursor.getLong(0), JsonParser.parseString(cursor.getString(1)).getAsJsonObject());
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public synchronized void delete(Records records) {
        for (Long id : records.ids) {
            getWritableDatabase().delete("logs", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public boolean lock() {
        return locked.compareAndSet(false, true);
    }

    public void unlock() {
        locked.set(false);
    }
}
