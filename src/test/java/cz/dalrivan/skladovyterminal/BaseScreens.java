/*
 * Static Robolectric helpers for the base-screen tests: they resolve string resources, read the
 * latest dialog's title and message, press its buttons and choose options-menu items. Every dialog
 * helper goes through dialog(), so each one fails the test when no dialog has been shown or when
 * the latest one is already closed.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the base-screen tests: the app's alert dialogs and options menus. */
final class BaseScreens {
    private BaseScreens() {
    }

    /**
     * Resolves the string against the test application, so it needs no activity.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The alert showing now (support AlertDialog: title R.id.alertTitle, text android.R.id.message). */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        return dialog;
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog button: android.R.id.button1 positive, button2 negative. */
    static void press(int button) {
        assertTrue(dialog().findViewById(button).performClick());
        // Idles the main looper so that anything the click posted to the main thread has run
        // before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the screen's options menu, as the menu the screen builds holds it. */
    static void chooseMenuItem(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Each call fills a fresh RoboMenu through the screen's own onCreateOptionsMenu.
        // onOptionsItemSelected must return true, meaning the screen handled the item, or the test
        // fails.
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("no menu item", item);
        assertTrue(activity.onOptionsItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
