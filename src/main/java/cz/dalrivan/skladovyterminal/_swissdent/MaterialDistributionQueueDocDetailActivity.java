/*
 * Configures the shared queue-document detail screen for material distribution. It uses the same
 * module code as the queue list and refuses saving until every row is processed. Rows open in the
 * distribution row screen, and stopping picking sends the document detail to the server.
 */
package cz.dalrivan.skladovyterminal._swissdent;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class MaterialDistributionQueueDocDetailActivity extends BaseQueueDocDetailActivity {
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_SWISS_MaterialDistributionQueue;
    }
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtMaterialDistribution;
    }
    @Override
    protected boolean isSaveWhenNotAllProcessedAllowed() {
        return false;
    }
    @Override
    protected Class<?> getRowActivityType() {
        return MaterialDistributionQueueDocRowActivity.class;
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        // Uses the long-timeout service client, whereas the queue list builds its call with the
        // default getService().
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putQueueDocDetailStopPicking(docID, docDetail);
    }
}
