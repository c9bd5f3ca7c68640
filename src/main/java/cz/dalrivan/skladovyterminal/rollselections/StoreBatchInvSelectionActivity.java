/*
 * Store batch picker for inventory, extending the batch picker. It lists batches of the chosen
 * store card for any store or position. When adding is allowed it offers a button to create a new
 * batch. A batch created on that screen is passed back through the globals and closes this picker
 * with RESULT_OK.
 */
package cz.dalrivan.skladovyterminal.rollselections;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.screens.NewStoreBatchActivity;

import java.util.ArrayList;

import retrofit2.Call;

public class StoreBatchInvSelectionActivity extends StoreBatchSelectionActivity {

    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        // A store card is required. Without one the activity shows a toast, finishes and returns
        // no call.
        if((mStoreCard_ID == null) || (mStoreCard_ID.isEmpty())) {
            toast(R.string.error_storecard_not_entered, true);
            finish();
            return null;
        }

        String sSearchText = edSearch.getText().toString();
        // Passes the null OID for both store and position, where the parent passes the selected
        // IDs.
        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall = RESTConnection.getService().listStoreBatches(mStoreCard_ID, Globals.nullOID, Globals.nullOID, sSearchText);
        return responseCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without selection info the button is neither shown nor wired.
        if (info == null) return;

        // The button is shown only when adding is allowed, although the listener below is attached
        // either way.
        if(info.CanAddNewItem)
            fab.setVisibility(View.VISIBLE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent starter = new Intent(StoreBatchInvSelectionActivity.this, NewStoreBatchActivity.class);
                starter.putExtra(Globals.INTENT_PARAM_STORECARD_ID, mStoreCard_ID);
                startActivity(starter);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including after returning from the new-batch screen. A header
        // found under this key supplies the ID of the selected batch.
        Models.StoreBatchInfoHeader result = (Models.StoreBatchInfoHeader)Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STOREBATCH_INFO_HEADER);
        if(result != null) {
            info.ID = result.StoreBatch_ID;
            setResult(RESULT_OK);
            finish();
        }
    }
}
