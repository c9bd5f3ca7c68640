/*
 * Screen for a transfer recorded without a source document. The base class handles the header and
 * the row list. This subclass supplies the transfer document type, the row screen and its title,
 * the layouts, the module code and the save call.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class TransferWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

    @Override
    protected void setRowActivityParams(Intent lIntent) {
        super.setRowActivityParams(lIntent);
        // The row screen opened for each item gets its title from this extra, which is added after
        // the base parameters.
        lIntent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_transfer_without_doc_row));
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransfer;
    }

    @Override
    protected String getMainMenuButtonText(Context pContext) {
        return pContext.getString(R.string.action_transfer_without_doc);
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail pHeader) {
        // The save request uses the long-timeout service variant.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putTransferWithoutDocStopPicking(pHeader);
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // The firm panel and the barcode field from the base header are hidden, so items are added
        // through TransferWithoutDocRowActivity.
        pnFirm.setVisibility(View.GONE);
        edBarcode.setVisibility(View.GONE);
    }

    //
    // overridden methods
    //

    @Override
    protected Class<?> getRowActivityType() {
        return TransferWithoutDocRowActivity.class;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_base_without_doc_detail;
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }


    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferWithoutDoc;
    }
}
