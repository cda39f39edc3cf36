package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.eltevio.radio.mobile.android.display.ActivityLauncher;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.display.LogAdListener;
import com.myradio.android.iraq.R;

/**
 * Base Class for all Activity Classes that use Menu Navigation features
 */
public abstract class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Subclass content is inflated into this frame in onCreate.
     */
    private FrameLayout contentFrame;
    // Navigation Menu Panel
    private DrawerLayout drawerLayout;
    // Ads Banner
    protected AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("== AbstractActivity ->", "=== onCreate() => " + this.toString());
        super.onCreate(savedInstanceState);

        // Shared frame layout. Subclasses can use findViewById after super.onCreate, because their
        // content is inflated into it here.
        this.setContentView(R.layout.activity);
        // The abstract hooks are called during the superclass onCreate, so they must not rely on
        // subclass fields set later.
        this.setTitle(this.getTitleResId());

        // Set the toolbar
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // The Navigation Panel Drawer
        drawerLayout = this.findViewById(R.id.drawer_layout);

        // The on click event on the Drawer Item
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Layouts without a drawer are tolerated; the toggle is still created and synced.
        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(toggle);
        }
        toggle.syncState();

        // Add event listener on menu Items
        NavigationView navigationView = this.findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Load the Content Page of the Activity
        contentFrame = this.findViewById(R.id.content_frame);
        // Inflated into contentFrame, so ids from both layouts resolve through this activity.
        getLayoutInflater().inflate(this.getLayoutResId(), contentFrame);

        // Add the AdBanner
        this.adView = this.findViewById(R.id.adView);
        // Set the banner size and the listener
        this.adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdSize.SMART_BANNER.getHeightInPixels(this)));
        adView.setAdListener(new LogAdListener());

        // Load the Ad Request
        AdRequest adRequest = AppUtils.buildAdRequest();
        // A failed ad load is only logged; the screen still opens.
        try {
            this.adView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("== AbstractActivity ->", "Error when loading the Banner Ad: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.i("== AbstractActivity ->", "=== onDestroy() => " + this.toString());
        this.adView.destroy();
        super.onDestroy();
    }

    /**
     * Navigation item selection event
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        Log.i("== AbstractActivity ->", "=== onNavigationItemSelected() => " + this.toString());

        int id = menuItem.getItemId();

        // Start Radio Activity
        if (id == R.id.drawerRadio) {
            // Each target is started with clear-top, so an instance already in the stack is
            // brought back instead of stacking a new one.
            ActivityLauncher.startActivityClearTop(this, RadioActivity.class);
        }
        // Start My Records Activity
        else if (id == R.id.drawerRecords) {
            ActivityLauncher.startActivityClearTop(this, RecordsActivity.class);
        }
        // Start Alarm Activity
        else if (id == R.id.drawerAlarm) {
            ActivityLauncher.startActivityClearTop(this, AlarmActivity.class);
        }
        // Start Timer Activity
        else if (id == R.id.drawerTimer) {
            ActivityLauncher.startActivityClearTop(this, SleepTimerActivity.class);
        }

        // Close the navigation drawer
        if (drawerLayout != null) {
            // The drawer closes whatever was chosen, including unknown items.
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // True marks the item as selected even when no activity was started.
        return true;
    }

    /**
     * On Pause Event
     */
    protected void onPause() {
        Log.i("== AbstractActivity ->", "=== onPause() => " + this.toString());

        // The ad view is notified before the superclass pause, and after the superclass resume in
        // onResume.
        this.adView.pause();
        super.onPause();
    }

    /**
     * On Resume Event
     */
    protected void onResume() {
        Log.i("== AbstractActivity ->", "=== onResume() => " + this.toString());

        super.onResume();
        this.adView.resume();
    }

    /**
     * Get the Resource ID of the Activity Title
     */
    protected abstract int getTitleResId();

    /**
     * Get the layout Res ID of the Activity Content layout
     */
    protected abstract int getLayoutResId();
}
