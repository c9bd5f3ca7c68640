/*
 * Sets up the shared queue-document detail screen for shop packing of delivery bills. Items come
 * only from the document, new items cannot be added, processed items can be edited again, and
 * cancelling picking only deletes the temporary copy. In the header the firm label reads as
 * customer and is widened. Each list row shows the store card code in the batch slot, with its
 * third line hidden. Stopping sends only the header to the packing-shop stop endpoint.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class DobrovskyPackingShopDetailActivity extends BaseQueueDocDetailActivity {

    @Override protected String getModuleID() { return Globals.MODULECODE_DOBR_PackingShop; }
    @Override protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtBillOfDelivery; }
    @Override protected Class<?> getRowActivityType() { return DobrovskyPackingShopRowActivity.class; }
    @Override protected boolean getShowItemsFromDoc() { return true; }
    @Override protected boolean getAutoNewItem() { return false; }
    @Override protected boolean getCanAddItems() { return false; }
    @Override protected String getQuantityFormat() { return getString(R.string.quantity_format_nodecimals); }
    @Override protected boolean justDeleteFromTemporaryStorageWhenCancellingPicking() { return true; }
    @Override protected boolean isEditingProcessedItemAllowed() { return true; }
    @Override protected AdapterDocDetailRow getListViewAdapter() { return new AdapterDobrovskyDocDetailRow(this); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblFirm.setText(R.string.customer_colon);
        // The width is converted from 90 dp to pixels, so the label keeps the same physical size
        // on any screen density. requestLayout is called because changing the layout params does
        // not re-measure the view by itself.
        lblFirm.getLayoutParams().width = Globals.dpToPx(this, 90);
        lblFirm.requestLayout();

    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail header) {
        RESTConnection.REST_SkladTerm_API api = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong);
        // docID is not used. Stopping uses the long timeout.
        return api.dobrovskyPackingShopStop(header);
    }

    private class AdapterDobrovskyDocDetailRow extends AdapterDocDetailRow {

        AdapterDobrovskyDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View convertView) {
            super.adjustRowItemLayout(convertView);

            View lineLevel3 = convertView.findViewById(R.id.pnLine3);
            // Row layouts without pnLine3 are left unchanged, which avoids a null dereference.
            if (lineLevel3 != null)
                lineLevel3.setVisibility(View.GONE);
        }

        @Override
        protected void adjustRowItemLayoutData(View convertView, ViewHolder holder, Models.DocDetailRow item) {
            // The base row-data method is not called here, so the batch label showing the store
            // card code is the only data set by this override.
            setTextToLabel(holder.lblStoreBatch, item.StoreCardCode);
        }
    }
}
