/*
 * Store batch picker for a given store card. It can be narrowed by store and store position, and
 * empty filters are sent as the null OID.
 */
package cz.dalrivan.skladovyterminal.rollselections;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseSelectionActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class StoreBatchSelectionActivity extends BaseSelectionActivity {

    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        // Store and position are optional. An empty value becomes the null OID and the field keeps
        // it for later calls.
        if((mStore_ID == null) || (mStore_ID.isEmpty())) {
            mStore_ID = Globals.nullOID;
        }

        // The store card is the one required filter. Without it the activity shows a toast,
        // finishes and returns no call.
        if((mStoreCard_ID == null) || (mStoreCard_ID.isEmpty())) {
            toast(R.string.error_storecard_not_entered, true);
            finish();
            return null;
        }

        if((mStorePosition_ID == null) || (mStorePosition_ID.isEmpty())) {
            mStorePosition_ID = Globals.nullOID;
        }

        String sSearchText = edSearch.getText().toString();
        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall = RESTConnection.getService().listStoreBatches(mStoreCard_ID, mStore_ID, mStorePosition_ID, sSearchText);
        return responseCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
