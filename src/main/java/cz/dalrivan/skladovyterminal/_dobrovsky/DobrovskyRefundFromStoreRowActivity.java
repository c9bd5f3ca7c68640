/*
 * Row editor for the refund-from-store screen. Every quantity counts as available, and quantities
 * are shown without decimals. The source store panel is hidden, because the detail screen copies
 * its header store into each row.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

public class DobrovskyRefundFromStoreRowActivity extends BaseWithoutDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtUndefined;
    }

    @Override
    protected boolean isQuantityAvailable(Models.AvailableQuantity availableQuantity) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base setup left no row, the method stops before touching the panel.
        if (row == null) return;
        pnStoreFrom.setVisibility(View.GONE);
    }

    @Override
    protected String getNumberFormatString() {
        return getString(R.string.quantity_format_nodecimals);
    }
}
