/*
 * Queue list of outgoing transfers. BaseQueueActivity asks it for the dtTransfer type, the
 * main-menu button text, the module ID, the detail screen to open and the request that fills the
 * list, and these hooks are all it adds.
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

/**
 * Queue of outgoing transfers. Choosing a document opens TransfersQueueDocDetailActivity.
 */
public class TransfersQueueActivity extends BaseQueueActivity {
    @Override
    protected Class<?> getDetailActivityType() {
        return TransfersQueueDocDetailActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransfer;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_transfers);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // The call is built anew each time, so it filters by whatever edSearch holds at that
        // moment, and an empty box goes out as an empty string. The type is sent as
        // dtTransfer.getValue(), on the default-timeout service, not on the long one that
        // stop-picking uses.
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtTransfer.getValue(), edSearch.getText().toString());
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferQueue;
    }
}
