/*
 * Checks the cold start. The application is MainApplication and holds no radios yet. A
 * MainActivity that has only been created shows the progress indicator and the title for updating
 * the radio list.
 */
package com.eltevio.radio.mobile.android.activity;

import android.view.View;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.MainApplication;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheApplicationAndShowsTheLoadingView() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(((MainApplication) RuntimeEnvironment.getApplication()).getRadios().isEmpty());

        // Only create is run, so the views are checked in the state onCreate leaves them, before
        // any later lifecycle step.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(activity.getString(R.string.app_radios_update_title),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }
}
