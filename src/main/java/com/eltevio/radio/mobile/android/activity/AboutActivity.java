/*
 * Shows the about screen inside the drawer layout chosen through getLayoutResId and getTitleResId.
 * The contact and rating texts are wired to the feedback-email and store-page helpers, and the
 * action-bar share item gets an app share intent.
 */
package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.eltevio.radio.mobile.android.display.AppUtils;
import com.myradio.android.iraq.R;

/**
 * Activity for app information.
 */
public class AboutActivity extends BaseDrawerActivity {

    private void onContactClick(View v) {
        // Gives key-press haptic feedback before the feedback-email helper is called.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        AppUtils.sendFeedbackEmail(this);
    }

    private void onRatingClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        AppUtils.openAppStorePage(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_menu_about_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = findViewById(R.id.appContact);
        // Views are looked up after super.onCreate. The null checks let a layout without either
        // text still load.
        if (textView != null) {
            textView.setOnClickListener(v -> onContactClick(v));
        }

        textView = findViewById(R.id.appRating);
        if (textView != null) {
            textView.setOnClickListener(v -> onRatingClick(v));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // The cast expects R.menu.about to declare a ShareActionProvider on action_share. Any
        // other provider type throws here.
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        provider.setShareIntent(AppUtils.createAppShareIntent(this));

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }
}
