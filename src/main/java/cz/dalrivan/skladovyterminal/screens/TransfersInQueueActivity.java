/*
 * Lists queued incoming transfer documents. The base queue activity shows the list, and this
 * subclass supplies the dtTransferIn type, the REST list call, the detail screen to open and the
 * module code.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class TransfersInQueueActivity extends BaseQueueActivity {

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransferIn;
    }

    //
    // overridden methods
    //

    @Override
    protected String getMainMenuButtonText(Context pContext) {
        return pContext.getString(R.string.action_transfersIn);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // Each call reads the current search text, so the list is filtered by whatever is in
        // edSearch when the request is built; the document type is sent through getValue().
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtTransferIn.getValue(), edSearch.getText().toString());
    }

    @Override
    protected Class<?> getDetailActivityType() {
        return TransfersInQueueDocDetailActivity.class;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferInQueue;
    }

}
