/*
 * Configures the generic without-document detail screen for bills of delivery. Each override
 * supplies one piece the base class asks for: the document type, row adapter, row screen, layouts,
 * module code and save request. Saving sends the whole header to the bill-of-delivery stop-picking
 * endpoint. Before that, validateBeforeSave adds a firm check on top of the base checks.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class BillOfDeliveryWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    /**
     * Row adapter that keeps the base row layout but hides the fourth line of every row.
     */
    private class AdapterBillOfDeliveryWithoutDocDetailRow  extends AdapterWithoutDocDetailRow {
        AdapterBillOfDeliveryWithoutDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View convertView){
            super.adjustRowItemLayout(convertView);
            View pnLine4 = convertView.findViewById(R.id.pnLine4);
            pnLine4.setVisibility(View.GONE);
        }
    }

    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        // A fresh adapter is returned on each call, bound to this activity as its context.
        return new AdapterBillOfDeliveryWithoutDocDetailRow(BillOfDeliveryWithoutDocDetailActivity.this);
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_output_without_doc);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return BillOfDeliveryWithoutDocRowActivity.class;
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header) {
        // Saving uses the service with the long timeout and sends the document type's value
        // together with the header.
        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong);
        return service.putBillOfDeliveryWithoutDocStopPicking(getDocumentType().getValue(), header);
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // After the base fills its fields, the firm label shows the header's firm name.
        lblFirmValue.setText(this.header.FirmName);
    }

    @Override
    protected boolean validateBeforeSave() {
        // The base checks run first; if they fail, false is returned at once and no firm message
        // is shown. If the base checks pass but Firm_ID is empty, the user gets a toast and
        // nothing is saved.
        if(!super.validateBeforeSave()) {
            return false;
        }
        if(header.Firm_ID.isEmpty()){
            toast(R.string.message_alert_firm_not_entered);
            return false;
        }
        return true;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_base_without_doc_detail;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_BillOfDeliveryWithoutDoc;
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

}
