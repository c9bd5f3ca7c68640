/*
 * Reuses the transfer list screen under its own module code, so its draft is stored and loaded
 * separately, and opens TransferBetweenPositionsToAuxRowActivity for new rows.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;

public class TransferBetweenPositionsToAuxActivity extends TransferBetweenPositionsActivity {
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferBetweenPositionsToAux;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_transfer_between_positions_to_aux);
    }

    @Override
    protected Class<?> getRowActivityType() { return TransferBetweenPositionsToAuxRowActivity.class; }
}
