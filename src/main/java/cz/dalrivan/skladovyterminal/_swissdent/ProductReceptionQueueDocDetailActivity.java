/*
 * Configures the shared queue-document detail screen for product reception. It shares its module
 * code with the reception queue list, refuses saving until all rows are processed, and opens rows
 * in the reception row screen. Stopping picking is sent with the long-timeout REST client.
 */
package cz.dalrivan.skladovyterminal._swissdent;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class ProductReceptionQueueDocDetailActivity extends BaseQueueDocDetailActivity {
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_SWISS_ProductReceptionQueue;
    }
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtProductReception;
    }
    @Override
    protected boolean isSaveWhenNotAllProcessedAllowed() {
        return false;
    }
    @Override
    protected Class<?> getRowActivityType() {
        return ProductReceptionQueueDocRowActivity.class;
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        // Long-timeout client, unlike the default one used for listing the queue.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putQueueDocDetailStopPicking(docID, docDetail);
    }
}
