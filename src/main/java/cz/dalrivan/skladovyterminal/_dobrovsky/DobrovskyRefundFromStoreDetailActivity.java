/*
 * Edits a refund taken from a chosen source store, built without a source document. The user picks
 * a store through the store selection screen, and the store's ID and code are then fetched from
 * the server into the header. The bill-of-delivery box writes into header.Description. Saving and
 * adding items both stay blocked until header.Store_ID is non-empty. Each new row copies the
 * header store as its source store, and saving sends the whole detail through
 * putDobrovskyRefundFromStoreStopPicking on the long-timeout service.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyRefundFromStoreDetailActivity extends BaseWithoutDocDetailActivity {
    private EditText edBillOfDeliveryValue;
    private TextView lblStoreFromValue;
    /**
     * Pending store selection: created just before the selection screen opens and handed over
     * through Globals.IntentParams, so that screen can fill its ID. It is cleared after the result
     * arrives, and null means no selection is in progress.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail docDetail) {
        // The call is only built here from docDetail, on the long-timeout service, and is not
        // enqueued by this method.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putDobrovskyRefundFromStoreStopPicking(docDetail);
    }

    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        // The row adapter hides two of the shared row's lines and binds no extra data.
        return new AdapterDobrovskyRefundFromStoreDetailRow(this);
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lblStoreFromValue = (TextView) findViewById(R.id.lblStoreFromValue);
        edBillOfDeliveryValue = (EditText) findViewById(R.id.lblBillOfDeliveryValue);

        findViewById(R.id.pnStoreFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh, empty selection object is made on each tap. IntentParams is cleared
                // first, so no stale parameter from an earlier screen reaches the selection
                // screen.
                rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                Intent intent = new Intent(DobrovskyRefundFromStoreDetailActivity.this, StoreSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, DobrovskyRefundFromStoreDetailActivity.this.rollSelectionInfo);
                // A fixed search text is passed, so the store list opens already filtered.
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_SEARCHTEXT, "komisni sklad");
                // The outcome comes back to onActivityResult under REQUEST_STORE_FROM.
                startActivityForResult(intent, Globals.REQUEST_STORE_FROM);
            }
        });

        // Every edit copies the text into header.Description. updateVisuals sets this box from
        // header.Description, which fires the watcher again with the same text, so the value stays
        // unchanged.
        edBillOfDeliveryValue.addTextChangedListener(new Globals.MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                DobrovskyRefundFromStoreDetailActivity.this.header.Description = s.toString();
            }
        });
    }

    /**
     * Turns the progress indicator on and asks the default-timeout service for the store by ID.
     * StoreInfoCallback turns the indicator off and fills the header.
     */
    private void getStoreInfo(String storeId) {
        showProgress(true);
        RESTConnection.getService().storeInfo(storeId)
                .enqueue(new StoreInfoCallback());
    }

    private class AdapterDobrovskyRefundFromStoreDetailRow extends AdapterWithoutDocDetailRow {
        AdapterDobrovskyRefundFromStoreDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View rowLayout) {
            super.adjustRowItemLayout(rowLayout);

            View pnLine3 = rowLayout.findViewById(R.id.pnLine3);
            pnLine3.setVisibility(View.GONE);
            View pnLine4 = rowLayout.findViewById(R.id.pnLine4);
            pnLine4.setVisibility(View.GONE);
        }

        /**
         * Empty override: nothing is bound here, and the base version is not called.
         */
        @Override
        protected void adjustRowItemLayoutData(ViewHolder viewHolder, Models.DocDetailRow row) {
        }
    }

    private class StoreInfoCallback implements Callback<Models.StoreInfoHeader> {
        @Override
        public void onFailure(Call<Models.StoreInfoHeader> call, Throwable t) {
            DobrovskyRefundFromStoreDetailActivity.this.onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<Models.StoreInfoHeader> call, Response<Models.StoreInfoHeader> response) {
            showProgress(false);
            try {
                // Only a successful response with a non-null body changes the header. A null body
                // leaves the previously chosen store in place.
                if(response.isSuccessful()) {
                    Models.StoreInfoHeader storeInfoHeader = response.body();
                    if(storeInfoHeader!=null) {
                        // Both ID and code are copied: the ID is checked by validation and copied
                        // into rows, and the code is what updateVisuals shows.
                        header.Store_ID = storeInfoHeader.Store_ID;
                        header.StoreCode = storeInfoHeader.StoreCode;
                        updateVisuals();
                    }
                } else {
                    // A non-success response shows the server's error body text in an alert.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                // Any exception, including one thrown while reading the error body, goes to the
                // shared REST failure handler.
                DobrovskyRefundFromStoreDetailActivity.this.onRESTFailure(call, e, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen store is read from the rollSelectionInfo object handed over through
        // IntentParams, not from data. A cancelled selection skips this block and leaves the field
        // as it was.
        if (requestCode == Globals.REQUEST_STORE_FROM && resultCode == RESULT_OK) {
            // An empty ID means nothing was picked, so no server request is made.
            if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                getStoreInfo(rollSelectionInfo.ID);
            }
            // Cleared in both cases, so a later result cannot reuse this selection.
            rollSelectionInfo = null;
        }
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        lblStoreFromValue.setText(header.StoreCode);
        edBillOfDeliveryValue.setText(header.Description);
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.dobrovsky_header_refund_from_store_detail;
    }

    @Override
    protected boolean validateBeforeSave() {
        boolean res = super.validateBeforeSave();
        // The store check runs only if the base validation passed. For example, base true with
        // Store_ID "" shows the toast and returns false.
        if(res && header.Store_ID.isEmpty()) {
            toast(R.string.message_alert_store_not_entered);
            res = false;
        }
        return res;
    }

    @Override
    protected boolean validateBeforeAddItem() {
        boolean res = super.validateBeforeAddItem();
        // The same store rule applies before adding an item, so every new row has a store to be
        // prefilled from.
        if(res && header.Store_ID.isEmpty()) {
            toast(R.string.message_alert_store_not_entered);
            res = false;
        }
        return res;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_dobr_refund_from_store);
    }

    @Override
    protected boolean getAutoNewItem() {
        return true;
    }

    @Override
    protected void prefillRow(Models.DocDetailRow row) {
        super.prefillRow(row);

        // The header store is copied into the row when it is prefilled. Rows prefilled earlier
        // keep the store they got at that time.
        row.StoreFrom_ID = header.Store_ID;
        row.StoreFromCode = header.StoreCode;
    }

    @Override
    protected String getQuantityFormat() {
        // Quantities are formatted without decimals, matching the row screen.
        return getString(R.string.quantity_format_nodecimals);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_RefundFromStore;
    }

    @Override
    protected Class<?> getRowActivityType() {
        return DobrovskyRefundFromStoreRowActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtUndefined;
    }

    @Override
    protected void setRowActivityParams(Intent rowIntent) {
        super.setRowActivityParams(rowIntent);
        // Gives the row screen its own title, added after the base extras.
        rowIntent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_dobrovsky_refund_from_store_row));
    }
}
