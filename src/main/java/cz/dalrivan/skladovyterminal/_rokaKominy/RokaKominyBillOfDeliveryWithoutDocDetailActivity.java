/*
 * Builds a bill of delivery without a source document for one firm, chosen before any rows exist.
 * The user picks a firm in FirmSelectionActivity. Its ID is then sent to the firmInfo REST call,
 * and the returned ID and name are stored in the shared header. Adding rows and saving both
 * require header.Firm_ID to be non-empty. doSave sends the header over a long-timeout call. A
 * 10-character reply is taken as the saved document's ID and leads into yes/no dialogs that may
 * call createDocument. Every callback hides the progress indicator first and sends failures to
 * showAlert or onRESTFailure.
 */
package cz.dalrivan.skladovyterminal._rokaKominy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

public class RokaKominyBillOfDeliveryWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {
    /**
     * Shows header.FirmName; updateVisuals rewrites it on each refresh.
     */
    private TextView lblFirmValue;

    /**
     * Non-null only while the firm picker is pending. It is handed to the picker through
     * Globals.IntentParams, read in onActivityResult and then reset to null.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    /**
     * Copies the firm's Firm_ID and FirmName into the header and refreshes the screen. A null body
     * leaves the header as it was. A non-success response shows its error body text.
     */
    private class FirmInfoCallback implements Callback<Models.FirmInfoHeader> {
        @Override
        public void onFailure(Call<Models.FirmInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
        @Override
        public void onResponse(Call<Models.FirmInfoHeader> call, Response<Models.FirmInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.FirmInfoHeader firmInfo = response.body();

                    if(firmInfo != null)
                    {
                        header.Firm_ID = firmInfo.Firm_ID;
                        header.FirmName = firmInfo.FirmName;

                        updateVisuals();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }
    }

    /**
     * Handles the create-document reply: an empty message means success and closes the activity,
     * and any other text is shown as an error. It passes true to showAlert and onRESTFailure,
     * where the other callbacks pass false.
     */
    protected class createDocumentCallback implements Callback<Models.PlainResponse> {
        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, true);
        }

        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.PlainResponse resp = response.body();

                    // A null body would throw here; the catch below routes that to onRESTFailure.
                    if(resp.message.isEmpty()) {
                        //success
                        finish();
                    }
                    else{
                        showAlert(resp.message, getString(R.string.error), true);
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), true);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, true);
            }
        }
    }

    /**
     * Handles the save reply and, on success, asks which follow-up document to create for the
     * saved ID.
     */
    protected class SaveWithoutDocDetailCallback implements Callback<Models.PlainResponse> {
        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.PlainResponse resp = response.body();

                    // A message of exactly 10 characters is treated as the saved document's ID.
                    // Any other length, including an empty message, is shown as an error text.
                    if(resp.message.length() == 10) {
                        toast(R.string.message_doc_saved, true);

                        final String sd_id = resp.message; //posltat dalsi dotaz

                        // The dialogs cannot be cancelled, so the user must answer. Yes on the
                        // first calls createDocument(sd_id, true). No opens a second dialog, where
                        // Yes calls createDocument(sd_id, false) and No just finishes the
                        // activity.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(RokaKominyBillOfDeliveryWithoutDocDetailActivity.this);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(R.string.title_document_create);
                        builder.setMessage(R.string.message_issuedinvoice_create);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //vydat fa
                                createDocument(sd_id, true);
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //vydat poklpp
                                final AlertDialog.Builder builder = new AlertDialog.Builder(RokaKominyBillOfDeliveryWithoutDocDetailActivity.this);
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setTitle(R.string.title_document_create);
                                builder.setMessage(R.string.message_cashreceived_create);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //vydat PP
                                        createDocument(sd_id, false);
                                    }
                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        });
                        builder.show();

                    }
                    else{
                        showAlert(resp.message, getString(R.string.error), false);
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }
    }

    /**
     * Uses the long timeout because saving sends the whole header with all rows; subclasses can
     * override this to use another endpoint.
     */
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail docDetail) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putRokaBillOfDeliveryWithoutDocStopPicking(docDetail);
    }

    protected Globals.DocumentType getDocumentType()
    {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    protected Class<?> getRowActivityType()
    {
        return RokaKominyBillOfDeliveryWithoutDocRowActivity.class;
    }

    protected String getModuleID() {
        return Globals.MODULECODE_ROKA_BillOfDeliveryWithoutDoc;
    }

    /**
     * Reacts only to a firm pick that returned RESULT_OK. An empty ID leaves the header unchanged.
     * rollSelectionInfo is cleared either way so a later result cannot reuse it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Globals.REQUEST_FIRM)
            if (resultCode == Activity.RESULT_OK) {
                if (rollSelectionInfo != null) {
                    if (!rollSelectionInfo.ID.isEmpty()) {
                        getFirmInfo(rollSelectionInfo.ID);
                    }
                }
                rollSelectionInfo = null;
            }
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_roka_billofdelivery_without_doc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblFirmValue = (TextView)findViewById(R.id.lblFirmValue);

        findViewById(R.id.pnFirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firm can only be chosen while the header has no rows; after the first row, a
                // toast refuses the change.
                if(header.rows.size() == 0) //pokud jeste neni zadna polozka tak mozu zobrzoit dialog
                {
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent myIntent = new Intent(RokaKominyBillOfDeliveryWithoutDocDetailActivity.this, FirmSelectionActivity.class);
                    // IntentParams is a static map shared between screens, so it is cleared first
                    // to keep stale entries from reaching the picker.
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    startActivityForResult(myIntent, Globals.REQUEST_FIRM);
                }
                else{
                    toast(R.string.message_alert_cannot_change_firm);
                }
            }
        });

    }

    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
   }

    protected int getHeaderAreaLayoutId(){
        return R.layout.aspera_header_billofdelivery_without_doc_detail;
    }

    protected AdapterWithoutDocDetailRow getListViewAdapter(){
        return new AdapterRokaKominyBillOfDeliveryWithoutDocDetailRow(this);
    }

    @Override
    protected void setRowActivityParams(Intent intent) {
        super.setRowActivityParams(intent);
        intent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_roka_billofdelivery_without_doc_detail));
    }

    /**
     * Hides the fourth line of each row and puts the store card code into the name label.
     * adjustRowItemLayoutData does not call super, so this label is the only data set here.
     */
    private class AdapterRokaKominyBillOfDeliveryWithoutDocDetailRow extends AdapterWithoutDocDetailRow {
        AdapterRokaKominyBillOfDeliveryWithoutDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View convertView) {
            super.adjustRowItemLayout(convertView);
            convertView.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }

        @Override
        protected void adjustRowItemLayoutData(ViewHolder holder, Models.DocDetailRow row) {
            setTextToLabel(holder.lblStoreCardName, row.StoreCardCode);
        }
    }

    protected void updateVisuals()
    {
        super.updateVisuals();

        lblFirmValue.setText(header.FirmName);
    }
    /**
     * Adds the firm requirement only after the base checks pass; an empty Firm_ID means no firm
     * was picked yet.
     */
    protected boolean validateBeforeAddItem()
    {
        boolean result = super.validateBeforeAddItem();
        if (result) {
            if (header.Firm_ID.isEmpty()) {
                toast(R.string.message_alert_firm_not_entered);
                result = false;
            }
        }
        return result;
    }

    /**
     * Same firm check as validateBeforeAddItem, applied before saving.
     */
    protected boolean validateBeforeSave()
    {
        boolean result = super.validateBeforeSave();
        if (result) {
            if (header.Firm_ID.isEmpty()) {
                toast(R.string.message_alert_firm_not_entered);
                result = false;
            }
        }
        return result;
    }

    /**
     * Fetches the firm with the default timeout; FirmInfoCallback updates the header when the
     * reply arrives.
     */
    private void getFirmInfo(String firm_id) {
        showProgress(true);
        RESTConnection.getService().firmInfo(firm_id).enqueue(new FirmInfoCallback());
    }

    @Override
    protected void doSave() {
        showProgress(true);
        // The header itself is sent as the DocDetail, and SaveWithoutDocDetailCallback continues
        // the flow.
        getWithoutDocDetailSaveCall(header).enqueue(new SaveWithoutDocDetailCallback());
    }

    /**
     * Sends the saved document ID together with the header's firm; isIssuedInvoice picks between
     * the two follow-up documents offered by the dialogs.
     */
    private void createDocument(String sd_id, boolean isIssuedInvoice) {
        showProgress(true);
        RESTConnection.getService().putRokaCreateFAVOrPP(sd_id, header.Firm_ID, isIssuedInvoice).enqueue(new createDocumentCallback());
    }

}
