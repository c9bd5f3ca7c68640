/*
 * Dispatch-pickup variant for heavy storage 8. After the parent builds the screen, it hides the
 * ration and path choices, and its start call always sends ration 3 and path 8, whatever the
 * hidden groups hold. Its own module ID keeps its stored document apart from the other variants.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

/*
    Metoda Výdej-Příjem (HeavyStorage 8)
 */
public class DobrovskyDispatchPickupHS8Activity extends DobrovskyDispatchPickupActivity {
    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_dobr_dispatchpickup_hs8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are looked up in the parent's onCreate, so they can only be hidden after super
        // returns.
        super.onCreate(savedInstanceState);

        tvRation.setVisibility(View.GONE);
        rgRation.setVisibility(View.GONE);
        tvBeginningOfPath.setVisibility(View.GONE);
        rgBeginningOfPath.setVisibility(View.GONE);
    }

    @Override
    protected Call<Models.DocDetail> getStartResponseCall(final int ration, final int path) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong)
                .dobrovskyDispatchPickupStart(3, 8, Globals.UserStore_ID);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_DispatchPickupHS8;
    }
}
