/*
 * Supplies the hooks of BaseWithoutDocDetailActivity for received orders entered without a source
 * document: layouts, row adapter, row editor class, module code, menu text and the REST call that
 * saves the collected detail. The base class drives the screen and calls these overrides. The firm
 * name is written into the header on every refresh, and a save is refused while no firm is chosen.
 * Unlike the orders-and-requests variant, the document type is dtReceivedOrder and its numeric
 * value is sent with the save, and the auto-new-item hook keeps the base behaviour.
 */
package cz.dalrivan.skladovyterminal._abra;

import android.content.Context;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

/**
 * Order List Management
 */
public class ReceivedOrdersWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

    // ---------------------------------------------------------------------------------------------
    // Nested class for AdapterWithoutDocDetailRow functionality
    // ---------------------------------------------------------------------------------------------
    private class AdapterReceivedOrdersWithoutDocDetailRow extends AdapterWithoutDocDetailRow {
        AdapterReceivedOrdersWithoutDocDetailRow(Context context) {
            super(context);
        }

        // ---------------------------------------------------------------------------------------------
        @Override
        protected void adjustRowItemLayout(View rowItem) {
            // Base row adjustments run first, then the fourth line panel is hidden, so every row
            // shows one line less than the shared row layout.
            super.adjustRowItemLayout(rowItem);

            rowItem.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        // The save call reads this value, so changing it changes what the server receives.
        return Globals.DocumentType.dtReceivedOrder;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        // A new adapter is built on each call, bound to this activity as its context.
        return new AdapterReceivedOrdersWithoutDocDetailRow(this);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_base_without_doc_detail;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getMainMenuButtonText(Context context) {
        // The main menu entry for this screen shows the received-order-without-document label.
        return context.getString(R.string.action_receivedorder_without_doc);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_ABRA_ReceivedOrderWithoutDoc;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Class<?> getRowActivityType() {
        // Rows of this screen are opened and edited in ReceivedOrdersWithoutDocRowActivity.
        return ReceivedOrdersWithoutDocRowActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail docDetail) {
        // Uses the long timeout and sends the document type's numeric value together with the
        // whole detail.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putReceivedOrdersWithoutDocStopPicking(getDocumentType().getValue(), docDetail);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        // Runs after the base refresh, so the firm label always shows the header's current firm
        // name.
        lblFirmValue.setText(header.FirmName);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean validateBeforeSave() {
        // Base checks come first, and the first check that fails stops the save.
        if (!super.validateBeforeSave()) return false;

        // Firm_ID must not be null here, or isEmpty throws. An empty string means no firm was
        // chosen and blocks the save with a toast.
        if (header.Firm_ID.isEmpty()) {
            toast(R.string.message_alert_firm_not_entered);
            return false;
        }

        return true;
    }
}
