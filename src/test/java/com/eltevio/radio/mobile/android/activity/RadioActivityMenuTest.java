/*
 * Walks RadioActivity's toolbar menu and the back key with a real RadioService bound. Share starts
 * a chooser that wraps a text SEND intent, and about starts AboutActivity. The back key opens a
 * dialog whose negative button keeps the app running. In the exit dialog, the neutral button moves
 * the task to the back, while the positive button sends the close action to the service, starts
 * the home screen and finishes the activity. click presses a button on the newest dialog and runs
 * the looper.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityMenuTest {
    @Test
    public void theMenuSharesOpensAboutAndExitsAsTheBackKeyDoes() {
        Application app = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        // RadioActivity's bindService then receives this service's binder, as it would on a
        // device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                service.onBind(new Intent(app, RadioService.class)));
        RadioActivity a = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // Clears the starts made during setup, so that the service start read later can only be
        // the close request sent on exit.
        shadowOf(a).clearStartedServices();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();

        a.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to Iraqi radio stations with My Radio Iraq"));
        a.onOptionsItemSelected(menu.findItem(R.id.about));
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A down event followed by an up event makes a full press, and that press opens the same
        // dialog the exit item opens.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The negative button dismisses the dialog, and the activity neither finishes nor moves to
        // the back.
        assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertFalse(a.isFinishing() || shadowOf(a).isTaskMovedToBack());

        a.onOptionsItemSelected(menu.findItem(R.id.exit));
        // The neutral button minimizes: the task moves to the back and the app keeps running.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals(a.getString(R.string.app_minimize_message), ShadowToast.getTextOfLatestToast());

        a.onOptionsItemSelected(menu.findItem(R.id.exit));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.app_exit_done_message), ShadowToast.getTextOfLatestToast());
        Intent close = shadowOf(a).getNextStartedService();
        // Class name and action are compared as one string, so a failure shows both values.
        assertEquals(RadioService.class.getName() + "action_close", close.getComponent().getClassName() + close.getAction());
        // The home intent uses ACTION_MAIN with the HOME category, which brings up the launcher.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Running the looper lets the dismissal and the button's posted work happen before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
