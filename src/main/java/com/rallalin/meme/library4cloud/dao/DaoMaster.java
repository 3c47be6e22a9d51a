package com.rallalin.meme.library4cloud.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Entry to the DAOs of one open database.
 */
public class DaoMaster {
    private final SQLiteDatabase db;

    public DaoMaster(SQLiteDatabase db) {
        this.db = db;
    }

    public DaoSession newSession() {
        return new DaoSession(db);
    }
}
