/*
 * Checks that a tap on IdlingResourceTestActivity's text ends as "OK" when the stub server answers
 * late, and as "FAIL" when the saved server address has no listener. Both tests depend on an
 * earlier screen having set up the connection: a login in the first, a started LoginActivity in
 * the second. tapAndWait drives the main looper by hand until the text leaves "Test" or the time
 * runs out. It then checks that the tap created no new RESTConnection.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.RESTConnection;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * IdlingResourceTestActivity asks idlingResourceTest(15): the stub answers after 15 s. The activity
 * reads the connection that an earlier screen set up (it is no BaseScreenActivity).
 */
public class IdlingResourceTest extends ServerTestBase {
    private static String tapAndWait(long millis) throws Exception {
        IdlingResourceTestActivity activity = start(IdlingResourceTestActivity.class, new Intent());
        TextView text = (TextView) activity.findViewById(R.id.text);
        int before = RESTConnection.count;
        text.performClick();
        // Polls until the label changes from "Test" or the deadline passes. Idling runs callbacks
        // posted to the main thread, and the sleep lets the background request progress between
        // checks.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && text.getText().toString().equals("Test"); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle applies a result posted after the final check, so the returned text is
        // settled even when the loop ended on time.
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must leave RESTConnection.count unchanged, so the activity works on the
        // connection that already exists.
        assertEquals(before, RESTConnection.count);
        return text.getText().toString();
    }

    @Test
    public void tapShowsOkAfterTheServerAnswers() throws Exception {
        login("admin", "admin"); // the login's 30 s timeouts outlast the 15 s answer
        assertEquals("OK", tapAndWait(25000));
    }

    @Test
    public void tapShowsFailWhenTheServerCannotBeReached() throws Exception {
        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket leaves that port
        // with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes the preference synchronously, so LoginActivity sees the unreachable
        // address when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit()
                .putString("API_URL", "http://127.0.0.1:" + closedPort + "/SKLAD/SkladTerm/").commit();
        start(LoginActivity.class, new Intent()); // the app's start reads the saved settings
        assertEquals("FAIL", tapAndWait(10000));
    }
}
