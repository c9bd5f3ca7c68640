/*
 * Tests SettingsActivity as reached from the login screen's options menu. It covers loading saved
 * values, saving typed ones so the next login request uses them, demo values and the login
 * screen's DEMO label, filling fields from a scanned QR code, and mailing the device ID. The
 * preferences live in MY_PREFS, the store ServerTestBase fills with the stub's URL and the demo
 * user before each test, so an untouched value reads as those.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.BaseScreens.chooseMenuItem;
import static cz.dalrivan.skladovyterminal.BaseScreens.dialogMessage;
import static cz.dalrivan.skladovyterminal.BaseScreens.dialogTitle;
import static cz.dalrivan.skladovyterminal.BaseScreens.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;
import cz.dalrivan.skladovyterminal.base.SettingsActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The Settings screen, opened from the login screen's menu. */
public class SettingsTest extends ServerTestBase {
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static SettingsActivity openSettings(LoginActivity login) throws Exception {
        chooseMenuItem(login, R.id.action_settings);
        return (SettingsActivity) next(login);
    }

    /** Delivers a QR scan to the screen as zxing's CaptureActivity returns it. */
    private static void scan(SettingsActivity settings, String contents) {
        // The scan button must start an activity for result with zxing's request code. The result
        // then carries the scanned text in the SCAN_RESULT extra, as zxing's capture screen
        // returns it.
        click(settings, R.id.btnScanQRCode);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /**
     * The port of a ServerSocket that was just closed is saved first. The login can then reach the
     * stub only if the values saved on the settings screen replace it without a restart.
     */
    @Test
    public void savedSettingsCarryTheNextRequest() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs().edit().putString("API_URL", "http://127.0.0.1:" + closedPort + "/SKLAD/SkladTerm/")
                .putString("API_USERNAME", "nobody").putString("API_PASSWORD", "nothing").commit();
        LoginActivity login = start(LoginActivity.class, new Intent());
        SettingsActivity settings = openSettings(login);
        assertEquals("nobody", text(settings, R.id.edUserName));

        String url = server.getBaseUrl();
        type(settings, R.id.edURL, url.substring(0, url.length() - 1)); // the trailing "/" is added on save
        type(settings, R.id.edUserName, "demo");
        server.getWarehouse().apiPassword = "demo-pass?";               // "demo:demo-pass?" encodes with a '/'
        type(settings, R.id.edPassword, "demo-pass?");
        chooseMenuItem(settings, R.id.action_save);
        assertTrue(settings.isFinishing());
        // The saved URL equals the stub's, with the trailing slash restored.
        assertEquals(url, prefs().getString("API_URL", ""));
        assertEquals("demo", prefs().getString("API_USERNAME", ""));
        assertEquals("demo-pass?", prefs().getString("API_PASSWORD", ""));

        // Back on the login screen the login reaches the stub with the saved API user.
        type(login, R.id.username, "admin");
        type(login, R.id.password, "admin");
        click(login, R.id.sign_in_button);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoButtonFillsTheDemoValuesCancelKeepsTheSavedOnesAndSavedTheyShowTheDemoLabel() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        SettingsActivity settings = openSettings(login.get());
        click(settings, R.id.btnDemoValues);
        assertEquals("https://ws.example:8443/SKLAD/SkladTerm/", text(settings, R.id.edURL));
        assertEquals("demo", text(settings, R.id.edUserName));
        assertEquals("PASSWORD_PLACEHOLDER", text(settings, R.id.edPassword));
        chooseMenuItem(settings, R.id.action_cancel);
        assertTrue(settings.isFinishing());
        assertEquals(server.getBaseUrl(), prefs().getString("API_URL", ""));
        // Cancelling keeps the stub's URL, and the login screen shows no DEMO label.
        assertEquals(View.GONE, login.get().findViewById(R.id.lblDEMO).getVisibility());

        settings = openSettings(login.get());
        click(settings, R.id.btnDemoValues);
        chooseMenuItem(settings, R.id.action_save);
        // The login screen updates the label from the saved values when it resumes.
        login.pause().resume();
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.lblDEMO).getVisibility());
    }

    @Test
    public void scannedQrCodeFillsTheFieldsAndMalformedCodeShowsAnError() throws Exception {
        SettingsActivity settings = openSettings(start(LoginActivity.class, new Intent()));
        // The QR code holds a JSON object with URL, login and password keys.
        scan(settings, "{\"URL\": \"http://10.0.0.5:8080/SKLAD/SkladTerm/\", \"login\": \"sklad\", \"password\": \"tajne\"}");
        assertEquals("http://10.0.0.5:8080/SKLAD/SkladTerm/", text(settings, R.id.edURL));
        assertEquals("sklad", text(settings, R.id.edUserName));
        assertEquals("tajne", text(settings, R.id.edPassword));
        // nothing is stored before Save
        assertEquals("demo", prefs().getString("API_USERNAME", ""));

        scan(settings, "not a settings code");
        assertEquals(string(R.string.error), dialogTitle());
        // The error dialog names the parsing exception, and the fields keep the values from the
        // previous scan.
        assertTrue(dialogMessage(), dialogMessage().contains("JsonSyntaxException"));
        assertEquals("sklad", text(settings, R.id.edUserName));
    }

    @Test
    public void sendDeviceIdStartsAMailWithTheDeviceId() throws Exception {
        // ANDROID_ID is set and Globals.DeviceID is emptied, so the ID in the mail is the one set
        // here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Globals.DeviceID = "";
        SettingsActivity settings = openSettings(start(LoginActivity.class, new Intent()));
        click(settings, R.id.btnSendDeviceID);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mailto data is decoded before checking that its body is the send_email_deviceid_body
        // text followed by the device ID.
        assertTrue(Uri.decode(mail.getDataString()).endsWith("&body=" + string(R.string.send_email_deviceid_body) + "a1b2c3d4"));
    }
}
