/*
 * Keeps recordings in two places, the record table and mp3 files in the app's external files
 * directory. buildFilePath names a file, saveRecord adds its row, getAllRecords reads rows joined
 * to their station, deleteRecord removes a row and then its file, and deleteUnrecordedFiles
 * removes mp3 files that no row points to. Each database call opens a new helper and closes it
 * before returning.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltevio.radio.mobile.android.database.RadioDatabaseHelper;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.display.DateFormats;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.Station;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RecordManager implements RecordRepository {
  /**
   * Single shared instance; the constructor is private, so callers go through this field.
   */
  public static final RecordRepository instance = new RecordManager();

  private RecordManager() {
  }

  /**
   * Returns the absolute paths of regular files ending in .mp3. A missing or empty directory, or
   * any error, gives the immutable empty list, which callers must not add to.
   */
  private List<String> listMp3Files(Context context) {
    List<String> mp3Files = Collections.emptyList();
    try {
      String recordingsDirectory = AppUtils.getRecordingsDirectory(context);
      File[] files = new File(recordingsDirectory).listFiles();
      if (files != null && files.length != 0) {
        mp3Files = new ArrayList<>(files.length);
        for (File file : files) {
          if (file.isFile() && file.getName().endsWith(".mp3")) {
            mp3Files.add(file.getAbsolutePath());
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mp3Files;
  }

  /**
   * The record must already have a start time, station and file path. The end time is the start
   * plus the playback length. Both times are stored as yyyyMMdd_HHmmss text, so milliseconds are
   * lost, and getAllRecords parses them back with the same pattern.
   */
  @Override public int saveRecord(Context context, Record record) {
    long duration = AppUtils.getAudioDuration(context, record.getFilePath());

    record.setEndTime(new Date(record.getStartTime().getTime() + duration));

    RadioDatabaseHelper radioDatabaseHelper = new RadioDatabaseHelper(context);
    SQLiteDatabase db = radioDatabaseHelper.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("name", record.getName());
    values.put("startTime",
      DateFormats.fileTimestampFormat.format(record.getStartTime()));
    values.put("endTime",
      DateFormats.fileTimestampFormat.format(record.getEndTime()));
    values.put("filePath", record.getFilePath());
    // Stores the station number, not its id, to match the radio.number join in getAllRecords.
    values.put("radio_id", record.getStation().getNumber());

    // SQLiteDatabase.insert returns -1 when the row cannot be written, so callers get -1 on
    // failure.
    Long id = db.insert("record", null, values);
    radioDatabaseHelper.close();

    return id.intValue();
  }

  @Override public String buildFilePath(Context context, Station station, Date date) {
    String recordingsDirectory = AppUtils.getRecordingsDirectory(context);
    // Spaces and dots become underscores, leaving the dot before mp3 as the only one: station
    // Radio 1.FM gives Radio_1_FM-yyyyMMdd_HHmmss.mp3 in the recordings directory.
    String cleanStationName = station.getName().replaceAll(" ", "_").replaceAll("\\.", "_");
    String formattedNowDate = DateFormats.fileTimestampFormat.format(date);
    return recordingsDirectory + "/" + cleanStationName + "-" + formattedNowDate + ".mp3";
  }

  /**
   * Matches the row by file path, not by id. The file is deleted only if at least one row was
   * removed, and the method returns File.delete's result, so a removed row whose file is already
   * gone still gives false.
   */
  @Override public boolean deleteRecord(Context context, Record record) {
    RadioDatabaseHelper radioDatabaseHelper = new RadioDatabaseHelper(context);
    SQLiteDatabase db = radioDatabaseHelper.getWritableDatabase();
    int deletedRows = db.delete("record",
      "filePath=?",
      new String[] { record.getFilePath() });
    radioDatabaseHelper.close();

    boolean isDeleted = deletedRows > 0;
    if (isDeleted) {
      return new File(record.getFilePath()).delete();
    }
    return false;
  }

  @Override public void deleteUnrecordedFiles(Context context) {
    List<Record> records = getAllRecords(context);
    List<String> recordedFilePaths = new ArrayList<>(records.size());
    for (Record record : records) {
      recordedFilePaths.add(record.getFilePath());
    }

    // delete not recorded
    List<String> allMp3Files = listMp3Files(context);

    for (String filePath : allMp3Files) {

      // Uses exact string comparison, so a stored path must have the same absolute form that
      // listMp3Files produces; otherwise the file counts as unrecorded and is deleted.
      if (!recordedFilePaths.contains(filePath)) {
        //noinspection ResultOfMethodCallIgnored
        FileUtils.deleteQuietly(new File(filePath));
      }
    }
  }

  @Override public List<Record> getAllRecords(Context context) {
    List<Record> result = Collections.emptyList();
    RadioDatabaseHelper radioDatabaseHelper = new RadioDatabaseHelper(context);
    SQLiteDatabase db = radioDatabaseHelper.getReadableDatabase();
    // records joined with their station
    Cursor cursor = db.rawQuery("SELECT record._id, record.name, record.startTime, record.endTime,"
      + " record.filePath, radio._id, radio.number, radio.name, radio.logo, record.radio_id"
      + " FROM record , radio WHERE record.radio_id=radio.number", new String[] {});

    // No rows leaves the immutable empty list. The inner join leaves out records whose radio_id
    // matches no radio number, and values are read by their position in the select list.
    if (cursor.moveToFirst()) {
      try {
        result = new ArrayList<>();
        while (!cursor.isAfterLast()) {
          Record record = new Record();
          record.setId(cursor.getInt(0));
          record.setName(cursor.getString(1));
          record.setStartTime(
            DateFormats.fileTimestampFormat.parse(cursor.getString(2)));
          record.setEndTime(
            DateFormats.fileTimestampFormat.parse(cursor.getString(3)));
          record.setFilePath(cursor.getString(4));

          Station station = new Station();
          station.setId(cursor.getInt(5));
          station.setNumber(cursor.getInt(6));
          station.setName(cursor.getString(7));
          station.setLogo(cursor.getString(8));
          record.setStation(station);

          result.add(record);
          cursor.moveToNext();
        }
      } catch (Exception e) {
        // A parse or read error ends the loop, and the result keeps the records built before it.
        e.printStackTrace();
      }
    }
    cursor.close();
    radioDatabaseHelper.close();
    return result;
  }
}
