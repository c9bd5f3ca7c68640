/*
 * Queue screen that lists reference material distribution documents, asking the server again with
 * the current search text. Picked documents open in RefMaterialDistributionQueueDocDetailActivity.
 */
package cz.dalrivan.skladovyterminal._abra;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;

import java.util.ArrayList;

/**
 * Display a list of reference material distribution documents in the queue.
 * Filtering is possible by the text in edSearch.
 */
public class RefMaterialDistributionQueueActivity extends BaseQueueActivity {

    /**
     * Method get document detail activity type
     */
    @Override
    protected Class<?> getDetailActivityType() {
        // The detail screen receives each document picked from this list.
        return RefMaterialDistributionQueueDocDetailActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtRefMaterialDistribution;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_refmaterialdistribution);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // The call is rebuilt on each request, so it always carries the document type's numeric
        // value and the search text as it is at that moment. An empty field sends an empty string.
        return RESTConnection.getService().listDocQueue(getDocumentType().getValue(), edSearch.getText().toString());
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getModuleID() {
        // Uses the same module code as the detail screen.
        return Globals.MODULECODE_ABRA_RefMaterialDistributionQueue;
    }

}
