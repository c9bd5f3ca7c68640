/*
 * Base for the Robolectric tests that talk to the stub server. Before each test it starts a
 * StubServer, empties the app's static login state in Globals and RESTConnection, and writes the
 * server's URL and API credentials into the MY_PREFS preferences; after each test it stops the
 * server. The static helpers drive screens as a user would (type, click, scan, login). Answers
 * come from background requests, so waitFor and assertSnack idle the main looper between short
 * sleeps until they arrive.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stub server on a free port of this machine and points the app at it through its own
 * saved settings, as SettingsActivity saves them; the app's statics start empty for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getBaseUrl then carries.
        server = StubServer.start(0);
        Globals.API_URL = "";
        Globals.API_Authorization = "";
        Globals.LoggedUser_ID = "";
        Globals.VisibleModules = "";
        RESTConnection.resetConnection();
        // commit writes synchronously, so the first screen of the test already reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
                .putString("API_URL", server.getBaseUrl())
                .putString("API_USERNAME", "demo")
                .putString("API_PASSWORD", "demo-pass")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, while the app's requests run. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. Each idle runs the callbacks that the app's
        // requests have posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check, so a condition that became true during the final sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last. */
    protected static Activity next(Activity from) throws Exception {
        // Consumes the started intent; the caller must know that a start has happened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * No idle follows, so listeners posted by the text change run at the next idle.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick is true only when the view has a click listener, so a missing handler fails
        // the test here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the code into the screen's barcode field and presses Enter, as a scan does. */
    protected static void scan(Activity activity, String code) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.edBarcode);
        field.setText(code);
        // IME_ACTION_DONE runs the field's editor action listener, the path that Enter in the
        // barcode field takes.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the alert, closes it and gives its message. */
    protected static String alert() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that a later alert() waits for a new dialog instead of finding this one
        // still showing.
        dialog.dismiss();
        return message;
    }

    /** The text of the snackbar that the screen shows last, "" when none. */
    protected static String snack(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView[] found = {null};
        findSnack(activity.getWindow().getDecorView(), found);
        return found[0] == null ? "" : found[0].getText().toString();
    }

    private static void findSnack(View view, TextView[] found) {
        // Every view in the tree is visited, and a later match overwrites an earlier one, so the
        // last snackbar text in traversal order is returned.
        if (view.getId() == R.id.snackbar_text)
            found[0] = (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            findSnack(((ViewGroup) view).getChildAt(i), found);
    }

    /** Waits until the screen's newest snackbar shows the expected text, as answers arrive. */
    protected static void assertSnack(String expected, Activity activity) throws InterruptedException {
        // Up to 250 tries of 20 ms, about 5 s; snack idles the looper on every try.
        for (int i = 0; i < 250 && !expected.equals(snack(activity)); i++)
            Thread.sleep(20);
        assertEquals(expected, snack(activity));
    }

    /** Logs in through the login screen and returns the main menu it opens. */
    protected static MainMenuActivity login(String user, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        // The login screen starts the main menu only after the server has accepted the user, so
        // the start is polled.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return (MainMenuActivity) next(login);
    }
}
