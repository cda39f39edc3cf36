/*
 * Declares how recordings are saved, listed and deleted, how their file paths are built from a
 * station and start time, and how stray files are removed.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.Station;

import java.util.Date;
import java.util.List;

public interface RecordRepository {

    int saveRecord(Context context, Record record);

    String buildFilePath(Context context, Station radio, Date startTime);

    boolean deleteRecord(Context context, Record record);

    void deleteUnrecordedFiles(Context context);

    List<Record> getAllRecords(Context context);
}
