/*
 * Row editor for orders and requests without a document. It narrows BaseWithoutDocRowActivity to a
 * source store only. A scanned barcode that holds a store position is used to look up that
 * position, and the result fills the row's new "from" store fields through the nested callback.
 * Batch, serial number and position entry are switched off, any available quantity is accepted,
 * and only the store-from panel stays visible.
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
public class OrdersRequestsWithoutDocRowActivity extends BaseWithoutDocRowActivity {

    // ---------------------------------------------------------------------------------------------
    // Nested class for StorePositionInfoCallback functionality
    // ---------------------------------------------------------------------------------------------
    private class OrdersRequestsStorePositionInfoCallback extends StorePositionInfoCallback {
        // ---------------------------------------------------------------------------------------------
        @Override
        protected void iFillStorePositionFrom(Models.StorePositionInfoHeader spiHeader) {
            // Only the store data of the looked-up position is copied (ID, code and logistic
            // flag). No position field of the row is set.
            row.new_StoreFrom_ID = spiHeader.Store_ID;
            row.new_StoreFromCode = spiHeader.StoreCode;
            row.new_StoreFromIsLogistic = spiHeader.StoreIsLogistic;
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean beforeProcessBarcode(String barcode) {
        // An empty result means the barcode holds no store position.
        String storePositionID = Globals.getStorePositionIDFromBarcode(barcode);
        if (!storePositionID.isEmpty()) {
            // The lookup result reaches the row through the callback returned by
            // getStorePositionInfoCallback. Returning true reports the barcode as handled here,
            // and false leaves it to the base processing.
            getStorePositionInfo(storePositionID);
            return true;
        }

        return false;
    }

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

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        // The row editor reports dtReceivedOrder, although its detail screen reports dtUndefined.
        return Globals.DocumentType.dtReceivedOrder;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected StorePositionInfoCallback getStorePositionInfoCallback() {
        // A fresh callback instance is returned on every request.
        return new OrdersRequestsStorePositionInfoCallback();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isQuantityAvailable(Models.AvailableQuantity availableQuantity) {
        // Any available quantity passes, so no stock limit is applied to rows here.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may leave row null. In that case no panel is touched.
        if (row == null) return;

        // setVisual sets the initial panel layout once, then updateVisuals applies the
        // refresh-time rules on top of it.
        setVisual();

        updateVisuals();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        // These three panels are hidden again after the base refresh, so they stay hidden after
        // every refresh whatever the base shows.
        pnPositionFrom.setVisibility(View.GONE);
        pnBatch.setVisibility(View.GONE);
        pnSerNums.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------
    private void setVisual() {
        // Only the source store is shown. The "to" panels are hidden here once and are not touched
        // again in updateVisuals.
        pnStoreFrom.setVisibility(View.VISIBLE);
        pnPositionFrom.setVisibility(View.GONE);
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);

        pnBatch.setVisibility(View.GONE);
        pnSerNums.setVisibility(View.GONE);
    }
}
