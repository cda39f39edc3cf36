/*
 * Names the record table and its columns and builds the CREATE TABLE statement that
 * RadioDatabaseHelper runs. Each row holds a recording's name, its start and end times as text, a
 * file path, and radio_id, which is declared as a foreign key to the radio table's number column.
 */
package com.eltevio.radio.mobile.android.database;

public final class RecordTableSchema {

    public static final String TABLE_NAME = "record";
    /**
     * _id is the SQLite row key; the id column below is a separate integer column.
     */
    public static final String ID = "_id";
    public static final String RECORD_ID = "id";
    public static final String NAME = "name";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String FILE_PATH = "filePath";
    public static final String RADIO_ID = "radio_id";

    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY," +
                    RECORD_ID + " INTEGER" + "," +
                    NAME + " TEXT" + " NOT NULL" + "," +
                    START_TIME + " TEXT" + " NOT NULL" + "," +
                    END_TIME + " TEXT" + " NOT NULL" + "," +
                    FILE_PATH + " TEXT" + " NOT NULL" + "," +
                    RADIO_ID + " TEXT" + " NOT NULL" + "," +
                    " FOREIGN KEY(" + RADIO_ID + ") REFERENCES " + RadioTableSchema.TABLE_NAME + "(" + RadioTableSchema.NUMBER + ")" + " )";
}
