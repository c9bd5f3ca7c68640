/*
 * Selection list of post providers, queried from the server with the text currently in the search
 * box.
 */
package cz.dalrivan.skladovyterminal.rollselections;

import cz.dalrivan.skladovyterminal.base.BaseSelectionActivity;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class PostProviderSelectionActivity extends BaseSelectionActivity {
    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        String sSearchText = edSearch.getText().toString();
        Call<ArrayList<Models.RollSelectionListViewRow>> responseCall = RESTConnection.getService().listPostProviders(sSearchText);
        return responseCall;
    }
}
