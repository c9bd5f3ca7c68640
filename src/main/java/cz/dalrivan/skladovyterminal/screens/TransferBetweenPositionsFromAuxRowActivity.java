/*
 * Row editor whose source position is filled in automatically and locked: on create it asks for
 * the aux position of the row's source store. Later barcode lookups are aimed at the target
 * position instead.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;

public class TransferBetweenPositionsFromAuxRowActivity extends TransferBetweenPositionsRowActivity {
    @Override
    protected void getStorePositionInfo(String barcode) {
        // Every scanned position is first aimed at "SPT", so scans never replace the locked source
        // position.
        mPositionTarget = "SPT";
        super.getStorePositionInfo(barcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (row == null) return;
        // "SPF" is set only for this first lookup, before the source panel's click handler is
        // removed.
        mPositionTarget = "SPF";
        getAuxStorePositionInfo(row.StoreFrom_ID);
        pnPositionFrom.setOnClickListener(null);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferBetweenPositionsFromAux;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_transfer_between_positions_row;
    }
}
