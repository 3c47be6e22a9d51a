package com.rallalin.meme.library4cloud.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Library4Cloud's own database, holding the access tokens of the config service.
 */
public class SDKSQLiteOpenHelper extends SQLiteOpenHelper {

    public SDKSQLiteOpenHelper(Context context) {
        super(context, "library4cloud.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + AccessTokenDao.TABLE + " ( app_id text primary key not null, access_token text,"
                + " token_type text, expires integer not null, create_date integer, update_date integer) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
