/*
 * Lists the packing queue of shipping list documents for the packing module, loaded by
 * listIvarPackingQueue. IvarPackingQueueDocDetailActivity is given as the detail screen. The
 * nested adapter widens the item-count column and fills it from two of each document's values. It
 * also uses the document's flag to pick between a light orange tint and the original row
 * background.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;

public class IvarPackingQueueActivity extends BaseQueueActivity {

    @Override
    protected Class<?> getDetailActivityType() {
        return IvarPackingQueueDocDetailActivity.class;
    }
    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtShippingList;
    }
    @Override
    protected String getModuleID() {return Globals.MODULECODE_IVAR_Packing; }

    @Override
    protected Call<ArrayList<Models.QueueDoc>> getResponseCall() {
        return RESTConnection.getService().listIvarPackingQueue();
    }

    @Override
    protected AdapterQueue getListViewAdapter() {
        return new AdapterIvarPackingQueue(this);
    }

    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_ivar_packing);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private class AdapterIvarPackingQueue extends AdapterQueue {

        AdapterIvarPackingQueue(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View aItemLayout, Models.QueueDoc aData) {
            super.adjustRowItemLayout(aItemLayout, aData);

            TextView lblItemCount = (TextView) aItemLayout.findViewById(R.id.lblItemCount);
            // The width of 45 dp is converted to pixels for the device's density. requestLayout is
            // called so the new width takes effect.
            lblItemCount.getLayoutParams().width = Globals.dpToPx(IvarPackingQueueActivity.this, 45);
            lblItemCount.requestLayout();
        }

        @Override
        protected void adjustRowItemLayoutData(View aItemLayout, ViewHolder aHolder, Models.QueueDoc aData) {
            super.adjustRowItemLayoutData(aItemLayout, aHolder, aData);

            // The row_number_and_row_count format is filled with ItemCount first and AuxInt
            // second.
            aHolder.lblItemCount.setText(String.format(getString(R.string.row_number_and_row_count), aData.ItemCount, aData.AuxInt));
            // colorView is given AuxBool to choose between light orange and the adapter's original
            // background colour.
            Globals.colorView(getContext(), aItemLayout, aData.AuxBool, R.color.colorLightOrange, bkColorOriginal, true);
        }
    }
}
