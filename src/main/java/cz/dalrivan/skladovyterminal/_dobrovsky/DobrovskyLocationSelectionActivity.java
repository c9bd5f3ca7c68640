/*
 * Location picker built on the shared selection screen. It requests the locations that match the
 * current search text and leaves listing and choosing to the base class.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.os.Bundle;

import cz.dalrivan.skladovyterminal.base.BaseSelectionActivity;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class DobrovskyLocationSelectionActivity extends BaseSelectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Call<ArrayList<Models.RollSelectionListViewRow>> getResponseCall() {
        return RESTConnection.getService().listLocations(edSearch.getText().toString());
    }
}
