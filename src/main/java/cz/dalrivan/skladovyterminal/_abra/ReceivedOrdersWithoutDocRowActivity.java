/*
 * Row editor for received orders without a document. Batch, serial number and position entry are
 * switched off, any available quantity is accepted, and only the store-from panel stays visible.
 * Barcodes and store lookups keep the base behaviour.
 */
package cz.dalrivan.skladovyterminal._abra;

import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

/**
 * Specific unused rows.
 * The specific fields are hidden in the onCreate () method.
 */
public class ReceivedOrdersWithoutDocRowActivity extends BaseWithoutDocRowActivity {

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean enterBatchAndSerNumber() {
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean enterPosition() {
        return false;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtReceivedOrder;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isQuantityAvailable(Models.AvailableQuantity availableQuantity) {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may leave row null. In that case the panels are not touched.
        if (row == null) return;

        // The initial layout is set once, then the refresh-time rules are applied on top of it.
        setVisual();

        updateVisuals();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void updateVisuals() {
        // These panels are hidden again after every base refresh.
        super.updateVisuals();

        pnPositionFrom.setVisibility(View.GONE);
        pnBatch.setVisibility(View.GONE);
        pnSerNums.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------
    private void setVisual() {
        // The "to" panels are hidden here only, not on each refresh.
        pnStoreFrom.setVisibility(View.VISIBLE);
        pnPositionFrom.setVisibility(View.GONE);
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);

        pnBatch.setVisibility(View.GONE);
        pnSerNums.setVisibility(View.GONE);
    }
}
