/*
 * Exercises the login screen against the stub server. A correct login opens the menu with the
 * user's module buttons, and a rejected login leaves an error on the user-name field and starts no
 * screen. Empty fields are refused before anything is sent. A reply naming a newer version shows
 * an update dialog whose positive button fires a browser intent. failedLogin is the shared path
 * for rejections from the server and returns once the error appears.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.BaseScreens.dialogMessage;
import static cz.dalrivan.skladovyterminal.BaseScreens.dialogTitle;
import static cz.dalrivan.skladovyterminal.BaseScreens.press;
import static cz.dalrivan.skladovyterminal.BaseScreens.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ServerTestBase {
    @Test
    public void rightPasswordOpensTheMenuWithTheUsersModules() throws Exception {
        // dobr must get 12 buttons; only Button children of TableRows count, so other views in the
        // table are ignored.
        MainMenuActivity menu = login("dobr", "dobr");
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        int buttons = 0;
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow)
                for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
                    if (((TableRow) table.getChildAt(i)).getChildAt(j) instanceof Button) buttons++;
        assertEquals(12, buttons);
        // A successful login also leaves a non-empty subtitle on the menu's action bar.
        assertTrue(menu.getSupportActionBar().getSubtitle().length() > 0);
    }

    /** Fills the login form, signs in and waits until the server's answer shows on the user-name field. */
    private static LoginActivity failedLogin(String user, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        EditText userName = (EditText) login.findViewById(R.id.username);
        // Waits until the server's reply sets an error; by then no next activity may have been
        // started.
        waitFor(() -> userName.getError() != null);
        assertNull(shadowOf(login).getNextStartedActivity());
        return login;
    }

    @Test
    public void wrongPasswordShowsTheCredentialsError() throws Exception {
        LoginActivity login = failedLogin("admin", "wrong");
        assertEquals(string(R.string.error_incorrect_username_and_password),
                ((EditText) login.findViewById(R.id.username)).getError().toString());
    }

    @Test
    public void wrongApiUserInTheSettingsShowsTheApiError() throws Exception {
        // Stores the API user name in MY_PREFS, where the app reads it; commit writes
        // synchronously, so the login below sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
                .putString("API_USERNAME", "nobody").commit();
        LoginActivity login = failedLogin("admin", "admin");
        assertEquals(string(R.string.error_incorrect_username_and_password_for_api),
                ((EditText) login.findViewById(R.id.username)).getError().toString());
    }

    @Test
    public void emptyFieldsShowTheRequiredErrorsAndSendNothing() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.sign_in_button);
        // Each empty field gets its own required error.
        assertEquals(string(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals(string(R.string.error_field_required_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        // No login task started: the form stays, no progress, no next screen.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnContent).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginReplyWithAnUpdateUrlShowsTheUpdateDialogInsteadOfTheMenu() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // For these credentials the stub server replies with version 2.0 and a download address,
        // and the dialog message is formatted with that version.
        type(login, R.id.username, "update");
        type(login, R.id.password, "update");
        click(login, R.id.sign_in_button);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.title_alert_update), dialogTitle());
        assertEquals(String.format(string(R.string.message_alert_update), "2.0"), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The positive button starts an ACTION_VIEW intent for the update package and leaves the
        // login screen open.
        press(android.R.id.button1);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://update.example/skladovyterminal-2.0.apk", browser.getDataString());
        assertTrue(!login.isFinishing());
    }
}
