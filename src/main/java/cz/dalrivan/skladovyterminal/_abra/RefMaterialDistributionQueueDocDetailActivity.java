/*
 * Detail screen for a reference material distribution document from the queue. It sets the row
 * editor and module code, and saves through the long-timeout stop-picking call. It answers false
 * to the base check on saving with unprocessed rows.
 */
package cz.dalrivan.skladovyterminal._abra;

import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

public class RefMaterialDistributionQueueDocDetailActivity extends BaseQueueDocDetailActivity {
    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtRefMaterialDistribution;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail docDetail) {
        // The document ID and the whole detail are sent together, with the long timeout.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putQueueDocDetailStopPicking(docID, docDetail);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isSaveWhenNotAllProcessedAllowed() {
        // Answers false to the base class's check on saving while rows are still unprocessed.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Class<?> getRowActivityType() {
        // Rows open in the reference material distribution row editor, which limits quantities.
        return RefMaterialDistributionQueueDocRowActivity.class;
    }


    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getModuleID() {
        // Uses the same module code as the queue screen.
        return Globals.MODULECODE_ABRA_RefMaterialDistributionQueue;
    }

}
