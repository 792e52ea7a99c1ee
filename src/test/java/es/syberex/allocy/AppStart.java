/*
 * Starts the app the way a device's launcher would and records what it shows. The server runs on a
 * port the OS picks, and both the port and the database seed are handed to the app through system
 * properties before any app code reads them. The androidx startup provider is run by hand so its
 * initializers exist before the launcher activity is created and resumed. The main looper is then
 * pumped for a fixed time so that background replies land. After that, the visible texts are
 * printed depth-first and the decor view is drawn to a PNG.
 */
package es.syberex.allocy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import es.syberex.allocy.core.newLaunchActivity;
import stub.server.VendorServer;

/**
 * The app's start under its host, Robolectric (README: "Start the app"). It plays the host's part only: the
 * vendor's server stand-in on a free loopback port, the app's server setting pointed at it, the Firebase
 * database stand-in seeded from the same data file, then the launcher activity from the real manifest. It
 * stores no app state, so the app starts as a new user's would. Prints the texts on screen and writes
 * target/start.png. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        VendorServer server = VendorServer.start(0, "stubs/server-data.json");
        System.setProperty("app.ws.url", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("firebase.database.seed", "stubs/server-data.json");
        Robolectric.setupContentProvider(InitializationProvider.class, "es.syberex.allocy.androidx-startup");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("es.syberex.allocy", newLaunchActivity.class.getName());
        newLaunchActivity activity = Robolectric.buildActivity(newLaunchActivity.class, launcher).setup().get();
        // This is a wall-clock wait that -Dstart.seconds can override. The default of 3 means 3000
        // ms of idling the main looper in 20 ms steps, so replies from other threads are
        // delivered.
        long seconds = Long.getLong("start.seconds", 3);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("--- texts on screen ---");
        printTexts(root);
        // The decor view is already laid out at the size set by the @Config qualifiers. Native
        // graphics mode makes draw produce real pixels rather than an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("--- screenshot: " + out.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints each shown TextView's non-empty text in tree order, and buttons count too because
     * they extend TextView. A view that is not shown prunes its whole subtree, since isShown is
     * also false for the children of a hidden parent.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
