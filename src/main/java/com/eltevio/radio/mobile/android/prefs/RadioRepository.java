/*
 * Declares how radio stations are read, favorited, updated, deleted, fetched from a remote
 * catalogue and merged into local storage; SqliteRadioRepository implements it over SQLite.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Station;

import java.util.List;

public interface RadioRepository {

    List<Station> getAllRadios(Context context);

    void addToFavorites(Context context, Station radio);

    void deleteRadios(Context context, List<Integer> radios);

    int updateRadios(Context context, List<Station> radios);

    void removeFromFavorites(Context context, Station radio);

    void syncRadios(Context context, List<Station> radios);

    List<Station> fetchRemoteRadios(Context context, String url);
}
