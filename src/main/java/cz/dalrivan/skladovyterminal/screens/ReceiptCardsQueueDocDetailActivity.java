/*
 * Sets up the detail screen of a queued receipt-card document: its module code and type, the
 * request that stops picking, and ReceiptCardsQueueDocRowActivity as the screen for its rows.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class ReceiptCardsQueueDocDetailActivity  extends BaseQueueDocDetailActivity {
    @Override
    protected String getModuleID() { return Globals.MODULECODE_STD_ReceiptCardQueue; }

    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtReceiptCard; }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail header) {
        // Stopping picking sends the document ID and the full header through the long-timeout
        // service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putReceiptCardStopPicking(docID, header);
    }

    @Override
    protected Class<?> getRowActivityType() {
        // Rows of a queued receipt card open in the receipt-card row screen, which relabels the
        // store fields as destination fields.
        return ReceiptCardsQueueDocRowActivity.class;
    }
}
