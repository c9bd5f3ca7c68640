/*
 * Row editor for reference material distribution. After the base setup, the "from" store and
 * position fields are relabelled as the destination and the separate "to" panels are hidden. OK is
 * refused when the entered quantity exceeds the original one, and the available-quantity check is
 * switched off.
 */
package cz.dalrivan.skladovyterminal._abra;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;

public class RefMaterialDistributionQueueDocRowActivity extends BaseQueueDocRowActivity {
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may leave row null. In that case no relabelling is done.
        if (row == null) return;

        ((TextView) findViewById(R.id.lblStoreFrom)).setText(R.string.store_to_colon);
        ((TextView) findViewById(R.id.lblPositionFrom)).setText(R.string.position_to_colon);

        // The relabelled "from" panels carry the destination, so the real "to" panels would
        // duplicate them.
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        // Reports the reference material distribution document type.
        return Globals.DocumentType.dtRefMaterialDistribution;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean onValidateWhenOKClicked() {
        // check that quantity was not increased
        if (row.new_UnitQuantity.subtract(row.UnitQuantity).signum() > 0) {
            // Reached when the new quantity minus the original one is positive. For example, an
            // original of 5 with a new value of 6 gives 1 and is rejected, while 5 or 3 give 0 or
            // -1 and pass.
            toast(R.string.error_quantity_greater_than_orig);
            return false;
        }

        // Equal or lower quantities are accepted.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isAvailableQuantityCheckActive() {
        // Stock availability is not checked for these rows. The quantity is limited only by the
        // original value.
        return false;
    }

}
