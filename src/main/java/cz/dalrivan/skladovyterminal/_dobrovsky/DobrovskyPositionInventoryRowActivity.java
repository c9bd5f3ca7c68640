/*
 * Edits one counted row and compares its quantity with the available quantity obtained by the base
 * row activity. isQuantityAvailable accepts only an exact match. Any mismatch goes to
 * handleQuantityAvailableError in the nested callback. That method treats a shortfall with a
 * two-step warning and an overplus with a confirmation dialog, and both paths end in appendRow. A
 * second row for the same store card is refused, while a zero count is accepted.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.Locale;

public class DobrovskyPositionInventoryRowActivity extends BaseWithoutDocRowActivity {

    protected class DobrovskyPositionInventoryRowAvailableQuantityCallback extends AvailableQuantityCallback {
        protected  DobrovskyPositionInventoryRowAvailableQuantityCallback() {
            super();
        }
        @Override
        protected void handleQuantityAvailableError(Models.AvailableQuantity avail) {

            // Counted less than available: warn once, append on the next attempt
            if (avail.Available.compareTo(row.new_UnitQuantity) > 0) {
                if (mShortfallAlertShown) {
                    appendRow();
                } else {
                    showAlert(getString(R.string.message_alert_check_inventory_shortfall, String.format(Locale.getDefault(),
                                    getString(R.string.quantity_format_nodecimals), avail.Available), row.new_UnitCode),
                            getString(R.string.title_alert_check_inventory_shortfall), false);
                    mShortfallAlertShown = true;
                    // Zeroing the quantity makes the user enter the count again rather than
                    // confirm the same number.
                    row.new_UnitQuantity = BigDecimal.ZERO;
                    updateVisuals();
                    edQuantity.requestFocus();
                }
            }

            // Example: available 10, counted 12. The dialog shows 10 as available and 2 as the
            // difference, and OK appends the row. The two comparisons are strict, so at most one
            // branch runs.
            if (avail.Available.compareTo(row.new_UnitQuantity) < 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(DobrovskyPositionInventoryRowActivity.this).create();
                alertDialog.setTitle(getString(R.string.title_alert_remove_inventory_overplus));
                alertDialog.setMessage(getString(R.string.message_alert_remove_inventory_overplus,
                        String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), avail.Available), row.new_UnitCode,
                        String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), row.new_UnitQuantity.subtract(avail.Available)),
                        row.new_UnitCode));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appendRow();
                    }
                });
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.show();
            }
        }
    }

    /**
     * Becomes true after the first shortfall alert and is not reset afterwards in this activity.
     * From then on, every shortfall appends directly.
     */
    private Boolean mShortfallAlertShown;

    @Override
    protected boolean isQuantityAvailable(Models.AvailableQuantity avail) {
        // BigDecimal.compareTo ignores scale, so 10 and 10.00 count as equal. Any other value,
        // higher or lower, is treated as not available.
        return avail.Available.compareTo(row.new_UnitQuantity) == 0;
    }

    @Override
    protected Boolean isDuplicateRowOfSameStoreCardAllowed() { return false; }

    @Override
    protected Boolean isZeroQuantityAllowed() { return true; }


    // region Row activity basic overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (row == null) return;

        // The store panel is hidden because rows take their store from the detail screen's header.
        pnStoreFrom.setVisibility(View.GONE);

        mShortfallAlertShown = false;
    }
    // endregion Row activity basic overrides


    //region Row activity advanced overrides
    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtUndefined; }

    @Override
    protected String getNumberFormatString() {
        return getString(R.string.quantity_format_nodecimals);
    }
    //endregion


    //region Ask IS for available quantity
    @Override
    protected AvailableQuantityCallback getAvailableQuantityCallbackObject() {
        // Supplies the callback that holds this module's shortfall and overplus handling.
        return new DobrovskyPositionInventoryRowAvailableQuantityCallback();
    }
    //endregion
}
