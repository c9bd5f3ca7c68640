/*
 * Row-editing screen for product reception. It caps the entered quantity at the row's original
 * quantity, turns off the store-batch requirement and the available-quantity check, and relabels
 * the source store and position fields as targets. It also hides the separate target panels, so
 * the single pair of fields shows where goods go.
 */
package cz.dalrivan.skladovyterminal._swissdent;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

public class ProductReceptionQueueDocRowActivity extends BaseQueueDocRowActivity {

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtProductReception;
    }

    @Override
    protected boolean onValidateWhenOKClicked() {
        //příjem nemůže přijímat víc než co má
        int diff = row.new_UnitQuantity.subtract(row.UnitQuantity).signum();
        if(diff > 0) {
            toast(R.string.error_quantity_greater_than_orig);
            return false;
        }
        return true;
    }

    @Override
    protected boolean requireStoreBatchEntering() {
        return false;
    }

    @Override
    protected boolean isAvailableQuantityCheckActive() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a row the base class has nothing to show, so no labels or panels are changed.
        if(row == null) return;
        TextView lbl = findViewById(R.id.lblStoreFrom);
        lbl.setText(R.string.store_to_colon);
        lbl = findViewById(R.id.lblPositionFrom);
        lbl.setText(R.string.position_to_colon);
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }
}
