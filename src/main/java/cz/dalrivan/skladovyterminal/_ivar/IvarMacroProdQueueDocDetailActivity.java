/*
 * Runs the detail screen of a macrocard production job order in the queue. It does this by filling
 * in the hooks of BaseQueueDocDetailActivity: the layouts, the row screen, the document type, the
 * module code, and the REST calls that start, cancel and save the work. The header shows the
 * ordered product and the target store position. Tapping the product opens stock availability.
 * Tapping the target position opens a position picker that shares a RollSelectionInfo through
 * Globals.IntentParams. When the picker returns OK, the chosen position is fetched, checked
 * against the header's store and written into the header. Saving is refused while no target
 * position is set.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarMacroProdQueueDocDetailActivity extends BaseQueueDocDetailActivity {

    private TextView       lblReceivedOrderValue;
    private TextView       lblProductCodeValue;
    private TextView       lblProductNameValue;
    private TextView       lblQuantityValue;
    private TextView       lblUnitValue;
    private TextView       lblStorePositionToValue;
    /**
     * Created fresh just before the position picker is launched and set back to null once its
     * result is handled, so a non-null value means a selection is pending. The chosen ID is read
     * from this object, not from the Intent the picker returns.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.ivar_header_macrocard_production_doc_detail; }
    @Override
    protected int getRowItemLayout() {return R.layout.ivar_listview_row_doc_detail; }
    @Override
    protected boolean isEditingProcessedItemAllowed() {
        return true; }
    @Override
    protected boolean getAutoNewItem() {
        return false; }
    @Override
    protected Class<?> getRowActivityType() {
        return IvarMacroProdQueueDocRowActivity.class;
    }
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtJobOrder;
    }
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_MacrocardProduction;
    }
    @Override
    protected boolean getShowItemsFromDoc() {
        // Rows come from the document itself, and getCanAddItems below forbids adding new ones.
        return true; }
    @Override
    protected boolean getCanAddItems() {
        return false;
    }
    @Override
    protected String getQuantityFormat() {
        return getString(R.string.quantity_format);
    }


    @Override
    protected AdapterDocDetailRow getListViewAdapter() {
        return new AdapterIvarDocDetailRow(this);
    }

    @Override
    protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(final String aItemID) {
        // Start, cancel and save all use the long timeout. Start sends the item ID together with
        // this screen's module code.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarMacrocardProductionStart(aItemID, getModuleID());
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailCancelPickingCall() {
        // The cancel request names the document by the header ID and the header's temporary ID,
        // which is sent as a decimal string.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarMacrocardProductionCancel(header.ID, Integer.toString(header.tempID));
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(final String aItemID, final Models.DocDetail aDocDetail) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarMacrocardProductionSave(aItemID, aDocDetail);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblReceivedOrderValue = (TextView) findViewById(R.id.lblReceivedOrderValue);
        lblProductCodeValue = (TextView) findViewById(R.id.lblProductCodeValue);
        lblProductNameValue = (TextView) findViewById(R.id.lblProductNameValue);
        lblQuantityValue = (TextView) findViewById(R.id.lblQuantityValue);
        lblUnitValue = (TextView) findViewById(R.id.lblUnitValue);
        lblStorePositionToValue = (TextView) findViewById(R.id.lblStorePositionToValue);

        LinearLayout pnProduct = (LinearLayout) findViewById(R.id.pnProduct);
        // Globals.IntentParams is cleared before the store card ID is put in, so parameters left
        // by an earlier screen do not reach the stock availability screen.
        pnProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IvarMacroProdQueueDocDetailActivity.this, AvailableInStockActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, header.StoreCard_ID);
                startActivity(intent);
            }
        });

        findViewById(R.id.pnStorePositionTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is limited to the header's store, so with no store entered only a
                // toast is shown and nothing is launched.
                if (header.Store_ID.isEmpty())
                    toast(R.string.message_alert_store_not_entered);
                else {
                    // It starts with an empty ID, so onActivityResult can tell whether the picker
                    // actually chose a position.
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent intent = new Intent(IvarMacroProdQueueDocDetailActivity.this, StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, header.Store_ID);
                    startActivityForResult(intent, Globals.REQUEST_STOREPOSITION_TO);
                }
            }
        });

        // Fills the labels now that they have been looked up; the null checks in updateVisuals
        // cover any call made before this point.
        updateVisuals();
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        if (header == null) return;

        if (lblReceivedOrderValue != null)
            lblReceivedOrderValue.setText(header.AuxText);
        if (lblProductCodeValue != null)
            lblProductCodeValue.setText(header.StoreCardCode);
        if (lblProductNameValue != null)
            lblProductNameValue.setText(header.StoreCardName);
        if (lblQuantityValue != null)
            lblQuantityValue.setText(String.format(Locale.getDefault(), getQuantityFormat(), header.AuxNum));
        if (lblUnitValue != null)
            lblUnitValue.setText(header.StoreCardUnit);
        if (lblStorePositionToValue != null)
            lblStorePositionToValue.setText(header.StorePositionToCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // 7 = store position selection
            if (requestCode == Globals.REQUEST_STOREPOSITION_TO) {
                // An OK result with an empty ID means nothing was chosen, so no lookup is made.
                if ((rollSelectionInfo != null) && (!rollSelectionInfo.ID.isEmpty()))
                    getStorePositionInfo(rollSelectionInfo.ID);
                // Cleared on every OK result for this request, so a later result cannot reuse an
                // old selection.
                rollSelectionInfo = null;
            }
        }
    }

    private void getStorePositionInfo(final String aStorePositionID) {
        // The progress indicator is shown here, and the callback's onResponse hides it.
        showProgress(true);
        RESTConnection.getService().storePositionInfo(aStorePositionID, "true").enqueue(new StorePositionInfoCallback());
    }

    private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {

        private void iFillStorePositionTo(Models.StorePositionInfoHeader storePositionInfo) {
            // The position must belong to the header's store. For example, if the header is in
            // store A and the scanned position is in store B, an alert is shown and
            // StorePositionTo_ID and its code keep their previous values.
            if (!storePositionInfo.Store_ID.equals(header.Store_ID))
                showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
            else {
                header.StorePositionTo_ID = storePositionInfo.StorePosition_ID;
                header.StorePositionToCode = storePositionInfo.StorePositionCode;
            }
        }

        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);
            try {
                // On a non-success status the server's error body is shown as the alert text. Any
                // exception, including one thrown while reading the body, goes to onRESTFailure.
                if (response.isSuccessful()) {
                    Models.StorePositionInfoHeader storePositionInfo = response.body();
                    if (storePositionInfo != null) {
                        iFillStorePositionTo(storePositionInfo);
                        updateVisuals();
                    }
                } else
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            // Focus goes back to the barcode input after success, error or exception.
            focusBarcode();
        }
    }

    @Override
    protected void beforeStartRowActivity(Models.DocDetailRow aRow) {
        super.beforeStartRowActivity(aRow);

        // On an unprocessed row the new source position is cleared, so the operator must scan it
        // before the row screen's OK check can match it against the requested position. Processed
        // rows keep what was entered before.
        if (!aRow.Processed) {
            aRow.new_StorePositionFrom_ID = "";
            aRow.new_StorePositionFromCode = "";
        }
    }

    /**
     * The target-position check runs only after the base checks pass, so its toast never appears
     * alongside a base failure.
     */
    protected boolean validateBeforeSave() {
        boolean result = super.validateBeforeSave();

        if (result) {
            if (header.StorePositionTo_ID.isEmpty()) {
                toast(R.string.error_position_to_not_entered);
                result = false;
            }
        }
        return result;
    }


    //list view adapter for document rows
    private class AdapterIvarDocDetailRow extends AdapterDocDetailRow {

        AdapterIvarDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected Class getViewHolderClass() {
            return IvarViewHolder.class;
        }

        @Override
        protected void adjustRowItemLayout(View aItemLayout) {
            super.adjustRowItemLayout(aItemLayout);

            // The cast relies on getViewHolderClass returning IvarViewHolder for every row layout.
            IvarViewHolder holder = (IvarViewHolder) aItemLayout.getTag();

            holder.lblLine11 = (TextView) aItemLayout.findViewById(R.id.lblLine11);
            holder.lblLine21 = (TextView) aItemLayout.findViewById(R.id.lblLine21);
            holder.lblLine22 = (TextView) aItemLayout.findViewById(R.id.lblLine22);
        }

        @Override
        protected void adjustRowItemLayoutData(View aItemLayout, ViewHolder aHolder, Models.DocDetailRow aData) {
            super.adjustRowItemLayoutData(aItemLayout, aHolder, aData);

            IvarViewHolder holder = (IvarViewHolder) aHolder;

            setTextToLabel(holder.lblLine11, aData.StoreCardCode);
            // The first label of line two is always blanked for every row.
            setTextToLabel(holder.lblLine21, "");
            // Shows the row's requested source position, not the newly scanned one.
            setTextToLabel(holder.lblLine22, aData.StorePositionFromCode);
        }

        //holder class for a ListView row
        protected class IvarViewHolder extends ViewHolder {
            public TextView lblLine11;
            public TextView lblLine21;
            public TextView lblLine22;

            public IvarViewHolder() {
                super();
            }
        }
    }
}
