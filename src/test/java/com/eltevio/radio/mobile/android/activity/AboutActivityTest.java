/*
 * Checks the three outward actions of AboutActivity. The contact view starts a SENDTO mail intent
 * with a feedback subject. The rating view starts a VIEW intent for the app's store page. The
 * toolbar share item holds a ShareActionProvider whose SEND intent ends with the store link. Each
 * started intent is taken from the activity shadow's queue in the order of the clicks.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void contactMailsRatingOpensTheStoreAndShareCarriesTheAppShareIntent() throws Exception {
        // setup runs the activity through create, start and resume, so the toolbar menu exists
        // when it is read below.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        a.findViewById(R.id.appContact).performClick();
        // Taking the intent off the queue means the next read returns only the intent from the
        // rating click.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback about My Radio"));
        a.findViewById(R.id.appRating).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        // Action and data are compared as one string, so a failure shows both values together.
        assertEquals(Intent.ACTION_VIEW + " https://market.android.com/details?id=com.myradio.android.iraq",
                store.getAction() + " " + store.getDataString());

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertTrue(MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.action_share)) instanceof ShareActionProvider);
        // The provider hands its intent to the share history model it opens from.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, a),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The model class is not public API, so it is looked up by reflection, using the history
        // file name the provider uses by default.
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the text is checked: the link to the app's store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.myradio.android.iraq"));
    }
}
