/*
 * Store card picker. Its query depends on values left in the globals before it was opened: a
 * document ID switches to the inventory list for that document.
 */
package cz.dalrivan.skladovyterminal.rollselections;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.base.BaseSelectionActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class StoreCardSelectionActivity extends BaseSelectionActivity {

    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall;
        String sSearchText = edSearch.getText().toString();

        // Read again on every query. A document ID left in the globals selects the
        // inventory-specific list.
        docId = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_DOC_ID);
        String module = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_MODULE_CODE);
        // A missing module code is sent as "-".
        if(module == null)
            module = "-";

        if(docId != null) {
            responseCall = RESTConnection.getService().listStoreCardsForInv(docId, sSearchText);
        } else {
            responseCall = RESTConnection.getService().listStoreCards(module, sSearchText);
        }
        return responseCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
