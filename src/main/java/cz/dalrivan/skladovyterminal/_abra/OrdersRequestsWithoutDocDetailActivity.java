/*
 * Supplies the hooks of BaseWithoutDocDetailActivity for orders and requests entered without a
 * source document: layouts, row adapter, row editor class, module code, menu text and the REST
 * call that saves the collected detail. The base class drives the screen and calls these
 * overrides. This class also writes the firm name into the header during every visual refresh and
 * refuses to save until a firm is chosen. The document type is dtUndefined, and the save call
 * passes only the detail, with no type.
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
 * Manage Orders or requests without document
 */
public class OrdersRequestsWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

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
    protected boolean getAutoNewItem() {
        // Always answers true to the base class's auto-new-item hook.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        // Unlike the row editor, which reports dtReceivedOrder, this screen reports no specific
        // type. The save call below does not send a type either.
        return Globals.DocumentType.dtUndefined;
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
        // The label is resolved from the context that is passed in, not from this activity's own
        // resources.
        return context.getString(R.string.action_ordersrequests_without_doc);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_ABRA_OrdersRequestsWithoutDoc;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Class<?> getRowActivityType() {
        // Rows of this screen are opened and edited in OrdersRequestsWithoutDocRowActivity.
        return OrdersRequestsWithoutDocRowActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail docDetail) {
        // Uses the long timeout because saving sends the whole detail at once. Only the detail
        // object goes to the server.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putOrdersRequestsWithoutDocStopPicking(docDetail);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        // Runs after the base refresh, so the firm label is filled on every refresh with the
        // header's current firm name.
        lblFirmValue.setText(header.FirmName);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean validateBeforeSave() {
        // Base checks come first. The first check that fails stops the save, so at most one
        // message is shown.
        if (!super.validateBeforeSave()) return false;

        // Firm_ID must not be null here, or isEmpty throws. An empty string means no firm was
        // chosen, and the user gets a toast instead of a save.
        if (header.Firm_ID.isEmpty()) {
            toast(R.string.message_alert_firm_not_entered);
            return false;
        }

        return true;
    }
}
