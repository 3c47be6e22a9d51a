package com.rallalin.meme.library4cloud.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class AccessTokenDao {
    static final String TABLE = "access_token";

    private final SQLiteDatabase db;

    AccessTokenDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns null when no token is stored for the app id.
     */
    public AccessToken load(String appId) {
        Cursor cursor = db.query(TABLE, null, "app_id = ?", new String[]{appId}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            AccessToken token = new AccessToken();
            token.setAppId(cursor.getString(cursor.getColumnIndexOrThrow("app_id")));
            token.setAccessToken(cursor.getString(cursor.getColumnIndexOrThrow("access_token")));
            token.setTokenType(cursor.getString(cursor.getColumnIndexOrThrow("token_type")));
            token.setExpires(cursor.getInt(cursor.getColumnIndexOrThrow("expires")));
            token.setCreateDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("create_date"))));
            token.setUpdateDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("update_date"))));
            return token;
        } finally {
            cursor.close();
        }
    }

    public void insertOrReplace(AccessToken token) {
        ContentValues values = new ContentValues();
        values.put("app_id", token.getAppId());
        values.put("access_token", token.getAccessToken());
        values.put("token_type", token.getTokenType());
        values.put("expires", token.getExpires());
        values.put("create_date", token.getCreateDate().getTime());
        values.put("update_date", token.getUpdateDate().getTime());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
