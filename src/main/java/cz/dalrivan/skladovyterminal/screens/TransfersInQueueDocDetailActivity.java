/*
 * Detail screen of an incoming-transfer queue document. It only answers the hooks of
 * BaseQueueDocDetailActivity: the dtTransferIn type, its row screen, its module ID and its
 * stop-picking request.
 */
package cz.dalrivan.skladovyterminal.screens;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

/**
 * Shares the module ID "STD_TransferInQueue" with the queue list that opens it.
 */
public class TransfersInQueueDocDetailActivity extends BaseQueueDocDetailActivity {
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransferIn;
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        // Returns an unsent Retrofit call on the long-timeout service. Incoming transfers stop
        // picking through putTransferStopPicking, the same endpoint that outgoing transfers use.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putTransferStopPicking(docID, docDetail);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return TransfersInQueueDocRowActivity.class;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferInQueue;
    }
}
