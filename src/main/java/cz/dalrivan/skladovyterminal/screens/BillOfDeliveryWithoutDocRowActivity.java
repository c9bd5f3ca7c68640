/*
 * Row editing screen for bills of delivery without a source document, showing only the source
 * store and position panels.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class BillOfDeliveryWithoutDocRowActivity extends BaseWithoutDocRowActivity {
    private void setVisual(){
        pnStoreFrom.setVisibility(View.VISIBLE);
        pnPositionFrom.setVisibility(View.VISIBLE);
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops when the base left no row, so no panel is touched; the panel visibility is set
        // before updateVisuals runs.
        if (row == null) return;
        setVisual();
        updateVisuals();
    }
}
