/*
 * Starts the stub warehouse server and writes its URL and API credentials into the app's private
 * preferences. It then launches the activity that the manifest marks as launcher under Robolectric
 * with native graphics. After the main looper is drained, the decor view is drawn into a bitmap,
 * which is saved as a PNG, and the visible texts and hints are printed. The server is stopped in a
 * finally block, so a failure while launching or drawing still releases its port.
 */
package cz.dalrivan.skladovyterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): starts the stub server (port from -Dport, else a free one),
 * points the app at it through its saved settings as SettingsActivity saves them, launches the
 * manifest's launcher activity, saves the screen to target/start-screen.png and prints its texts.
 *   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Integer.getInteger yields the default 0 when -Dport is unset or is not an integer.
        StubServer server = StubServer.start(Integer.getInteger("port", 0));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the URL and credentials are stored before the
            // launcher activity is created below.
            context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
                    .putString("API_URL", server.getBaseUrl())
                    .putString("API_USERNAME", server.getWarehouse().apiUser)
                    .putString("API_PASSWORD", server.getWarehouse().apiPassword)
                    .commit();
            System.out.println("Stub server: " + server.getBaseUrl());

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent only names the class, so it is loaded by name; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume; idling the main looper
            // afterwards runs work already posted there before the screen is drawn.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the PNG matches the window as it
            // stands after setup.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // Creates target when the run starts from a clean checkout, so the FileOutputStream
            // can open the file.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + type.getSimpleName() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png.getAbsolutePath());
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order; isShown is false when the view or any ancestor is
     * not visible, so a hidden group's whole subtree is skipped, and empty texts and null or empty
     * hints print nothing.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("  text: " + text.getText());
            if (text.getHint() != null && text.getHint().length() > 0)
                System.out.println("  hint: " + text.getHint());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
