/*
 * Store picker whose server query is filtered by the search box text.
 */
package cz.dalrivan.skladovyterminal.rollselections;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.base.BaseSelectionActivity;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class StoreSelectionActivity extends BaseSelectionActivity {
    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        String sSearchText = edSearch.getText().toString();
        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall = RESTConnection.getService().listStores(sSearchText);
        return responseCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
