/*
 * Configures the base document detail screen for receipt-card queue documents. Rows use their own
 * layout and show the unit with its rate, and quantities are formatted without decimals. Items can
 * be added and a new item starts automatically, while items from the document itself are not
 * shown. Rows open in the input-queue row activity, and stopping picking goes to the input-queue
 * endpoint with the long timeout.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.Locale;

import retrofit2.Call;

public class DobrovskyInputQueueDocDetailActivity  extends BaseQueueDocDetailActivity {
    /**
     * Fills only the unit label; the rate is cut to an integer by intValue, so 12.0 shows as 12
     * and 2.5 as 2.
     */
    private class AdapterDobrovskyDocDetailRow extends AdapterDocDetailRow {
        AdapterDobrovskyDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayoutData(View view, ViewHolder holder, Models.DocDetailRow item) {
            setTextToLabel(holder.lblUnit, String.format(Locale.getDefault(), getString(R.string.unit_with_rate_format),
                    item.UnitCode, item.UnitRate.intValue()));
        }
    }

    @Override
    protected boolean getAutoNewItem() {
        return true;
    }

    @Override
    protected boolean getCanAddItems() {
        return true;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtReceiptCard;
    }

    @Override
    protected AdapterDocDetailRow getListViewAdapter() {
        return new AdapterDobrovskyDocDetailRow(this);
    }

    @Override
    protected String getModuleID() {
        // Same module ID as the queue list that opens this screen.
        return Globals.MODULECODE_DOBR_InputQueue;
    }

    @Override
    protected String getQuantityFormat() {
        return getString(R.string.quantity_format_nodecimals);
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String headerID, Models.DocDetail header) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong)
                .putDobrovskyInputQueueDocStopPicking(headerID, header);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return DobrovskyInputQueueDocRowActivity.class;
    }

    @Override
    protected int getRowItemLayout() {
        return R.layout.dobrovsky_listview_row_queue_doc_detail_in;
    }

    @Override
    protected boolean getShowItemsFromDoc() {
        return false;
    }
}
