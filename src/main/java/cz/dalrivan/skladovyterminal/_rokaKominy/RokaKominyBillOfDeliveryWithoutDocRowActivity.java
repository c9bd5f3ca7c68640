/*
 * Edits one row of the bill of delivery described above. It hides the target-store panel and shows
 * the serial-number panel only for store cards whose category is
 * cStoreCardCategory_WithSerialNumbers. The serial-number panel opens BaseSernumsPickActivity.
 * Quantity is accepted only if the available amount covers this store card's total across the
 * whole document, with the edited row counted at its new quantity.
 */
package cz.dalrivan.skladovyterminal._rokaKominy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseSernumsPickActivity;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.Locale;

public class RokaKominyBillOfDeliveryWithoutDocRowActivity extends BaseWithoutDocRowActivity{

    /**
     * Sums UnitQuantity of the header rows already on new_StoreCard_ID. For an existing row still
     * on that card, it removes the row's old quantity, then adds the new quantity. Example: card
     * rows of 2 and 3, editing the 3 to 5, gives 2+3-3+5 = 7. For a new row the result is 2+3+5 =
     * 10.
     */
    private BigDecimal getSumQuantityForStoreCard(Models.DocDetailRow row)
    {
        BigDecimal sum = BigDecimal.ZERO;
        for(Models.DocDetailRow docRow : row.header.rows)
        {
            if(docRow.StoreCard_ID.equals(row.new_StoreCard_ID))
            {
                sum = sum.add(docRow.UnitQuantity);
            }
        }

        if(!row.IsNew) {
            if (row.StoreCard_ID.equals(row.new_StoreCard_ID))
                sum = sum.subtract(row.UnitQuantity);
        }

        sum = sum.add(row.new_UnitQuantity);

        return sum;
    }

    protected boolean isQuantityAvailable(Models.AvailableQuantity availableQuantity)
    {
        // compareTo > -1 means Available >= sum, so available 7 against a total of 7 passes.
        return availableQuantity.Available.compareTo(getSumQuantityForStoreCard(row)) > -1;
    }

    protected  Globals.DocumentType getDocumentType()
    {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing below runs if the base class provided no row.
        if (row == null) return;

        findViewById(R.id.pnStoreTo).setVisibility(View.GONE);


        View pnSerNums = findViewById(R.id.pnSerNums);
        if(pnSerNums != null) {
            if(row.new_StoreCardCategory != Globals.cStoreCardCategory_WithSerialNumbers)
                pnSerNums.setVisibility(View.GONE);

            pnSerNums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the source store is logistic, a source position must be set before
                    // picking serial numbers.
                    if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
                        toast(R.string.error_position_from_not_entered);
                        return;
                    }

                    Intent myIntent = new Intent(RokaKominyBillOfDeliveryWithoutDocRowActivity.this, BaseSernumsPickActivity.class);
                    // Clears the shared static map, then passes the row itself and the document
                    // type to the picker.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put("row", row);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_DOCUMENTTYPE, getDocumentType());
                    startActivityForResult(myIntent, Globals.REQUEST_SERNUMS);
                }
            });
        }
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        if(lblSerNumsPick != null)
        {
            // Shows picked serial count against the new quantity; intValue drops any fraction, so
            // 2.5 shows as 2.
            lblSerNumsPick.setText(String.format(Locale.getDefault(), getString(R.string.sernums_pick), row.sernums.size(), row.new_UnitQuantity.intValue()));
        }

        // Re-evaluated on every refresh because the row's store card category can change after
        // onCreate.
        if(pnSerNums != null)
            if(row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers)
                pnSerNums.setVisibility(View.VISIBLE);
            else
                pnSerNums.setVisibility(View.GONE);

    }

    @Override
    protected void validateWhenOKClicked()
    {
        super.validateWhenOKClicked();
    }

}
