/*
 * Checks the Support menu item on two screens, answering its dialog with the positive button,
 * android.R.id.button1. With the support package absent, confirming starts an ACTION_VIEW intent
 * for that package's store page. With the package and its launcher activity registered in
 * Robolectric's package manager, confirming starts that activity instead.
 */
package cz.dalrivan.skladovyterminal;

import static cz.dalrivan.skladovyterminal.BaseScreens.chooseMenuItem;
import static cz.dalrivan.skladovyterminal.BaseScreens.dialogTitle;
import static cz.dalrivan.skladovyterminal.BaseScreens.press;
import static cz.dalrivan.skladovyterminal.BaseScreens.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import cz.dalrivan.skladovyterminal.base.LoginActivity;
import cz.dalrivan.skladovyterminal.base.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Support menu item of every BaseScreenActivity screen. */
public class SupportTest extends ServerTestBase {
    /**
     * The package that both the store link and the launcher lookup are built from.
     */
    private static final String QUICKSUPPORT = "com.teamviewer.quicksupport.market";

    @Test
    public void supportOpensTheStorePageWhenTheSupportAppIsMissing() throws Exception {
        // Started directly, without logging in, so the item is tested before sign-in too.
        LoginActivity login = start(LoginActivity.class, new Intent());
        chooseMenuItem(login, R.id.action_support);
        assertEquals(string(R.string.title_alert_support), dialogTitle());
        press(android.R.id.button1);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + QUICKSUPPORT, store.getDataString());
    }

    @Test
    public void supportLaunchesTheInstalledSupportApp() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = QUICKSUPPORT;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = QUICKSUPPORT;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = QUICKSUPPORT;
        launcher.activityInfo.name = QUICKSUPPORT + ".MainActivity";
        launcher.activityInfo.applicationInfo = app.applicationInfo;
        // Both registrations are needed: installPackage makes the package known, and the
        // ResolveInfo answers the launcher query limited to that package, so the started component
        // is the one asserted below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(QUICKSUPPORT), launcher);

        MainMenuActivity menu = login("admin", "admin");
        chooseMenuItem(menu, R.id.action_support);
        press(android.R.id.button1);
        // getNextStartedActivity returns and removes the first intent the menu started.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(QUICKSUPPORT, started.getComponent().getPackageName());
        assertEquals(QUICKSUPPORT + ".MainActivity", started.getComponent().getClassName());
    }
}
