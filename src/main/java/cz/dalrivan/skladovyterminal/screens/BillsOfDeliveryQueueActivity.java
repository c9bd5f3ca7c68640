/*
 * Lists queued bill-of-delivery documents by giving the base queue screen its detail screen,
 * document type, menu text, module code and list request.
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

public class BillsOfDeliveryQueueActivity extends BaseQueueActivity {
    @Override
    protected Class<?> getDetailActivityType() {
        return BillsOfDeliveryQueueDocDetailActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtBillOfDelivery;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_billsofdelivery);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // The search text is read each time the call is built, so every request filters by
        // whatever is typed at that moment; the document type's value selects the bill-of-delivery
        // queue.
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtBillOfDelivery.getValue(), edSearch.getText().toString());
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_BillOfDeliveryQueue;
    }
}
