/*
 * Adapts the queued-document detail screen to bills of delivery: it names the row screen and
 * module code and builds the request that ends picking.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class BillsOfDeliveryQueueDocDetailActivity extends BaseQueueDocDetailActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        // Stop picking sends the document ID and the full detail, using the service with the long
        // timeout.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putBillOfDeliveryStopPicking(docID, docDetail);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return BillsOfDeliveryQueueDocRowActivity.class;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_BillOfDeliveryQueue;
    }
}
