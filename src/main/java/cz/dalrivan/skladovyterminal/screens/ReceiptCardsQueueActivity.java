/*
 * Lists the queued receipt-card documents, filtered by the search field's text, and opens
 * ReceiptCardsQueueDocDetailActivity for a chosen document.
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

public class ReceiptCardsQueueActivity extends BaseQueueActivity {

    @Override
    protected String getModuleID() { return Globals.MODULECODE_STD_ReceiptCardQueue; }

    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtReceiptCard; }

    @Override
    protected Class<?> getDetailActivityType() { return ReceiptCardsQueueDocDetailActivity.class; }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_receiptcards);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // The receipt-card type value and the current search text are sent on each reload; an
        // empty search field sends an empty filter string.
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtReceiptCard.getValue(), edSearch.getText().toString());
    }
}
