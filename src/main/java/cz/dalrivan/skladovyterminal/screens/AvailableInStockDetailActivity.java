/*
 * Shows, for one stock row handed over through Globals.IntentParams under "row", the store card
 * code and name and the store code, then lists per-position quantities fetched from the REST
 * service. onCreate reads the row, fills the header labels, wires a list adapter and enqueues the
 * positions request. The callback refills that adapter once the response arrives. The adapter
 * reads parentRow in every getView to pick the quantity format, so parentRow must be set before
 * any row is drawn, which onCreate does before it creates the adapter.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailableInStockDetailActivity extends BaseScreenActivity {
    /**
     * Created in onCreate before the request is enqueued, so the callback finds it already set.
     */
    private AvailableInStockDetailListAdapter listViewAdapter;
    private Models.StoreCardInfoRow parentRow;

    /**
     * Handles the positions request; a failed call and any exception while reading the response
     * both go to onRESTFailure.
     */
    private class StoreCardInfoPositionsCallback implements Callback<Models.StoreCardInfoPositionsHeader> {
        @Override
        public void onFailure(Call<Models.StoreCardInfoPositionsHeader> call, Throwable t) {
            onRESTFailure(call, t, true);
        }

        @Override
        public void onResponse(Call<Models.StoreCardInfoPositionsHeader> call, Response<Models.StoreCardInfoPositionsHeader> response) {
            showProgress(false);
            // The try covers errorBody().string(), which can throw IOException, as well as the
            // adapter updates.
            try {
                if (response.isSuccessful()) {
                    // The list is cleared before filling, so a successful response with a null
                    // body or null rows leaves an empty list and no stale rows.
                    listViewAdapter.clear();
                    Models.StoreCardInfoPositionsHeader body = response.body();
                    if (body != null) {
                        if (body.rows != null) {
                            listViewAdapter.addAll(response.body().rows);
                        }
                    }
                    listViewAdapter.notifyDataSetChanged();
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), true);
                }
            } catch (Exception ex) {
                onRESTFailure(call, ex, true);
            }
        }
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_available_in_stock_detail;
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return true;
    }

    public class AvailableInStockDetailListAdapter extends ArrayAdapter<Models.StoreCardInfoPositionsRow> {
        /**
         * Resource id 0 is passed because getView inflates its own row layout.
         */
        AvailableInStockDetailListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Models.StoreCardInfoPositionsRow item = getItem(position);
            ViewHolder holder = null;
            // A row view is inflated only when none is recycled; its label lookups are kept in a
            // ViewHolder tag, so recycled views skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.standard_listview_row_available_in_stock_detail, parent, false);
                holder.lblPosition = convertView.findViewById(R.id.lblPosition);
                holder.lblAvailable = convertView.findViewById(R.id.lblAvailable);
                holder.lblBooked = convertView.findViewById(R.id.lblBooked);
                holder.lblBatch = convertView.findViewById(R.id.lblBatch);
                holder.lblSerNum = convertView.findViewById(R.id.lblSerNum);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lblPosition.setText(item.StorePositionCode);
            String qtyFormat = "";
            // The unit check ignores case: a main unit code of "KS" or "ks" picks the format
            // without decimals, while any other code, such as "kg", picks the decimal format.
            if (parentRow.header.MainUnitCode.toLowerCase().equals("ks")) {
                qtyFormat = getString(R.string.quantity_format_nodecimals);
            } else {
                qtyFormat = getString(R.string.quantity_format);
            }
            holder.lblAvailable.setText(String.format(Locale.getDefault(), qtyFormat, item.Available));
            holder.lblBooked.setText(String.format(Locale.getDefault(), qtyFormat, item.Booked));

            return convertView;
        }

        private class ViewHolder {
            TextView lblPosition;
            TextView lblAvailable;
            TextView lblBooked;
            TextView lblBatch;
            TextView lblSerNum;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a row there is nothing to show, so the screen closes; the return keeps the rest
        // of onCreate from using the null row.
        parentRow = (Models.StoreCardInfoRow) Globals.IntentParams.get("row");
        if (parentRow == null) {
            finish();
            return;
        }
        TextView lblArticleCode = (TextView) findViewById(R.id.lblArticleCode);
        lblArticleCode.setText(parentRow.header.StoreCardCode);
        TextView lblArticleName = (TextView) findViewById(R.id.lblArticleName);
        lblArticleName.setText(parentRow.header.StoreCardName);
        TextView lblStockCode = (TextView) findViewById(R.id.lblStockCode);
        lblStockCode.setText(parentRow.StoreCode);
        ListView lv = (ListView) findViewById(R.id.listView);
        // Nested scrolling is turned on so the list's scrolling is passed on to a nested-scrolling
        // parent.
        ViewCompat.setNestedScrollingEnabled(lv, true);
        listViewAdapter = new AvailableInStockDetailListAdapter(this);
        lv.setAdapter(listViewAdapter);


        // The progress shown here is hidden in onResponse; the request runs asynchronously, so
        // onCreate returns before any data arrives.
        showProgress(true);
        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService();
        // The positions are filtered by the row's store card ID and its store ID.
        Call<Models.StoreCardInfoPositionsHeader> call = service.storeCardInfoPositions(parentRow.header.StoreCard_ID, "true", parentRow.Store_ID);
        call.enqueue(new StoreCardInfoPositionsCallback());
    }


}
