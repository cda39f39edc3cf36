package com.eltevio.radio.mobile.android.database;

/**
 * Table and column names for the radio table, used by the repository's queries and content values.
 */
public final class RadioTableSchema {

    public static final String TABLE_NAME = "radio";
    public static final String ID = "_id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String LOGO = "logo";
    /**
     * The repository stores a station's stream URL in this column.
     */
    public static final String STREAM_URL = "streamUrl";
    /**
     * The repository stores a station's state in this column. A value of 0 marks the radio for
     * deletion during sync.
     */
    public static final String STATE = "state";
    public static final String FAVORITE = "favorite";
    /**
     * The repository stores a station's position in this column. Fetched radios start with number
     * minus one.
     */
    public static final String POSITION = "position";


    /**
     * Only name and logo are NOT NULL, so an insert without either of them is rejected.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    ID + " INTEGER PRIMARY KEY," +
                    NUMBER + " INTEGER" + "," +
                    NAME + " TEXT" + " NOT NULL" + "," +
                    LOGO + " TEXT" + " NOT NULL" + "," +
                    STREAM_URL + " TEXT" + "," +
                    STATE + " INTEGER" + "," +
                    FAVORITE + " INTEGER" + "," +
                    POSITION + " INTEGER" + " )";
}
