/*
 * Lists partial inventory protocols for inventorization by DIP, reusing the base queue screen and
 * opening InventorizationByDIPDocDetailActivity for a chosen entry.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class InventorizationByDIPActivity extends BaseQueueActivity {
    @Override
    protected Class<?> getDetailActivityType() {
        return InventorizationByDIPDocDetailActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtInventorizationByDIP;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_inventorization_by_dip);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // Unlike the other queues, this uses a separate protocol listing that takes no document
        // type argument; only the current search text is sent.
        return RESTConnection.getService().listPartialInvProtocols(edSearch.getText().toString());
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_InventorizationByDIP;
    }
}
