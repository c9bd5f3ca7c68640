/*
 * Configures the base queue screen for receipt cards. It supplies the list call, the document type
 * and the detail activity that opens for a chosen document. Its module ID is shared with that
 * detail screen.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

/*
    Příjem
 */
public class DobrovskyInputQueueActivity extends BaseQueueActivity {

    @Override
    protected Class<?> getDetailActivityType() {
        return DobrovskyInputQueueDocDetailActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtReceiptCard;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_inputqueue);
    }

    /**
     * A new call is built with the search box text as the filter each time, using the same
     * document type that getDocumentType reports.
     */
    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtReceiptCard.getValue(), edSearch.getText().toString());
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_InputQueue;
    }
}
