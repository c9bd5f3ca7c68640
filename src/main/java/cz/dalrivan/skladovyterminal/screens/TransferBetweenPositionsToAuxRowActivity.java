/*
 * Row screen for moving stock to an auxiliary position. After the base setup it looks up an
 * auxiliary position for the row's StoreFrom_ID with the target field selected, and removes the
 * target panel's click handler. Any lookup that goes through getStorePositionInfo is steered to
 * the source field.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;

public class TransferBetweenPositionsToAuxRowActivity extends TransferBetweenPositionsRowActivity {

    @Override
    protected void getStorePositionInfo(String pStorePosition_ID) {
        mPositionTarget = "SPF";
        super.getStorePositionInfo(pStorePosition_ID);
    }


    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Without a row there is nothing to look up, and row.StoreFrom_ID below would fail.
        if (row == null) return;

        mPositionTarget = "SPT";
        getAuxStorePositionInfo(row.StoreFrom_ID);
        pnPositionTo.setOnClickListener(null);
    }


    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_transfer_between_positions_row;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferBetweenPositionsToAux;
    }
}
