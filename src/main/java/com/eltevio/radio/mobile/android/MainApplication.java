/*
 * Keeps the app-wide station list and the SDK setup done once per process. onCreate sets up ads,
 * analytics and the shared image loader, then reads all stations from the SQLite repository and
 * passes them to setRadios, which stores them in a SparseArray keyed by station number. Every
 * getter and navigation method reads that map, so none can be used before onCreate has finished.
 * Each call builds a fresh list sorted by position, and next and previous wrap around the ends of
 * that list. In the separate ads process onCreate returns early, so both the map and analytics
 * stay null there.
 */
package com.eltevio.radio.mobile.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.multidex.MultiDex;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base application
 */
public class MainApplication extends Application {

    /**
     * List of available radio stations.
     */
    private SparseArray<Station> radios;
    /**
     * Set in onCreate only after the ads-process check, so logRadioSelected needs onCreate to have
     * gone past that check.
     */
    private FirebaseAnalytics analytics;

    /**
     * Configures the ImageLoader singleton, which must happen before any displayImage call.
     * Threads run at NORM_PRIORITY - 2 (5 - 2 = 3), one decoded size per image is kept in memory,
     * disk files are named by an MD5 of the URI within a 10 MB disk cache, and LIFO order loads
     * the most recently requested image first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(10 * 1024 * 1024) // 10 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Gets all radios ordered by position ASC.
     */
    public List<Station> getRadios() {
        List<Station> list = new ArrayList<>();
        // SparseArray iterates in ascending key order, which is station number and not position,
        // so the copy must be sorted afterwards.
        int size = radios.size();
        for (int i = 0; i < size; i++) {
            list.add(radios.valueAt(i));
        }

        // Sorts by position ascending. Collections.sort is stable, so stations with equal
        // positions keep their number order.
        Collections.sort(list, (x, y) -> Integer.valueOf(x.getPosition()).compareTo(y.getPosition()));

        return list;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    /**
     * Same ordering as getRadios, but skips stations whose isFavorite() is false; returns an empty
     * list when none are active.
     */
    public List<Station> getActiveRadios() {
        List<Station> list = new ArrayList<>();
        int size = radios.size();
        for (int i = 0; i < size; i++) {
            Station station = radios.valueAt(i);
            // Only stations whose isFavorite() is true are kept, so an empty result is possible
            // even when stations exist.
            if (station.isFavorite()) {
                list.add(station);
            }
        }

        Collections.sort(list, (x, y) -> Integer.valueOf(x.getPosition()).compareTo(y.getPosition()));

        return list;
    }

    /**
     * Returns null only when the chosen list is empty. indexOf relies on Station.equals, and a
     * current station that is absent gives -1, which the step below turns into index 0.
     */
    public Station getNextRadio(Station current, boolean activesOnly) {
        List<Station> list = activesOnly ? getActiveRadios() : getRadios();

        if (!list.isEmpty()) {
            int index = list.indexOf(current);
            // Wraps to the start. With 3 stations, index 0 gives 1, index 2 gives 0, and a missing
            // station (-1) gives 0.
            index = (index < (list.size() - 1)) ? (index + 1) : 0;

            return list.get(index);
        }

        return null;
    }

    public Station getPreviousRadio(Station current, boolean activesOnly) {
        List<Station> list = activesOnly ? getActiveRadios() : getRadios();

        if (!list.isEmpty()) {
            // A missing station gives -1 and is treated the same as the first one.
            int index = list.indexOf(current);
            // Index 0 or -1 becomes size, so subtracting 1 picks the last station. With 3
            // stations, index 2 gives 1, and index 0 gives 2.
            index = (index > 0) ? index : list.size();
            index = index - 1;

            return list.get(index);
        }

        return null;
    }

    /**
     * Gets radio by radio number.
     */
    public Station getRadio(int number) {
        // Returns null when no station has this number.
        return radios.get(number, null);
    }

    /**
     * Sets the list of available radio stations.
     */
    public void setRadios(List<Station> radioList) {
        // Sorts the caller's list in place. The map below is still ordered by number.
        Collections.sort(radioList, (x, y) -> Integer.valueOf(x.getPosition()).compareTo(y.getPosition()));

        // Replaces any earlier map. The size is only a starting capacity.
        radios = new SparseArray<>(radioList.size());

        for (Station radio : radioList) {
            // When two stations share a number, the one later in sorted order overwrites the
            // earlier one.
            radios.put(radio.getNumber(), radio);
        }
    }

    public void logRadioSelected(Station radio) {
        Bundle bundle = new Bundle();
        // The station name serves as both the item id and the item name of the event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, radio.getName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, radio.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "radio");

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Nothing else is initialized inside the Audience Network ads process.
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            // Returning here leaves radios and analytics null in this process.
            return;
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_ad_id));
        // Asks Audience Network to crash on integration errors while in debug mode.
        AdSettings.setIntegrationErrorMode(
                AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);

        analytics = FirebaseAnalytics.getInstance(this);

        initImageLoader(getApplicationContext());
        // Runs synchronously during startup. The list is then sorted and stored by setRadios.
        List<Station> list = SqliteRadioRepository.INSTANCE.getAllRadios(this);
        setRadios(list);
    }
}
