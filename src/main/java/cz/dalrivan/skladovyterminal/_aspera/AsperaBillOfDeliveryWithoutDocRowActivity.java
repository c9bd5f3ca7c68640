/*
 * Validates a bill-of-delivery row against the quantity the header's firm still has available in
 * its plan. A REST call keyed by the header's firm and the row's new store card returns the
 * available quantity. getSumQuantityForStoreCard then works out what the document's total for that
 * card would become after this edit. isQuantityAvailable and the error message both compare that
 * total with the availability.
 */
package cz.dalrivan.skladovyterminal._aspera;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;

import retrofit2.Call;

public class AsperaBillOfDeliveryWithoutDocRowActivity extends BaseWithoutDocRowActivity {

    //region procedury formuláře
    private BigDecimal getSumQuantityForStoreCard(Models.DocDetailRow rowDetail)
    {
        // Example: header rows hold card A with 3 and 2, the existing row with 2 is edited to 4
        // and stays on A, so the loop gives 5, minus 2 gives 3, plus 4 gives 7.
        BigDecimal result = BigDecimal.ZERO;
        for (Models.DocDetailRow row : rowDetail.header.rows)
        {
            if (row.StoreCard_ID.equals(rowDetail.new_StoreCard_ID)) {
                result = result.add(row.UnitQuantity);
            }
        }
        // The old quantity is subtracted only when the loop counted it, which means the row
        // already existed and keeps the same card.
        if (! rowDetail.IsNew) {
            if (rowDetail.StoreCard_ID.equals(rowDetail.new_StoreCard_ID)) {
                result = result.subtract(rowDetail.UnitQuantity);
            }
        }
        result = result.add(rowDetail.new_UnitQuantity);
        return result;
    }
    //endregion

    //region děděné procedury a funkce

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected String getQuantityAvailableErrorMessage(Models.AvailableQuantity data) {
        // Recomputes the same post-edit total that isQuantityAvailable used, so the message shows
        // the available quantity against the requested total.
        return getString(R.string.error_quantity_not_available_in_firm_plan, data.Available.doubleValue(), getSumQuantityForStoreCard(row).doubleValue());
    }

    @Override
    protected Call<Models.AvailableQuantity> getWithoutDocRowCheckAvailabilityResponseCall(Models.DocDetailRow rowDetail) {
        return RESTConnection.getService().getAsperaAvailableQuantityInFirmPlan(rowDetail.header.Firm_ID, rowDetail.new_StoreCard_ID);
    }

    @Override
    protected boolean isQuantityAvailable(Models.AvailableQuantity data) {
        BigDecimal sumQuantity = getSumQuantityForStoreCard(row);
        // A compareTo result above -1 means the available quantity is at least the total, so an
        // exactly matching quantity passes.
        return data.Available.compareTo(sumQuantity) > -1;
    }

    @Override
    protected void validateWhenOKClicked()
    {
        super.validateWhenOKClicked();
    }

    //endregion
}
