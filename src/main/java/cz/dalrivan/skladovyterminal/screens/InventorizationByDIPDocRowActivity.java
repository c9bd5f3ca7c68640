/*
 * Edits one row of a partial inventory protocol and writes it to temporary storage. onCreate locks
 * the source store, lets a new row pick its store card, prefills the source store from the header
 * and shows the source position only for logistic stores. The store card and batch pickers get
 * their inputs through the shared Globals.IntentParams, which is cleared before each use. On OK,
 * validation either reports the first problem or saves the whole header. A failed save restores
 * the row from a copy taken just before it.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchInvSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;

import java.math.BigDecimal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventorizationByDIPDocRowActivity extends BaseQueueDocRowActivity {
    /**
     * Copy of the row taken before saving, put back by revertChanges if the save fails.
     */
    Models.DocDetailRow backupRow;
    /**
     * Keeps row.IsNew as seen in onCreate, so saving and reverting know whether the row must be
     * added to or taken out of the header's list.
     */
    private boolean rowIsNew;

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationByDIP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (row == null) return;
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
        pnQuantityOrig.setVisibility(View.GONE);
        // The source store is fixed: its panel loses its click handler and its icon is hidden.
        pnStoreFrom.setOnClickListener(null);
        ivStoreFrom.setVisibility(View.GONE);


        if(row.IsNew) {
            rowIsNew = true;
            pnStoreCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");
                    Intent intent = new Intent(InventorizationByDIPDocRowActivity.this, StoreCardSelectionActivity.class);
                    // IntentParams is cleared first, so nothing left over from another screen
                    // reaches the picker.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleId());
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_DOC_ID, row.header.ID);
                    startActivity(intent);
                }
            });
            registerForContextMenu(pnStoreCard);


            //předvyplnění skladem odkud
            row.new_StoreFromCode = row.header.StoreCode;
            row.new_StoreFrom_ID = row.header.Store_ID;
            row.new_StoreFromIsLogistic = row.header.StoreIsLogistic;
        }
        else {
            // An existing row keeps its store card, so the icon is hidden and no picker is wired.
            ivStoreCard.setVisibility(View.GONE);
        }

        // A source position is asked for only in a logistic store.
        if(row.new_StoreFromIsLogistic){
            pnPositionFrom.setVisibility(View.VISIBLE);
        }
        else {
            pnPositionFrom.setVisibility(View.GONE);
        }

        pnBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a logistic store the position is passed to the batch picker, so the picker is
                // not opened until a position is set.
                if(row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()){
                    toast(R.string.error_position_from_not_entered);
                    return;
                }
                rollSelectionInfo = new Models.RollSelectionInfo("SB", null, "", true);
                Intent intent = new Intent(InventorizationByDIPDocRowActivity.this, StoreBatchInvSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.new_StorePositionFrom_ID);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void validateWhenOKClicked() {
        // The checks run in order and only the first failing one is reported, with focus sent back
        // to the barcode field. For example, a serial-number card with its batch set and quantity
        // 2 passes the positive-quantity check and then fails the one-piece check. Quantity 0
        // stops at the positive check.
        if(row.new_StoreCard_ID.isEmpty()){
            toast(R.string.error_storecard_not_entered);
            edBarcode.requestFocus();
        }
        else if(row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()){
            toast(R.string.error_position_from_not_entered);
            edBarcode.requestFocus();
        }
        else if (row.new_StoreCardCategory==Globals.cStoreCardCategory_WithStoreBatches && row.new_StoreBatch_ID.isEmpty()){ //Lot
            toast(R.string.error_batch_not_entered);
            edBarcode.requestFocus();
        }
        else if (row.new_StoreCardCategory==Globals.cStoreCardCategory_WithSerialNumbers && row.new_StoreBatch_ID.isEmpty()){ //SerNum
            toast(R.string.error_serial_number_not_entered);
            edBarcode.requestFocus();
        }
        else if (row.new_UnitQuantity.signum() <= 0){
            toast(R.string.error_quantity_zero_or_negative);
            edBarcode.requestFocus();
        }
        else if (row.new_StoreCardCategory==Globals.cStoreCardCategory_WithSerialNumbers && row.new_UnitQuantity.compareTo(BigDecimal.ONE) >0){
            toast(R.string.error_serial_number_quantity);
            edBarcode.requestFocus();
        }
        else { //všechno je OK, uložení do dočasného úložiště
            saveToTemporaryStorage();
        }
    }

    private void saveToTemporaryStorage(){
        // The copy is taken before the row is changed, so a revert gets the values as they were
        // before OK.
        backupRow = row.clone();
        if(rowIsNew) {
            // A new row joins the header's list here so the saved header includes it.
            row.header.rows.add(row);
        }
        row.Processed = true;
        row.helpFieldsToMainFields();
        showProgress(true);
        // The whole header is sent under its temporary ID; only a successful response closes the
        // screen.
        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                // A failed call, an error response and an exception all restore the row before
                // reporting.
                revertChanges();
                onRESTFailure(call, t, false);
            }

            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        revertChanges();
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Throwable ex) {
                    revertChanges();
                    onRESTFailure(call, ex, false);
                }
            }
        });
    }

    /**
     * Puts back the copy taken before saving in the row's place in the header's list; a new row
     * is taken out of the list again.
     */
    private void revertChanges(){
        // This runs while row still refers to the saved instance, so indexOf finds the slot for
        // the backup.
        row.header.rows.set(row.header.rows.indexOf(row), backupRow);
        // From here the screen works on the backup, with the values from before the save.
        row = backupRow;
        if(rowIsNew) {row.header.rows.remove(row);}
    }
}
