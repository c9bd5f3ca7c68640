/*
 * Checks that the app's launcher intent targets the login screen, and that this screen starts
 * showing the user-name, password and sign-in controls plus a visible version label containing
 * 1.0.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the test follows the manifest's
        // launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(LoginActivity.class, type);

        // setup() brings the activity to the visible state before its views are checked.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        assertTrue(activity.findViewById(R.id.username).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
        TextView version = (TextView) activity.findViewById(R.id.lblVersion);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertTrue(version.getText().toString().contains("1.0"));
    }
}
