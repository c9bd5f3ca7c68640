/*
 * Edits or adds one receipt-card row that has no source document row and saves the whole header to
 * temporary storage. onCreate hides the source store and position panels and lets the user pick a
 * batch for the chosen store card. validateWhenOKClicked runs its checks in a fixed order and
 * stops at the first failure. If every check passes, it calls saveToTemporaryStorage, after a
 * confirmation when the card uses batches but none is chosen. A failed save puts back a copy of
 * the row taken before the save and keeps the screen open.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiptCardsWithoutDocRowActivity extends BaseWithoutDocRowActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtReceiptCard;
    }

    @Override
    protected boolean requireStoreBatchEntering() {
        return false;
    }

    /**
     * Undoes the changes made by saveToTemporaryStorage. It swaps the restored copy into the
     * current row's slot in header.rows and makes it the current row. If the copy is marked new,
     * it is removed from the list again, which undoes the add done for a new row.
     */
    private void revertChanges(Models.DocDetailRow backupRow) {
        int oldRowIndex = row.header.rows.indexOf (row);
        row.header.rows.set(oldRowIndex, backupRow);
        row = backupRow;
        if (row.IsNew) row.header.rows.remove (row);
    }

    private void saveToTemporaryStorage() {
        // The copy is taken before any change, so any failure below can restore the row as it was.
        final Models.DocDetailRow backupRow = row.clone();
        // A new row only joins the header here, because the whole header is what gets uploaded.
        if (row.IsNew) row.header.rows.add (row);
        row.Processed = true;
        row.helpFieldsToMainFields();
        showProgress(true);
        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        // The screen closes only after the server has accepted the update.
                        finish();
                    }
                    else {
                        revertChanges(backupRow);
                        // The error body text is shown as the alert message after the row has been
                        // restored.
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                }
                catch (Throwable t) {
                    // A fault while the reply is handled, such as reading the error body, also
                    // restores the row.
                    revertChanges(backupRow);
                    onRESTFailure(call, t, false);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                revertChanges(backupRow);
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Only the target store panel is shown, so a receipt has a destination and no source.
     */
    private void setVisual() {
        pnStoreFrom.setVisibility(View.GONE);
        pnPositionFrom.setVisibility(View.GONE);
        pnStoreTo.setVisibility(View.VISIBLE);
    }

    @Override
    protected Call<Models.AvailableQuantity> getWithoutDocRowCheckAvailabilityResponseCall(Models.DocDetailRow row) {
        // The check runs against the target store. The sign argument is the direction of the
        // change from the original quantity. For example, new 5 against original 3 gives 1, new 2
        // against 3 gives -1, and equal quantities give 0. An empty batch or target position ID is
        // sent as Globals.nullOID.
        return RESTConnection.getService().availableQuantity(
            row.new_StoreTo_ID,
            row.new_StoreCard_ID,
            Globals.nullOID,
            row.new_UnitQuantity,
            row.new_UnitQuantity.subtract(row.UnitQuantityOrig).signum(),
            row.new_StoreBatch_ID.isEmpty() ? Globals.nullOID : row.new_StoreBatch_ID,
            row.new_StorePositionTo_ID.isEmpty() ? Globals.nullOID : row.new_StorePositionTo_ID
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there is no row, nothing is wired up.
        if (row == null) return;

        setVisual();

        pnBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A batch list needs a store card to filter by, so picking a batch first only
                // shows a toast.
                if (row.new_StoreCard_ID.isEmpty()) toast (R.string.error_storecard_not_entered);
                else {
                    rollSelectionInfo = new Models.RollSelectionInfo("SB", null, "");
                    Intent intent = new Intent(ReceiptCardsWithoutDocRowActivity.this, StoreBatchSelectionActivity.class);
                    // Clearing first keeps earlier screens' parameters from reaching the batch
                    // selection. The chosen batch comes back under the REQUEST_STOREBATCH request
                    // code.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put (Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put (Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                    startActivityForResult(intent, Globals.REQUEST_STOREBATCH);
                }
            }
        });
    }

    @Override
    protected void validateWhenOKClicked() {
        // Checks run in order: target store, source and target positions for logistic stores,
        // store card, duplicate card, batch, serial numbers, then quantity. Only the first failing
        // check is reported.
        if (row.new_StoreTo_ID.isEmpty()) {
            toast(R.string.error_store_to_not_entered);
            edBarcode.requestFocus();
        }
        else
            if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
                toast(R.string.error_position_from_not_entered);
                edBarcode.requestFocus();
            }
            else
                if (row.new_StoreToIsLogistic && row.new_StorePositionTo_ID.isEmpty()) {
                    toast(R.string.error_position_to_not_entered);
                    edBarcode.requestFocus();
                }
                else
                    if (row.new_StoreCard_ID.isEmpty()) {
                        toast(R.string.error_storecard_not_entered);
                        edBarcode.requestFocus();
                    }
                    else {
                        boolean batchNotFoundButTemporaryEntered = false;
                        if (!isDuplicateRowOfSameStoreCardAllowed()) {
                            for (Models.DocDetailRow r : row.header.rows) {
                                // Other rows are compared by their saved StoreCard_ID against this
                                // row's edited new_StoreCard_ID. The row itself is skipped by
                                // reference.
                                if ((r != row) && (r.StoreCard_ID.equals(row.new_StoreCard_ID))) {
                                    toast(R.string.error_multiple_rows_with_same_storecard);
                                    edBarcode.requestFocus();
                                    return;
                                }
                            }
                        }
                        if ((row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches) && (row.new_StoreBatch_ID.isEmpty())) {
                            //Šarže nevybrána
                            if (requireStoreBatchEntering()) {
                                toast(R.string.error_batch_not_entered);
                                edBarcode.requestFocus();
                                return;
                            }
                            if (!row.new_HasStoreBatchStructure) {
                                //Žádná šarže není založena
                                toast(R.string.error_no_storebatch_structure);
                                edBarcode.requestFocus();
                                return;
                            }
                            else batchNotFoundButTemporaryEntered = true;
                        }
                        // The serial-number count must equal the whole-number part of the
                        // quantity. For example, quantity 3 needs three serial numbers, and 2.5
                        // needs two.
                        if ((row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers) && (row.sernums.size() != row.new_UnitQuantity.intValue())) {
                            toast(R.string.error_sernums_not_entered);
                            edBarcode.requestFocus();
                        }
                        else {
                            // Zero passes only when isZeroQuantityAllowed is true. Negative
                            // quantities fail in both cases.
                            if (isZeroQuantityAllowed()) {
                                if (row.new_UnitQuantity.signum() < 0) {
                                    toast(R.string.error_quantity_negative);
                                    edQuantity.requestFocus();
                                    return;
                                }
                            }
                            else if (row.new_UnitQuantity.signum() <= 0) {
                                toast(R.string.error_quantity_zero_or_negative);
                                edQuantity.requestFocus();
                                return;
                            }
                            if (batchNotFoundButTemporaryEntered) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setTitle(R.string.title_alert_no_storebatch);
                                builder.setMessage(R.string.message_alert_no_storebatch);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        saveToTemporaryStorage();
                                    }
                                });
                                // Choosing "no" only closes the dialog, and the row stays unsaved
                                // on the screen.
                                builder.setNegativeButton(R.string.no, null);
                                builder.show();
                            }
                            else {
                                saveToTemporaryStorage();
                            }
                        }
                    }
    }
}
