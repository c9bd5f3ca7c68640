/*
 * Configures receipt-card entry without a source document: its layouts, row screen and save call,
 * plus a firm that must be chosen before saving. The firm name in the header is refreshed from the
 * header's FirmName after each visuals update.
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

public class ReceiptCardsWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

    @Override
    protected String getModuleID() { return Globals.MODULECODE_STD_ReceiptCardWithoutDoc; }
    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtReceiptCard; }
    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }
    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_base_without_doc_detail;
    }
    @Override
    protected int getRowItemLayoutId() { return R.layout.standard_listview_row_doc_detail; }
    @Override
    protected Class<?> getRowActivityType() { return ReceiptCardsWithoutDocRowActivity.class; }
    @Override
    protected BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow getListViewAdapter() {
        return new AdapterReceiptCardWithoutDocDetailRow(this);
    }
    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_input_without_doc);
    }
    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header) {
        // Saving sends the receipt-card type value together with the full header to
        // putReceiptCardWithoutDocStopPicking on the long-timeout service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putReceiptCardWithoutDocStopPicking(getDocumentType().getValue(), header);
    }

    /**
     * Keeps the standard row layout and data binding, except that pnLine3 is hidden in every row
     * view.
     */
    private class AdapterReceiptCardWithoutDocDetailRow extends BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow {

        AdapterReceiptCardWithoutDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View view) {
            super.adjustRowItemLayout(view);
            view.findViewById(R.id.pnLine3).setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // lblFirmValue comes from the base class and is refreshed here from the header after the
        // base visuals update.
        lblFirmValue.setText(header.FirmName);
    }

    @Override
    protected boolean validateBeforeSave() {
        // The base checks run first; the firm is checked only if they pass, and an empty Firm_ID
        // stops the save with a toast.
        if (!super.validateBeforeSave()) return false;

        if (header.Firm_ID.isEmpty()) {
            toast(R.string.message_alert_firm_not_entered);
            return false;
        }

        return true;
    }
}
