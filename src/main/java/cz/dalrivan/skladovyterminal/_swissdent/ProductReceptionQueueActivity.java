/*
 * Plugs the product-reception document type into the shared queue list screen. It supplies the
 * module code, the menu label and the document type, and it builds the REST call that lists queued
 * reception documents filtered by the search box text. It also names the detail screen opened for
 * a picked row.
 */
package cz.dalrivan.skladovyterminal._swissdent;

import android.content.Context;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class ProductReceptionQueueActivity extends BaseQueueActivity {
    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_SWISS_ProductReceptionQueue;
    }
    @Override
    protected String getMainMenuButtonText(Context ctx) {
        return ctx.getString(R.string.action_productreception);
    }
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtProductReception;
    }
    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // edSearch is read when the call is built, so each reload uses the current search text.
        return RESTConnection.getService().listDocQueue(Globals.DocumentType.dtProductReception.getValue(), edSearch.getText().toString());
    }
    @Override
    protected Class<?> getDetailActivityType() {
        return ProductReceptionQueueDocDetailActivity.class;
    }
}
