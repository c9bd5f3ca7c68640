/*
 * Row-editing screen for material distribution: on OK it refuses a new quantity above the row's
 * original one, and after the base screen is built it hides the target store and position panels.
 */
package cz.dalrivan.skladovyterminal._swissdent;

import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

public class MaterialDistributionQueueDocRowActivity extends BaseQueueDocRowActivity {

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtMaterialDistribution;
    }

    @Override
    protected boolean onValidateWhenOKClicked() {
        //distribuce nemůže přijímat víc než co má
        int diff = row.new_UnitQuantity.subtract(row.UnitQuantity).signum();
        if(diff > 0) {
            toast(R.string.error_quantity_greater_than_orig);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class set no row, the method stops before touching the panels.
        if(row == null) return;
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
    }
}
