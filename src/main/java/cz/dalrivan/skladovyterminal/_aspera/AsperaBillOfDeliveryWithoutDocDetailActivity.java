/*
 * Drives a bill-of-delivery document that is entered without a source document, adding a firm to
 * the shared base behaviour. Tapping the firm panel opens FirmSelectionActivity, but only while
 * the document has no rows; the selection travels through Globals.IntentParams as a
 * RollSelectionInfo. When that activity returns OK with a non-empty ID, the firm details are
 * fetched over REST. FirmInfoCallback then copies Firm_ID and FirmName into the header and
 * refreshes the screen. Adding an item or saving is refused until a firm is set, and rows are
 * edited in AsperaBillOfDeliveryWithoutDocRowActivity.
 */
package cz.dalrivan.skladovyterminal._aspera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.FirmSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AsperaBillOfDeliveryWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

    /**
     * Displays header.FirmName and is refreshed on every updateVisuals call.
     */
    private TextView lblFirmValue;

    /**
     * Selection object shared with FirmSelectionActivity: it is created on a panel tap, its ID is
     * read in onActivityResult, and it is then reset to null.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    //region procedury formuláře

    private void getFirmInfo(String firmID) {
        // The spinner shown here is hidden at the start of FirmInfoCallback.onResponse; failures
        // go to onRESTFailure instead.
        showProgress(true);
        RESTConnection.getService().firmInfo(firmID)
                .enqueue(new FirmInfoCallback());
    }

    //endregion

    //region děděné procedury a funkce

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        return new AdapterAsperaBillOfDeliveryWithoutDocDetailRow(this);
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_asp_billofdelivery_without_doc);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return AsperaBillOfDeliveryWithoutDocRowActivity.class;
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header) {
        // Saving uses the long timeout, while the firm lookup uses the default service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong)
                .putAsperaBillOfDeliveryWithoutDocStopPicking(header);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the firm request is handled here; any other result leaves the
        // header's firm untouched.
        if (requestCode == Globals.REQUEST_FIRM && resultCode == Activity.RESULT_OK) {
            //návrat z FirmSelectionActivity
            if (rollSelectionInfo != null) {
                // The ID starts as "" when the panel is tapped, so an empty ID means no firm was
                // chosen and no lookup is made.
                if (! rollSelectionInfo.ID.isEmpty()) {
                    //operateur vybral firmu
                    //nacist i atributy vybrané firmy
                    getFirmInfo(rollSelectionInfo.ID);
                }
            }
            // Cleared after every OK firm result so that a later result cannot reuse a stale
            // selection.
            rollSelectionInfo = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblFirmValue = (TextView) findViewById(R.id.lblFirmValue);

        View pnFirm = findViewById(R.id.pnFirm);
        pnFirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The firm can change only on an empty document, because rows are checked against
                // the availability of header.Firm_ID in the row activity.
                if (header.rows.size() == 0) {
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent intentFirmSelection = new Intent( AsperaBillOfDeliveryWithoutDocDetailActivity.this, FirmSelectionActivity.class);
                    // The shared parameter map is emptied first, so this selection is the only
                    // entry the firm screen receives.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    startActivityForResult(intentFirmSelection, Globals.REQUEST_FIRM);
                }
                else {
                    toast(R.string.message_alert_cannot_change_firm);
                }
            }
        });
    }

    @Override
    protected void setRowActivityParams(Intent intent) {
        super.setRowActivityParams(intent);
        // Gives the row editor its bill-of-delivery title on top of the base parameters.
        intent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_aspera_billofdelivery_without_doc_row));
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // Shows the firm name that FirmInfoCallback wrote into the header.
        lblFirmValue.setText(header.FirmName);
    }

    @Override
    protected boolean validateBeforeAddItem() {
        boolean result = super.validateBeforeAddItem();
        // The firm check runs only after base validation passes, so at most one alert toast is
        // shown.
        if (result) {
            //povinná je navíc Firma
            if (header.Firm_ID.isEmpty()) {
                toast(R.string.message_alert_firm_not_entered);
                result = false;
            }
        }
        return result;
    }

    @Override
    protected boolean validateBeforeSave() {
        boolean result = super.validateBeforeSave();
        // Uses the same firm rule as validateBeforeAddItem, so a document without a firm can
        // neither grow nor be saved.
        if (result) {
            //povinná je navíc Firma
            if (header.Firm_ID.isEmpty()) {
                toast(R.string.message_alert_firm_not_entered);
                result = false;
            }
        }
        return result;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.aspera_header_billofdelivery_without_doc_detail;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_ASP_BillOfDeliveryWithoutDoc;
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

    //endregion

    //region vnořené třídy

    //region FirmInfoCallback

    private class FirmInfoCallback implements Callback<Models.FirmInfoHeader> {
        @Override
        public void onFailure(Call<Models.FirmInfoHeader> call, Throwable t) {
            // The network-level failure is passed on to the base handler.
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<Models.FirmInfoHeader> call, Response<Models.FirmInfoHeader> response) {
            // Hidden before the body is inspected, so the spinner ends on success, on an error
            // response and on an exception alike.
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.FirmInfoHeader data = response.body();
                    // A successful response with no body leaves the header and screen unchanged.
                    if (data != null) {
                        header.Firm_ID = data.Firm_ID;
                        header.FirmName = data.FirmName;
                        updateVisuals();
                    }
                }
                else {
                    // The server's error body text is shown as the alert message.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }
            catch (Throwable ex) {
                // Exceptions here, including one thrown while reading the error body, go to the
                // same handler as network failures.
                onRESTFailure(call, ex,false);
            }
        }
    }

    //endregion

    //region AdapterAsperaBillOfDeliveryWithoutDocDetailRow

    private class AdapterAsperaBillOfDeliveryWithoutDocDetailRow extends AdapterWithoutDocDetailRow {

        AdapterAsperaBillOfDeliveryWithoutDocDetailRow(Context context)
        {
            super(context);
        }

        //region Děděné procedury

        @Override
        protected void adjustRowItemLayout(View rowView) {
            super.adjustRowItemLayout(rowView);
            // Hides the fourth line of each row view for this document type.
            rowView.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }

        @Override
        protected void adjustRowItemLayoutData(ViewHolder holder, Models.DocDetailRow itemData) {
            // Because super is not called, the base data binding is skipped and this override
            // fills only the name label, with the store card code.
            setTextToLabel(holder.lblStoreCardName, itemData.StoreCardCode);
        }

        //endregion

    }

    //endregion

    //endregion
}
