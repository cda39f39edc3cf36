/*
 * Keeps the station list in the local SQLite radio table and refreshes it from a remote JSON
 * catalogue. fetchRemoteRadios downloads and parses that catalogue, and syncRadios merges the
 * result into the table by station number, using the insert, update and delete helpers. Every
 * method that touches the database opens its own RadioDatabaseHelper and closes it before
 * returning, so no connection is shared between calls. The private constructor leaves INSTANCE as
 * the only object.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.eltevio.radio.mobile.android.database.RadioDatabaseHelper;
import com.eltevio.radio.mobile.android.database.RadioTableSchema;
import com.eltevio.radio.mobile.android.model.Station;

public class SqliteRadioRepository implements RadioRepository {

    /**
     * Typed as RadioRepository, so insertRadios, which is not on the interface, needs a cast to
     * this class.
     */
    public final static RadioRepository INSTANCE = new SqliteRadioRepository();

    private SqliteRadioRepository() {
        /* NO-OP */
    }

    /**
     * Maps every column of the radio table into Station objects in ascending number order,
     * optionally only rows with favorite equal to 1. With no matching row it returns the immutable
     * empty list, otherwise a new ArrayList, so callers must not add to the result in the empty
     * case.
     */
    private List<Station> queryRadios(Context context, boolean favoritesOnly) {
        List<Station> radios = Collections.emptyList();

        SQLiteOpenHelper dbHelper = new RadioDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                RadioTableSchema.ID,
                RadioTableSchema.NUMBER,
                RadioTableSchema.NAME,
                RadioTableSchema.LOGO,
                RadioTableSchema.STREAM_URL,
                RadioTableSchema.STATE,
                RadioTableSchema.FAVORITE,
                RadioTableSchema.POSITION
        };
        String selection = null;
        String[] selectionArgs = null;
        // Favorites are stored as 1 or 0, so the filter binds the string "1".
        if (favoritesOnly) {
            selection = RadioTableSchema.FAVORITE + " =?";
            selectionArgs = new String[]{"1"};
        }
        String sortOrder = RadioTableSchema.NUMBER + " ASC";

        Cursor cursor = db.query(
                RadioTableSchema.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        // The cursor indexes below follow the projection order, 0 for _id through 7 for position.
        if (cursor.moveToFirst()) {
            radios = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Station radio = new Station();
                radio.setId(cursor.getInt(0));
                radio.setNumber(cursor.getInt(1));
                radio.setName(cursor.getString(2));
                radio.setLogo(cursor.getString(3));
                radio.setStreamUrl(cursor.getString(4));
                radio.setState(cursor.getInt(5));
                // Any stored value other than 1 reads as not favorite.
                radio.setFavorite(cursor.getInt(6) == 1);
                radio.setPosition(cursor.getInt(7));
                radios.add(radio);
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.close();

        return radios;
    }

    /**
     * Writes every column except _id and number to the row whose number matches the station's, and
     * returns how many rows changed: 0 for a null station or a number not in the table.
     */
    private int updateRadio(Context context, Station radio) {
        int count = 0;

        if (radio != null) {
            SQLiteOpenHelper dbHelper = new RadioDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(RadioTableSchema.NAME, radio.getName());
            values.put(RadioTableSchema.LOGO, radio.getLogo());
            values.put(RadioTableSchema.STREAM_URL, radio.getStreamUrl());
            values.put(RadioTableSchema.STATE, radio.getState());
            values.put(RadioTableSchema.FAVORITE, radio.isFavorite() ? 1 : 0);
            values.put(RadioTableSchema.POSITION, radio.getPosition());
            String selection = RadioTableSchema.NUMBER + " =?";
            String[] selectionArgs = {String.valueOf(radio.getNumber())};
            count = db.update(
                    RadioTableSchema.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs
            );
            dbHelper.close();
        }

        return count;
    }

    @Override
    public List<Station> getAllRadios(Context context) {
        return queryRadios(context, false);
    }

    @Override
    public void addToFavorites(Context context, Station radio) {
        // The station passed in is changed before its row is written, so the caller's object
        // already holds the new flag.
        radio.setFavorite(true);
        updateRadio(context, radio);
    }

    @Override
    public void deleteRadios(Context context, List<Integer> radios) {
        SQLiteOpenHelper dbHelper = new RadioDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Numbers are joined with commas into one statement, e.g. 3 and 7 give "DELETE FROM radio
        // WHERE number IN (3,7)"; syncRadios calls this only with a non-empty list.
        String query = String.format("DELETE FROM %s WHERE %s IN (%s)", RadioTableSchema.TABLE_NAME, RadioTableSchema.NUMBER, TextUtils.join(",", radios));
        db.execSQL(query);
        dbHelper.close();
    }

    @Override
    public int updateRadios(Context context, List<Station> radios) {
        int count = 0;

        SQLiteOpenHelper dbHelper = new RadioDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each station's row is matched by number and given the same columns as updateRadio, with
        // one opened database for the whole list.
        for (Station radio : radios) {
            ContentValues values = new ContentValues();
            values.put(RadioTableSchema.NAME, radio.getName());
            values.put(RadioTableSchema.LOGO, radio.getLogo());
            values.put(RadioTableSchema.STREAM_URL, radio.getStreamUrl());
            values.put(RadioTableSchema.STATE, radio.getState());
            values.put(RadioTableSchema.FAVORITE, radio.isFavorite() ? 1 : 0);
            values.put(RadioTableSchema.POSITION, radio.getPosition());
            String selection = RadioTableSchema.NUMBER + " =?";
            String[] selectionArgs = {String.valueOf(radio.getNumber())};
            count = db.update(
                    RadioTableSchema.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs
            );
        }
        dbHelper.close();

        return count;
    }

    @Override
    public void removeFromFavorites(Context context, Station radio) {
        radio.setFavorite(false);
        updateRadio(context, radio);
    }

    /**
     * New radios are inserted and known ones updated, keeping the local favorite and position. Then
     * any radio with state 0 is deleted, including one just inserted.
     */
    @Override
    public void syncRadios(Context context, List<Station> newRadios) {
        // Indexes the stored rows by station number; if two rows share a number, the later one in
        // ascending order holds the entry.
        List<Station> oldRadios = getAllRadios(context);
        SparseArray<Station> oldRadiosByNumber = new SparseArray<>(oldRadios.size());
        for (Station radio : oldRadios) {
            oldRadiosByNumber.put(radio.getNumber(), radio);
        }
        List<Station> radiosToAdd = new ArrayList<>();
        List<Integer> radiosToDelete = new ArrayList<>();
        List<Station> radiosToUpdate = new ArrayList<>();
        // Example: stored numbers 1 and 2, fetched 2 and 3 with state 0 on 3; 2 is updated, 3 is
        // inserted and then deleted, and 1 stays as it is because stations absent from the fetch
        // are not removed here.
        for (Station radio : newRadios) {
            Station oldRadio = oldRadiosByNumber.get(radio.getNumber());
            if (oldRadio != null) {
                // Keep the locally stored favorite flag and position
                radio.setFavorite(oldRadio.isFavorite());
                radio.setPosition(oldRadio.getPosition());
                radiosToUpdate.add(radio);
            } else {
                radiosToAdd.add(radio);
            }
            // A state of 0 marks a radio to be removed
            if (radio.getState() == 0) {
                radiosToDelete.add(radio.getNumber());
            }
        }
        // Empty add or update lists are passed on as they are; both helpers then write nothing.
        insertRadios(context, radiosToAdd);
        updateRadios(context, radiosToUpdate);
        if (!radiosToDelete.isEmpty()) {
            deleteRadios(context, radiosToDelete);
        }
    }

    /**
     * Downloads the catalogue with a blocking OkHttp execute(), so it must not run on the main
     * thread, and returns one Station per entry of the "radios" array. Any failure inside the try,
     * from the network, a missing body or malformed JSON, is printed, and the result is the
     * immutable empty list or, if parsing stopped part-way, the stations parsed before the failing
     * entry.
     */
    @Override
    public List<Station> fetchRemoteRadios(Context context, String url) {
        List<Station> remoteRadios = Collections.emptyList();
        // Logo names are resolved against the catalogue's directory: for a url "a/b/list.json" the
        // base is "a/b/", so a logo "x.png" becomes "a/b/x.png". A url with no slash leaves logos
        // as given, and a null url throws here, before the try.
        String logoBaseUrl = url.substring(0, url.lastIndexOf("/") + 1);

        try {
            OkHttpClient client = new OkHttpClient();
            String key = "";
            try {
                //noinspection deprecation
                Signature[] signatures = context
                        .getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                // The issuer of the signing certificate is sent as the request key
                for (Signature signature : signatures) {
                    // With several signatures, key ends up holding the issuer of the last one that
                    // parses.
                    byte[] signatureBytes = signature.toByteArray();
                    ByteArrayInputStream input = new ByteArrayInputStream(signatureBytes);
                    CertificateFactory certFactory;
                    try {
                        // A CertificateException skips only this signature; the loop goes on with
                        // the next.
                        certFactory = CertificateFactory.getInstance("X509");
                        X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(input);
                        key = x509Cert.getIssuerDN().toString();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the request is still sent, with key holding its
                // initial value.
                e.printStackTrace();
            }
            Request.Builder request = new Request.Builder();
            request.url(url);
            request.addHeader("KEY", key);
            Request httpRequest = request.build();

            // string() reads the whole body into one String; a missing body throws and is handled
            // by the outer catch.
            String remoteRadiosJson = client.newCall(httpRequest).execute().body().string();

            JSONArray jsonArray = new JSONObject(remoteRadiosJson).getJSONArray("radios");
            remoteRadios = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject radioJson = jsonArray.getJSONObject(i);
                int number = radioJson.getInt("number");
                String name = radioJson.getString("name");
                String logo = logoBaseUrl + radioJson.getString("logo");
                String streamUrl = radioJson.getString("streamUrl");
                // An absent or null state becomes 0, which syncRadios takes as a deletion mark.
                int media = radioJson.isNull("state") ? 0 : radioJson.getInt("state");
                // Starts the position at number minus one, so radio number 1 gets 0.
                remoteRadios.add(new Station(number, name, logo, streamUrl, media, number - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return remoteRadios;
    }

    /**
     * Inserts every column except _id, which SQLite assigns, for each station over one opened
     * database; a null list does nothing. db.insert returns -1 rather than throwing when a row
     * fails, such as a null name or logo hitting NOT NULL, so one bad station does not stop the
     * rest.
     */
    public void insertRadios(Context context, List<Station> radios) {
        if (radios != null) {
            SQLiteOpenHelper dbHelper = new RadioDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (Station radio : radios) {
                ContentValues values = new ContentValues();
                values.put(RadioTableSchema.NUMBER, radio.getNumber());
                values.put(RadioTableSchema.NAME, radio.getName());
                values.put(RadioTableSchema.LOGO, radio.getLogo());
                values.put(RadioTableSchema.STREAM_URL, radio.getStreamUrl());
                values.put(RadioTableSchema.STATE, radio.getState());
                values.put(RadioTableSchema.FAVORITE, radio.isFavorite() ? 1 : 0);
                values.put(RadioTableSchema.POSITION, radio.getPosition());
                db.insert(RadioTableSchema.TABLE_NAME, null, values);
            }
            dbHelper.close();
        }
    }
}
