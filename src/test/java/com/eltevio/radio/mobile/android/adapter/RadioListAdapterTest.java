package com.eltevio.radio.mobile.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioListAdapterTest {

    @Test
    public void starOfARecycledRowTogglesTheStationShownAndItsImage() {
        Context context = RuntimeEnvironment.getApplication();
        SqliteRadioRepository.INSTANCE.syncRadios(context, Arrays.asList(
                new Station(1, "One", "", "http://localhost:8089/stream/1", 1, 0),
                new Station(2, "Two", "", "http://localhost:8089/stream/2", 1, 1)));
        List<Station> radios = SqliteRadioRepository.INSTANCE.getAllRadios(context);
        RadioListAdapter adapter = new RadioListAdapter(context, 0, R.layout.a_radio_list_item, radios, false);
        FrameLayout parent = new FrameLayout(context);
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        ImageButton star = row.findViewById(R.id.favorite);

        star.performClick();
        assertEquals(R.drawable.img_btn_favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(SqliteRadioRepository.INSTANCE.getAllRadios(context).get(1).isFavorite());
        assertFalse(SqliteRadioRepository.INSTANCE.getAllRadios(context).get(0).isFavorite());
        star.performClick();
        assertEquals(R.drawable.img_btn_favorite_w, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertFalse(SqliteRadioRepository.INSTANCE.getAllRadios(context).get(1).isFavorite());

        // The alarm's station picker hides the star.
        View picked = new RadioListAdapter(context, 0, R.layout.a_radio_list_item, radios, true).getView(0, null, parent);
        assertEquals(View.GONE, picked.findViewById(R.id.favorite).getVisibility());
    }
}
