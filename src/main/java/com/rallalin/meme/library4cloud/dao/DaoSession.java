package com.rallalin.meme.library4cloud.dao;

import android.database.sqlite.SQLiteDatabase;

public class DaoSession {
    private final AccessTokenDao accessTokenDao;

    DaoSession(SQLiteDatabase db) {
        this.accessTokenDao = new AccessTokenDao(db);
    }

    public AccessTokenDao getAccessTokenDao() {
        return accessTokenDao;
    }
}
