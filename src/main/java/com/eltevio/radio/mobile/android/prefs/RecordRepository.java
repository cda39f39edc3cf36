package com.eltevio.radio.mobile.android.prefs;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.Station;

import java.util.Date;
import java.util.List;

/**
 * Access to stored recordings and to the file paths used to write them.
 */
public interface RecordRepository {

    int getDuration(Context context, Record record);

    /**
     * Builds the target path for a recording of the given radio that starts at startTime.
     */
    String buildFilePath(Context context, Station radio, Date startTime);

    boolean isRecorded(Context context, Record record);

    void deleteAll(Context context);

    List<Record> getAllRecords(Context context);
}
