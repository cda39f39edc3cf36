/*
 * Runs the app headless as a launcher would. It starts MainActivity with a launcher intent, then
 * polls the main looper for an activity start request. If one comes, it builds that activity and
 * lets it settle. It then prints the shown activity's title and every visible non-empty text, and
 * renders the window to a PNG file under target. If no start request appears, MainActivity itself
 * is the screen that gets reported.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: under Robolectric, the host, the real MainApplication and MainActivity
 * launched as the launcher would; it runs the main looper until the screen MainActivity leads to
 * shows, prints what that screen shows and saves its screenshot under target/.
 * Run with: mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        TestHost.setUp();
        // Uses the same action and category a launcher uses, so MainActivity sees an ordinary app
        // start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = null;
        // The loop stops at the first start request. Otherwise it gives up after 400 rounds, which
        // is about 20 s of sleep plus the time spent idling.
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                // Sleeps only while nothing has been started, which gives background threads real
                // time to finish their work.
                Thread.sleep(50);
            }
        }
        Activity shown = main;
        if (next != null) {
            // The activity class is resolved from the component name the started intent carries.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            // 40 rounds of 50 ms, about 2 s, for the new screen's background work to reach the
            // main thread.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shown = controller.get();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        print(root);
        File png = new File("target/screenshot-" + shown.getClass().getSimpleName() + ".png");
        // The headless window is never given a size of its own, so the view is measured and laid
        // out at exactly 480 by 800 before it is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. An invisible view is skipped together with all of its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with empty text are left out, so only text the user can read gets printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
