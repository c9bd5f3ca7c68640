/*
 * Lists free inventorization documents matching the search field and opens the chosen one in
 * InventorizationFreeDocDetailActivity, filling in the module code, document type, menu caption
 * and list request that BaseQueueActivity asks for.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class InventorizationFreeActivity extends BaseQueueActivity {
    TextView lblFirm;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getModuleID(){
        return Globals.MODULECODE_STD_InventorizationFree;
    }

    @Override
    protected Class<?> getDetailActivityType(){
        return InventorizationFreeDocDetailActivity.class;
    }

    @Override
    protected String getMainMenuButtonText(Context context){
        return context.getString(R.string.action_inventorization_free);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // The text in edSearch is read when the call is built, so each reload sends whatever the
        // field holds at that moment as the filter.
        return RESTConnection.getService().listMainInvProtocols(edSearch.getText().toString());
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationFree;
    }
}
