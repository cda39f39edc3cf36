package com.eltevio.radio.mobile.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eltevio.radio.mobile.android.service.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.Base64;

import server.RadioListServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part as a device would: a connected network, a signing certificate on the
 * app's package, the stand-in radio list server on this machine's loopback, and RadioService
 * created for the screens that bind it.
 */
public final class TestHost {
    private static RadioListServer server;

    private TestHost() {
    }

    public static Context setUp() throws IOException {
        Context context = InstrumentationRegistry.getInstrumentation().getTargetContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network lets the app's connectivity checks pass.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // The certificate replaces the package's signatures, so signature checks see a signed app.
        info.signatures = new Signature[]{new Signature(certificate())};
        startServer();
        // One service is created here, and its binder answers every bindService for RadioService.
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                service.onBind(new Intent(app, RadioService.class)));
        return context;
    }

    /**
     * Runs the main looper, its clock 50 ms ahead each turn, while background threads work, until
     * the condition holds or 30 s have passed; tells whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 30000 ms limit is real time; each turn also moves the looper clock ahead 50 ms.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is synchronized with stopServer and does nothing while a server is running.
     */
    public static synchronized void startServer() throws IOException {
        // The app's list address names the default port; another run on this machine may hold it
        // for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = RadioListServer.start(RadioListServer.DEFAULT_PORT);
            } catch (BindException e) {
                // It gives up after 600 retries 500 ms apart, about 5 minutes, and rethrows the
                // bind failure.
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    // On interruption it gives up with the bind failure rather than the
                    // interruption.
                    throw e;
                }
            }
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Clearing the field lets the next startServer start a fresh server.
            server = null;
        }
    }

    private static byte[] certificate() throws IOException {
        try (InputStream in = TestHost.class.getResourceAsStream("/signing-cert.pem")) {
            String pem = new String(in.readAllBytes(), "US-ASCII");
            // The PEM armour lines are removed, and the MIME decoder skips the line breaks between
            // the base64 lines.
            return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        }
    }
}
