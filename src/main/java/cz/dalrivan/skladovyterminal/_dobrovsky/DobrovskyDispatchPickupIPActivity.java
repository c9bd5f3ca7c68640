/*
 * Individual-plan variant: keeps the parent's flow and start call and differs only in its menu
 * label and in the module ID under which its document is stored.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;

/*
    Metoda Výdej-Příjem (Individuální plán)
 */
public class DobrovskyDispatchPickupIPActivity extends DobrovskyDispatchPickupActivity {
    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_dobr_dispatchpickup_ip);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_DispatchPickupIP;
    }
}
