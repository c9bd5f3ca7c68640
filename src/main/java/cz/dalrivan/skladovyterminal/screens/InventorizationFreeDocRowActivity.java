/*
 * Edits one row of a free inventorization document: store card, position, batch or serial numbers,
 * and counted quantity. onCreate hides the target store and original quantity panels and fixes the
 * source store to the header's. Only a new, unprocessed row may pick its store card. On OK the row
 * is validated; for serial-number cards createSerialNumbers first creates the missing serials on
 * the server. saveToTemporaryStorage then marks the row processed and writes the whole header to
 * TemporaryStorage, finishing on success and calling revertChanges on any failure. Picker screens
 * get their inputs through the shared Globals.IntentParams map, cleared before each use.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchInvSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventorizationFreeDocRowActivity extends BaseQueueDocRowActivity{
    /**
     * Copy of the row taken by saveToTemporaryStorage just before it changes anything;
     * revertChanges puts it back.
     */
    Models.DocDetailRow backupRow;
    /**
     * Set only in onCreate for a new, unprocessed row. It decides whether saving adds the row to
     * header.rows and whether reverting removes it again.
     */
    private boolean rowIsNew;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without a row nothing below can be set up, since almost every step reads or writes row.
        if (row == null) return;
        pnStoreTo.setVisibility(View.GONE);
        pnPositionTo.setVisibility(View.GONE);
        pnQuantityOrig.setVisibility(View.GONE);
        // The source store cannot be changed here: its click handler is removed and its icon
        // hidden.
        pnStoreFrom.setOnClickListener(null);
        ivStoreFrom.setVisibility(View.GONE);
        // updateVisuals at the end rewrites edQuantity from new_UnitQuantity, so that value is
        // what stays on screen.
        row.UnitQuantity = BigDecimal.ZERO; //defaultně je qtyOrig=0
        edQuantity.setText(String.format(Locale.getDefault(), getNumberFormatString(), row.UnitQuantity));
        // A processed row leaves rowIsNew false, so saving it again does not add it to header.rows
        // a second time.
        if(row.IsNew && !row.Processed){
            rowIsNew = true;
            pnStoreCard.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");
                        Intent intent = new Intent(InventorizationFreeDocRowActivity.this, StoreCardSelectionActivity.class);
                        // The map is shared across screens; clearing it keeps keys left by an
                        // earlier picker from reaching this one.
                        Globals.IntentParams.clear();
                        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleId());
                        startActivity(intent);
                    }
                }
            );
            registerForContextMenu(pnStoreCard);
            // A new row starts in the header's store, including its logistic flag, which decides
            // below whether the position panel is shown.
            row.new_StoreFromCode = row.header.StoreCode; //default hodnota
            row.new_StoreFrom_ID = row.header.Store_ID; //default hodnota
            row.new_StoreFromIsLogistic = row.header.StoreIsLogistic; //default hodnota
        }
        if(row.new_StoreFromIsLogistic){
            pnPositionFrom.setVisibility(View.VISIBLE);
        }else{
            pnPositionFrom.setVisibility(View.GONE);
        }
        pnBatch.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // In a logistic store the batch picker is refused until a source position is
                    // set.
                    if(row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()){
                        toast(R.string.error_position_from_not_entered);
                        return;
                    }
                    rollSelectionInfo = new Models.RollSelectionInfo("SB", null, "", true);
                    Intent intent = new Intent(InventorizationFreeDocRowActivity.this, StoreBatchInvSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    // The picker receives the current store, store card and position IDs from the
                    // row.
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.new_StorePositionFrom_ID);
                    startActivity(intent);
                }
            }
        );
        updateVisuals();
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationFree;
    }

    @Override
    protected void updateVisuals() {
        if(lblStoreFromValue!=null) {lblStoreFromValue.setText(row.new_StoreFromCode);}
        if(lblStoreCardCodeValue!=null) {lblStoreCardCodeValue.setText(row.new_StoreCardCode);}
        if(lblStoreCardNameValue!=null) {lblStoreCardNameValue.setText(row.new_StoreCardName);}
        if(lblPositionFromValue!=null) {lblPositionFromValue.setText(row.new_StorePositionFromCode);} //stavame i kd, že je to prázdné
        if(lblBatchValue!=null) {lblBatchValue.setText(row.new_StoreBatchName);} //stavame i kd, že je to prázdné
        if(lblUnit!=null) {lblUnit.setText(row.UnitCode);}
        if(edQuantity!=null) {edQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), row.new_UnitQuantity));}
        // Only batch cards show the batch panel and only serial-number cards show the serial
        // panel; any other category hides both.
        if(row.new_StoreCardCategory==Globals.cStoreCardCategory_WithStoreBatches){
            pnBatch.setVisibility(View.VISIBLE);
        }else{
            pnBatch.setVisibility(View.GONE);
        }
        if(row.new_StoreCardCategory==Globals.cStoreCardCategory_WithSerialNumbers){
            pnSerNums.setVisibility(View.VISIBLE);
        }else{
            pnSerNums.setVisibility(View.GONE);
        }
        // Shows the serials entered against the quantity cut to an int, e.g. 3 serials with
        // quantity 5.7 give 3 and 5.
        lblSerNumsPick.setText(String.format(Locale.getDefault(), getString(R.string.sernums_pick), row.sernums.size(), row.new_UnitQuantity.intValue()));
    }

    private void saveToTemporaryStorage() { //ulozi IsNew a Processed != 0
        // The clone is made before any change below, so a revert returns the row exactly as it was
        // before OK.
        backupRow = row.clone();
        // A new row enters the header list only now, so the header sent below includes it.
        if(rowIsNew) {row.header.rows.add(row);}
        row.Processed = true;
        // This must come before Update, which sends row.header as it stands after these steps.
        row.helpFieldsToMainFields();
        showProgress(true);
        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                // A failed request rolls the row back before the error is reported.
                revertChanges();
                onRESTFailure(call, t, false);
            }

            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        // The row stays in the header list and stays processed only on this path.
                        finish(); //goes to DocDetail
                    } else {
                        revertChanges();
                        // errorBody().string() can throw; the catch below then reverts and reports
                        // instead.
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Throwable tc) {
                    revertChanges();
                    onRESTFailure(call, tc, false);
                }
            }
        });
    }

    @Override
    protected void validateWhenOKClicked(){
        // The checks run in this order; the first one that fails shows its message, focuses the
        // barcode field and returns without saving.
        if(row.new_StoreCard_ID.isEmpty()){
            toast(R.string.error_storecard_not_entered);
            edBarcode.requestFocus();
            return;}
        if(row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()){
            toast(R.string.error_position_from_not_entered);
            edBarcode.requestFocus();
            return;}
        if(row.new_StoreCardCategory== Globals.cStoreCardCategory_WithStoreBatches && row.new_StoreBatch_ID.isEmpty()){
            toast(R.string.error_batch_not_entered);
            edBarcode.requestFocus();
            return;}
        // The serial count must equal the quantity cut to an int, e.g. a quantity of 2.5 needs
        // exactly 2 serials.
        if(row.new_StoreCardCategory== Globals.cStoreCardCategory_WithSerialNumbers && row.sernums.size()!=row.new_UnitQuantity.intValue()){
            toast(R.string.error_sernums_not_entered);
            edBarcode.requestFocus();
            return;}
        // signum is -1, 0 or 1, so zero and every negative quantity are rejected.
        if(row.new_UnitQuantity.signum()<=0){
            toast(R.string.error_quantity_zero_or_negative);
            edBarcode.requestFocus();
            return;}
        if(row.new_StoreCardCategory==Globals.cStoreCardCategory_WithSerialNumbers){
            // createSerialNumbers calls saveToTemporaryStorage itself once it is done.
            createSerialNumbers();} //asynchronní volání - řádek uloží až s ID vytvořených sériových čísel
        else saveToTemporaryStorage();
    }

    /**
     * Undoes saveToTemporaryStorage. The snapshot made before saving takes the row's place in the
     * header list, and a new row is taken out of the list again.
     */
    private void revertChanges(){
        // Trace for a new row: [a, row] becomes [a, backup] after set, and remove then leaves [a].
        // The row field now refers to the snapshot, so later edits start from the state before
        // saving.
        row.header.rows.set(row.header.rows.indexOf(row), backupRow);
        row = backupRow;
        if(rowIsNew) {row.header.rows.remove(row);}
    }

    /**
     * Only serials without a SerNum_ID are new. They are sent together in one request, and the row
     * is saved once their IDs are back. If every serial already has an ID nothing is sent and the
     * row is saved at once.
     */
    private void createSerialNumbers(){
        List<Models.StoreBatchInfoHeader> serialNumbers = new ArrayList<>();
        for(Models.DocDetailRowSerNum sernum : row.sernums){
            if(sernum.SerNum_ID==null || sernum.SerNum_ID.isEmpty()){
                Models.StoreBatchInfoHeader storeBatch = new Models.StoreBatchInfoHeader();
                storeBatch.StoreCard_ID = row.new_StoreCard_ID;
                // Each new serial is sent as a store batch of the serial-number category, with its
                // name as the batch name and AuxText as the specification.
                storeBatch.StoreBatchName = sernum.SerNumName;
                storeBatch.StoreCardCategory = Globals.cStoreCardCategory_WithSerialNumbers;
                storeBatch.StoreBatchSpecification = sernum.AuxText;
                serialNumbers.add(storeBatch);
            }
        }
        Models.StoreBatchListInfoHeaders snl = new Models.StoreBatchListInfoHeaders();
        snl.serialNumbers = serialNumbers;
        // With no new serials the request is skipped.
        if(serialNumbers.size()>0){
            showProgress(true);
            RESTConnection.getService().putNewStoreBatches(snl).enqueue(new Callback<Models.StoreBatchListInfoHeaders>() {
                @Override
                public void onFailure(Call<Models.StoreBatchListInfoHeaders> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }

                @Override
                public void onResponse(Call<Models.StoreBatchListInfoHeaders> call, Response<Models.StoreBatchListInfoHeaders> response) {
                    showProgress(false);
                    try {
                        if (response.isSuccessful()) {
                            Globals.IntentParams.clear();
                            // The created list is left in the shared map under the store batch key
                            // after it is cleared.
                            Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_INFO_HEADER, response.body());
                            // IDs are matched by name: a serial whose SerNumName equals a returned
                            // StoreBatchName gets that StoreBatch_ID. Serials that share a name
                            // get the same ID, and a serial with no match keeps its old ID.
                            for(Models.StoreBatchInfoHeader created : response.body().serialNumbers)
                                for(Models.DocDetailRowSerNum sernum : row.sernums)
                                    if(sernum.SerNumName.equals(created.StoreBatchName)) sernum.SerNum_ID = created.StoreBatch_ID;
                            // The row is saved only after the IDs are filled in; on any failure
                            // here saveToTemporaryStorage has not run, so there is nothing to
                            // revert.
                            saveToTemporaryStorage();
                        } else {
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                    } catch (Exception ex) {
                        onRESTFailure(call, ex, false);
                    }
                }
            });
        } else saveToTemporaryStorage();
    }
}
