/*
 * Row screen for queued bills of delivery, with the target store and position panels hidden.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class BillsOfDeliveryQueueDocRowActivity extends BaseQueueDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panels are hidden only after the base has set up a row; with no row, nothing further
        // runs.
        if (row == null) return;
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }

    @Override
    protected void validateWhenOKClicked() {
        super.validateWhenOKClicked();
    }
}
