/*
 * Checks main-menu behaviour after a stub-server login. A digit key starts the module numbered
 * with that digit and records its code in Globals. The logout button and Back both ask first: the
 * negative answer keeps the session, and the positive one clears Globals.LoggedUser_ID. Logout
 * then reopens the login screen, while Back only closes the menu.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.BaseScreens.dialogTitle;
import static cz.dalrivan.skladovyterminal.BaseScreens.press;
import static cz.dalrivan.skladovyterminal.BaseScreens.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyDispatchPickupHS8Activity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;

import org.junit.Test;

public class MainMenuTest extends ServerTestBase {
    @Test
    public void digitKeyOpensTheModuleWithThatNumber() throws Exception {
        MainMenuActivity menu = login("dobr", "dobr");
        // dobr's third visible module (button "2.") is DOBR_DispatchPickupHS8
        menu.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(DobrovskyDispatchPickupHS8Activity.class.getName(), started.getComponent().getClassName());
        // Both the current module code and the MODULE_CODE intent parameter must name the started
        // module.
        assertEquals("DOBR_DispatchPickupHS8", Globals.CurrentModuleCode);
        assertEquals("DOBR_DispatchPickupHS8", Globals.IntentParams.get("MODULE_CODE"));
    }

    @Test
    public void logoutAsksThenLogsOutOnTheServerAndReturnsToLogin() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        click(menu, R.id.button_logout);
        assertEquals(string(R.string.title_alert_logout), dialogTitle());
        press(android.R.id.button2); // "Ne" keeps the session
        assertFalse(menu.isFinishing());
        // After the negative answer, the logged-in ID is still set.
        assertEquals("8000000001", Globals.LoggedUser_ID);

        click(menu, R.id.button_logout);
        press(android.R.id.button1);
        waitFor(menu::isFinishing);
        // The positive answer logs out on the server, finishes the menu and starts the login
        // screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Globals.LoggedUser_ID);
    }

    @Test
    public void backAsksThenLogsOutAndClosesTheMenu() throws Exception {
        MainMenuActivity menu = login("admin", "admin");
        menu.onBackPressed();
        assertEquals(string(R.string.title_alert_exit), dialogTitle());
        assertFalse(menu.isFinishing());
        press(android.R.id.button1);
        waitFor(menu::isFinishing);
        // Unlike logout, Back starts no other screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("", Globals.LoggedUser_ID);
    }
}
