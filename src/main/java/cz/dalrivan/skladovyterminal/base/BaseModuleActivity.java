/*
 * Base for module screens: when created, it compares the installed app version name with
 * Globals.RequestedClientVersion and shows an update toast when one is set and they differ.
 * Subclasses supply the module code and the main-menu button label.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cz.dalrivan.skladovyterminal.R;

public abstract class BaseModuleActivity extends BaseScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An empty requested version skips the comparison entirely.
            if(!Globals.RequestedClientVersion.isEmpty())
                if(!getPackageManager().getPackageInfo(getPackageName(), 0).versionName.equals(Globals.RequestedClientVersion))
                    toast(R.string.message_update_available, true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected abstract String getModuleID();
    protected abstract String getMainMenuButtonText(Context ctx);
}
