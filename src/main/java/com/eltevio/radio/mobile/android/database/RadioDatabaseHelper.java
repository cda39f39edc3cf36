/*
 * Opens the app's SQLite database and creates its radio and record tables from the SQL in the two
 * schema classes. Any version change, up or down, drops both tables and recreates them empty, so
 * every stored radio and record is lost.
 */
package com.eltevio.radio.mobile.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadioDatabaseHelper extends SQLiteOpenHelper {

    public RadioDatabaseHelper(Context context) {
        // Changing the version passed here from 1 is what sends an existing database through
        // onUpgrade or onDowngrade.
        super(context, "MyRadioAndroid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RadioTableSchema.CREATE_TABLE_SQL);
        db.execSQL(RecordTableSchema.CREATE_TABLE_SQL);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + RadioTableSchema.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RecordTableSchema.TABLE_NAME);
        onCreate(db);
    }
}
