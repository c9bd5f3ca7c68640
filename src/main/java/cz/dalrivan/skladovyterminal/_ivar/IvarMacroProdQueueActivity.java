/*
 * Loads the macrocard production queue from the server and, once loaded, offers to open the first
 * document in it. Declining closes the screen, and an empty or missing queue shows an information
 * alert instead.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class IvarMacroProdQueueActivity extends BaseQueueActivity {
    @Override
    protected void afterLoadQueue() {
        super.afterLoadQueue();
        // Only the first queued document is offered. The dialog cannot be dismissed without a
        // choice: Yes opens that document's detail screen by its ID, No finishes this activity.
        if (rows != null && rows.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_alert_assign_document);
            builder.setMessage(R.string.message_alert_assign_document);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    runDetailActivity(rows.get(0).ID, null);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });

            builder.show();
        } else
            showAlert(getString(R.string.message_alert_no_docs_in_queue), getString(R.string.information), true, true);
    }

    @Override
    protected Class<?> getDetailActivityType() {
        return IvarMacroProdQueueDocDetailActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtJobOrder;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_ivar_macrocard_production);
    }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        // Queue rows come from the macrocard production list, not a generic queue call.
        return RESTConnection.getService().listIvarMacrocardProductionQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the pnAll panel of the base queue layout.
        LinearLayout pnAll = (LinearLayout) findViewById(R.id.pnAll);
        pnAll.setVisibility(View.GONE);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_MacrocardProduction;
    }
}
