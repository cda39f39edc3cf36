/*
 * Opens each drawer item on AboutActivity in turn and checks three things. The started intent
 * names the matching screen, the intent carries the CLEAR_TOP flag, and the drawer ends up closed.
 * items and screens are paired by index. The drawer is reopened before each item.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseDrawerActivityTest {

    @Test
    public void eachDrawerItemStartsItsScreenWithClearTopAndClosesTheDrawer() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        NavigationView nav = a.findViewById(R.id.nav_view);
        int[] items = {R.id.drawerRadio, R.id.drawerRecords, R.id.drawerAlarm, R.id.drawerTimer};
        Class<?>[] screens = {RadioActivity.class, RecordsActivity.class, AlarmActivity.class, SleepTimerActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Opening without animation makes the drawer open at once, so the item can be fired
            // straight away.
            drawer.openDrawer(Gravity.START, false);
            // Fires the item through the menu, as a tap would, so the navigation listener handles
            // it.
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Masking keeps only this flag, so any other flags set on the intent do not affect the
            // check.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The close slides as frames are drawn; here each frame's scroll step is run by hand.
            for (int frame = 0; frame < 60; frame++) {
                // 60 frames of 16 ms give about 1 s of looper time for the slide to finish.
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                drawer.computeScroll();
            }
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }
}
