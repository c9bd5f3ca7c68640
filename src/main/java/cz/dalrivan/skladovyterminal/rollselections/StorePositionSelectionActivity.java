/*
 * Store position picker that requires a store. Card and batch filters are optional. An inventory
 * mode flag in the globals chooses between a document-specific list and the general position list.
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

public class StorePositionSelectionActivity extends BaseSelectionActivity {
    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        // The store is required. Without it the activity shows a toast, finishes and returns no
        // call.
        if((mStore_ID == null) || (mStore_ID.isEmpty())) {
            toast(R.string.error_store_not_entered, true);
            finish();
            return null;
        }

        // Empty card and batch filters become the null OID, and the fields keep that value.
        if((mStoreCard_ID == null) || (mStoreCard_ID.isEmpty())) {
            mStoreCard_ID = Globals.nullOID;
        }

        if((mStoreBatch_ID == null) || (mStoreBatch_ID.isEmpty())) {
            mStoreBatch_ID = Globals.nullOID;
        }

        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall;
        String sSearchText = edSearch.getText().toString();

        // Both values come from the globals rather than the intent; null checks come first because
        // the Integer is unboxed in the comparisons.
        Integer inv = (Integer) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_INVENTORIZATION);
        docId = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_DOC_ID);

        // Mode 1 with a document uses the document's position list. Mode 1 without a document
        // falls through to the general list below.
        if((inv != null) && (inv == 1) && (docId != null)) {
            responseCall = RESTConnection.getService().listStorePositionsInv(docId, sSearchText);
        } else {
            // Mode 2 drops the card and batch filters, overwriting the fields, so every position
            // of the store is listed.
            if((inv != null) && (inv == 2)) {
                mStoreCard_ID = Globals.nullOID;
                mStoreBatch_ID = Globals.nullOID;
            }
            responseCall = RESTConnection.getService().listStorePositions(mStore_ID, mStoreCard_ID, mStoreBatch_ID, sSearchText);
        }

        return responseCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
