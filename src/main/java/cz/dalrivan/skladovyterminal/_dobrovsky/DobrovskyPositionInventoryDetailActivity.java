/*
 * Lets the user count the stock on one store position. The header holds a store and a position,
 * which are set by scanning a barcode or by tapping a panel that opens a selection activity. Both
 * routes end in a REST lookup whose callback overwrites the header fields and refreshes the labels
 * through updateVisuals. Every new row copies the store and position from the header, so both are
 * locked once any row exists. Saving validates that both are set, then asks the server for the
 * position's store cards and lists any card with no row before doSave is called.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyPositionInventoryDetailActivity extends BaseWithoutDocDetailActivity {

    private TextView lblStoreFromValue;
    private TextView lblPositionFromValue;
    private EditText edBarcode;

    /**
     * Handed to the selection activity through Globals.IntentParams. onActivityResult reads its ID
     * after RESULT_OK, so this same instance must stay referenced until the result arrives. It is
     * reset to null once a successful result has been handled.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    @Override
    protected boolean getAutoNewItem() { return true; }

    @Override
    protected String getQuantityFormat() { return getString(R.string.quantity_format_nodecimals); }


    //region Master activity overrides
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_PositionInventory;
    }

    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        return new AdapterDobrovskyPositionInventoryDetailRow(this);
    }

    /**
     * Saving is permitted with zero rows. In that case onSaveClick finds no match for any card on
     * the position, so every store card is listed as not entered.
     */
    @Override
    protected boolean allowNoRowsWhenSaving() {
        return true;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtUndefined;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_dobr_position_inventory);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return DobrovskyPositionInventoryRowActivity.class;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.dobrovsky_header_position_inventory_detail;
    }

    @Override
    protected int getRowItemLayoutId() { return R.layout.standard_listview_row_doc_detail; }
    //endregion Master activity overrides


    //region Main activity data retrieval and manipulation
    private class AdapterDobrovskyPositionInventoryDetailRow extends AdapterWithoutDocDetailRow {

        AdapterDobrovskyPositionInventoryDetailRow(Context context) { super(context); }

        @Override
        protected void adjustRowItemLayout(View itemLayout) {
            super.adjustRowItemLayout(itemLayout);

            // Hides the third and fourth lines of the standard detail row layout for this module.
            itemLayout.findViewById(R.id.pnLine3).setVisibility(View.GONE);
            itemLayout.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }

        /**
         * Left empty, so this module fills no extra per-row data.
         */
        @Override
        protected void adjustRowItemLayoutData(ViewHolder holder, Models.DocDetailRow row) {
        }
    }

    /**
     * On success, takes the store from the response and clears the position. This way the header
     * never keeps a position chosen under the earlier store.
     */
    private class StoreInfoCallback implements Callback<Models.StoreInfoHeader> {
        @Override
        public void onFailure(Call<Models.StoreInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
        @Override
        public void onResponse(Call<Models.StoreInfoHeader> call, Response<Models.StoreInfoHeader> response) {
            // Progress is hidden first; through the showProgress override this also returns focus
            // to the barcode field.
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreInfoHeader storeInfo = response.body();
                    // A success with an empty body leaves the header unchanged and does not
                    // redraw.
                    if (storeInfo == null) return;

                    header.Store_ID = storeInfo.Store_ID;
                    header.StoreCode = storeInfo.StoreCode;
                    header.StorePositionFrom_ID = "";
                    header.StorePositionFromCode = "";

                    updateVisuals();
                } else {
                    // A non-success response shows the server's error body text as an alert.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                // Any exception while reading the response, including reading the error body, is
                // routed to onRESTFailure.
                onRESTFailure(call, t, false);
            }
        }
    }

    private void getStoreInfo(String storeID) {
        showProgress(true);
        RESTConnection.getService().storeInfo(storeID).enqueue(new StoreInfoCallback());
    }

    /**
     * Sets both the store and the position from the response, so scanning a position also switches
     * the header to that position's store.
     */
    private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {
        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StorePositionInfoHeader storePositionInfo = response.body();
                    if (storePositionInfo == null) return;

                    header.Store_ID = storePositionInfo.Store_ID;
                    header.StoreCode = storePositionInfo.StoreCode;
                    header.StorePositionFrom_ID = storePositionInfo.StorePosition_ID;
                    header.StorePositionFromCode = storePositionInfo.StorePositionCode;

                    updateVisuals();
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }
    }

    private void getStorePositionInfo(String storePositionID) {
        showProgress(true);
        // Passes "false" here, and this callback uses only the header fields. onSaveClick passes
        // "true" and reads the returned rows.
        RESTConnection.getService().storePositionInfo(storePositionID,"false").enqueue(new StorePositionInfoCallback());
    }
    //endregion Main activity data retrieval and manipulation


    //region Main activity basic overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblStoreFromValue = (TextView)findViewById(R.id.lblStoreFromValue);
        lblPositionFromValue = (TextView)findViewById(R.id.lblPositionFromValue);
        edBarcode = (EditText)this.findViewById(R.id.edBarcode);

        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                // Store IDs are tried first, so a barcode that yields both IDs is treated as a
                // store. Like the panels, a scan cannot change them once any row exists.
                if (isEnter && !text.isEmpty()) {
                    String extractedStoreID = Globals.getStoreIDFromBarcode(text);
                    String extractedStorePositionID = Globals.getStorePositionIDFromBarcode(text);
                    // Any recognised store or position barcode is refused once rows exist, because
                    // rows already copied the current store and position.
                    if ((!extractedStoreID.isEmpty() || !extractedStorePositionID.isEmpty()) && header.rows.size() != 0) {
                        toast(R.string.message_alert_cannot_change_store);
                    } else if (!extractedStoreID.isEmpty()) {
                        getStoreInfo(extractedStoreID);
                    } else if (!extractedStorePositionID.isEmpty()) {
                        getStorePositionInfo(extractedStorePositionID);
                    } else {
                        toast(R.string.error_barcode_not_recognized);
                    }
                    // The field is cleared after every non-empty Enter, whether the barcode was
                    // recognised or not, so the next scan starts empty.
                    v.setText("");
                    focusBarcode();
                }
                // Always returns true, so the editor action is consumed even when it was not
                // Enter.
                return true;
            }
        });

        findViewById(R.id.pnStoreFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store may only be changed while the document has no rows, matching the
                // barcode rule.
                if (header.rows.size() == 0) {
                    // A fresh selection object with an empty ID. If the selection ends without
                    // filling the ID, onActivityResult starts no lookup.
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent selectionActivity = new Intent(DobrovskyPositionInventoryDetailActivity.this, StoreSelectionActivity.class);
                    // IntentParams is a shared static map, so it is cleared before each launch to
                    // keep stale entries from other screens out of the request.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    startActivityForResult(selectionActivity, Globals.REQUEST_STORE_FROM);
                } else {
                    toast(R.string.message_alert_cannot_change_store);
                }
            }
        });

        findViewById(R.id.pnPositionFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (header.rows.size() == 0) {
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent selectionActivity = new Intent(DobrovskyPositionInventoryDetailActivity.this, StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    // Also passes the header's current Store_ID with the position selection
                    // request.
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, header.Store_ID);
                    startActivityForResult(selectionActivity, Globals.REQUEST_STOREPOSITION_FROM);
                } else {
                    toast(R.string.message_alert_cannot_change_store);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. On any other result, rollSelectionInfo is left as it was
        // until the next panel tap replaces it.
        if (resultCode == RESULT_OK) {
            if (requestCode == Globals.REQUEST_STORE_FROM) {
                // An empty ID means nothing was chosen, so no lookup is made and the header stays
                // as it was.
                if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                    getStoreInfo(rollSelectionInfo.ID);
                }
            }

            if (requestCode == Globals.REQUEST_STOREPOSITION_FROM) {
                if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                    getStorePositionInfo(rollSelectionInfo.ID);
                }
            }

            rollSelectionInfo = null;
        }
    }
    //endregion Main activity basic overrides


    //region Document basic overrides
    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // Both labels are redrawn from the header codes, which the lookup callbacks and
        // prefillHeader set.
        lblStoreFromValue.setText(header.StoreCode);
        lblPositionFromValue.setText(header.StorePositionFromCode);
    }

    @Override
    protected boolean validateBeforeAddItem() {
        // The two checks run independently. With both store and position missing, two toasts are
        // shown and the result is false.
        boolean result = super.validateBeforeAddItem();
        if (result) {
            if (header.Store_ID.isEmpty()) {
                toast(R.string.message_alert_store_not_entered);
                result = false;
            }
            if (header.StorePositionFrom_ID.isEmpty()) {
                toast(R.string.message_alert_storepositionfrom_not_entered);
                result = false;
            }
        }
        return result;
     }

    @Override
    protected boolean validateBeforeSave() {
        // Same two checks as validateBeforeAddItem, run before onSaveClick starts the server
        // check.
        boolean result = super.validateBeforeSave();
        if (result) {
            if (header.Store_ID.isEmpty()) {
                toast(R.string.message_alert_store_not_entered);
                result = false;
            }
            if (header.StorePositionFrom_ID.isEmpty()) {
                toast(R.string.message_alert_storepositionfrom_not_entered);
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void prefillHeader() {
        super.prefillHeader();

        // A new document defaults to the user's store. The position stays whatever the base
        // prefill left, so it must still be chosen before adding rows.
        header.Store_ID = Globals.UserStore_ID;
        header.StoreCode = Globals.UserStoreCode;
    }

    @Override
    protected void prefillRow(Models.DocDetailRow row) {
        super.prefillRow(row);

        // Rows carry the header's store and position. This is why both are locked in the header
        // once any row exists.
        row.StoreFrom_ID = header.Store_ID;
        row.StoreFromCode = header.StoreCode;
        row.StorePositionFrom_ID = header.StorePositionFrom_ID;
        row.StorePositionFromCode = header.StorePositionFromCode;
    }

    @Override
    protected void onSaveClick() {
        // Stops before any REST call if the store or position is missing; the validation has
        // already shown a toast.
        if (!validateBeforeSave()) return;

        showProgress(true);

        // With "true", the response's rows are read as the store cards present on the position.
        Call<Models.StorePositionInfoHeader> call = RESTConnection.getService().storePositionInfo(header.StorePositionFrom_ID, "true");
        call.enqueue(new Callback<Models.StorePositionInfoHeader>() {
            @Override
            public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
                onRESTFailure(call, t, false);
            }

            @Override
            public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        Models.StorePositionInfoHeader positionInfo = response.body();
                        // An empty body ends the save silently; progress is already hidden.
                        if (positionInfo == null) return;
                        // Store cards present on the position that have no row in the document
                        String allStorecardsNotEntered = "";
                        // Each position card is looked up against every document row by
                        // StoreCard_ID. For example, with cards A, B and C on the position and
                        // rows for A and C, the text becomes the name of B followed by a newline.
                        for (Models.StorePositionInfoRow posRow : positionInfo.rows) {
                            boolean rowFound = false;
                            for (Models.DocDetailRow docRow : header.rows) {
                                if (docRow.StoreCard_ID.equals(posRow.StoreCard_ID))
                                    rowFound = true;
                            }
                            if (!rowFound) allStorecardsNotEntered += posRow.StoreCardName + "\n";
                        }
                        // Every card on the position has a row, so the save proceeds without
                        // asking.
                        if (allStorecardsNotEntered.isEmpty()) {
                            doSave();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DobrovskyPositionInventoryDetailActivity.this);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(R.string.title_alert_not_all_storecards_entered);
                            builder.setMessage(getString(R.string.message_alert_not_all_storecards_entered, allStorecardsNotEntered));
                            // The dialog cannot be dismissed by back or an outside tap. "No" only
                            // closes it, leaving the document unsaved and editable.
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doSave();
                                }
                            });
                            builder.setNegativeButton(R.string.no, null);
                            builder.show();
                        }
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Throwable t) {
                    onRESTFailure(call, t, false);
                }
            }
        });
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail doc) {
        // The save request uses the long-timeout service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putDobrovskyPositionInventoryStopPicking(doc);
    }

    @Override
    public void showProgress(boolean show) {
        super.showProgress(show);
        // Each time progress ends, focus returns to the barcode field, so the next scan can follow
        // any REST response without a tap.
        if (!show) focusBarcode();
    }
    //endregion Document basic overrides


}
