/*
 * Holds one transfer-between-positions document as an editable list of rows, kept as a draft in
 * temporary storage under the module ID. On start the screen loads the draft, or creates and saves
 * an empty header when there is none. The floating button passes a new row that references the
 * header to the row activity through Globals.IntentParams. onResume refreshes the list from
 * header.rows when the user comes back. The Save button posts the header to the server. The back
 * button deletes the draft after the user confirms. Subclasses change only the module ID, the menu
 * text and the row activity type.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransferBetweenPositionsActivity extends BaseModuleActivity {
    private TransferBetweenPositionsRowsListAdapter listViewAdapter;
    /**
     * Stays null until TemporaryStorage.Load answers. Both refreshListAdapter and onBackPressed
     * handle the null case.
     */
    private Models.DocDetail header = null;

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferBetweenPositions;
    }

    /**
     * Rebuilds the list from header.rows, because rows are added and removed outside the adapter,
     * in the row activity and by the context menu.
     */
    private void refreshListAdapter() {
        listViewAdapter.clear();
        if (header != null) listViewAdapter.addAll(header.rows);
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return true;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_transfer_between_positions;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_transfer_between_positions);
    }

    @Override
    protected boolean isFloatingActionButtonVisible() {
        return true;
    }

    protected Class<?> getRowActivityType() { return TransferBetweenPositionsRowActivity.class; }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_doc_no_save);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With no loaded header there is no draft to delete, so the screen closes at once.
                if(header == null) {
                    TransferBetweenPositionsActivity.super.onBackPressed();
                } else {
                    showProgress(true);
                    // The screen closes only after the draft is deleted. If the delete fails, the
                    // screen stays open and shows an alert, so the draft is kept.
                    TemporaryStorage.Delete(header.tempID, new Callback<TemporaryStorage>() {
                        @Override
                        public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                            showProgress(false);
                            try {
                                if (!response.isSuccessful()) {
                                    showAlert(getString(R.string.error_while_deleting_from_temporary_storage), getString(R.string.error), false);
                                }
                                else {
                                    TransferBetweenPositionsActivity.super.onBackPressed();
                                }
                            }
                            catch (Throwable t) { onRESTFailure(call, t, false); }
                        }

                        @Override
                        public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                            onRESTFailure(call, t, false);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listView) {
            menu.add(0, 0, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter holds header.rows in the same order, so the list position indexes
        // header.rows directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()){
            // Menu item 0 is the only entry, Delete, added in onCreateContextMenu. Removing the
            // row changes only the local header, not the stored draft.
            case 0:
                header.rows.remove(info.position);
                refreshListAdapter();
                return true;
            default:
                return true;
        }
    }

    /**
     * Handles the server reply to saving the whole document. On success it shows a toast and
     * closes the screen. Otherwise it shows the error body text.
     */
    private class SaveLogStoreTransferCallback implements Callback<Models.PlainResponse> {
        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    toast(R.string.message_doc_saved, true);
                    finish();
                }
                else showAlert(response.errorBody().string(), getString(R.string.error), false);
            }
            catch (Throwable t) { onRESTFailure(call, t, false); }
        }

        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new row is linked to the header and starts with quantity 1. It is not in
                // header.rows yet; adding it is left to the row activity.
                Models.DocDetailRow row = new Models.DocDetailRow(header);
                row.IsNew = true;
                row.UnitQuantity = BigDecimal.ONE;
                // Each new row takes the source store from the last row, so a run of transfers
                // keeps the same store. The first row uses the user's default store.
                if (header.rows.size() > 0) {
                    Models.DocDetailRow lastRow = header.rows.get(header.rows.size() - 1);
                    row.StoreFrom_ID = lastRow.StoreFrom_ID;
                    row.StoreFromCode = lastRow.StoreFromCode;
                }
                else {
                    row.StoreFrom_ID = Globals.UserStore_ID;
                    row.StoreFromCode = Globals.UserStoreCode;
                }
                Intent intent = new Intent(TransferBetweenPositionsActivity.this, getRowActivityType());
                // Old parameters are cleared before the row is placed under the "row" key. The
                // module ID is passed as the temporary-data type.
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", row);
                intent.putExtra(Globals.INTENT_PARAM_TEMPDATATYPE, getModuleID());
                startActivity(intent);
            }
        });

        Button button;
        button = (Button) findViewById(R.id.btnSave);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty document is rejected here, before any request is sent.
                if (header.rows.size() == 0) {
                    showAlert(getString(R.string.message_alert_list_has_no_rows), getString(R.string.error), false);
                }
                else {
                    showProgress(true);
                    // The long timeout service is used for the save request.
                    Call<Models.PlainResponse> respCall = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).saveTransferBetweenPositions(header);
                    respCall.enqueue(new SaveLogStoreTransferCallback());
                }
            }
        });

        ListView lv;
        lv = (ListView) findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(lv, true);
        listViewAdapter = new TransferBetweenPositionsRowsListAdapter(this);
        lv.setAdapter(listViewAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Models.DocDetailRow row = (Models.DocDetailRow) parent.getItemAtPosition(position);
                // Tapping a row only clears its IsNew flag and does not open an editor.
                row.IsNew = false;
            }
        });
        // This enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        showProgress(true);
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    TemporaryStorage ts = response.body();
                    // A draft is used only if the reply succeeded and its data is non-empty. Every
                    // other case starts a new document.
                    if ((response.isSuccessful()) && (ts != null) && (ts.data != null) && (!ts.data.isEmpty())) {
                        header = TemporaryStorage.Deserialize(ts, Models.DocDetail.class);
                        // The storage record's id becomes tempID, which the back-button delete
                        // uses later.
                        header.tempID = ts.id;
                        // connectRows runs before the list is filled from the loaded rows.
                        header.connectRows();
                        refreshListAdapter();
                    }
                    else {
                        header = new Models.DocDetail();
                        // Each new header gets a fresh random saveRequestID before its first save.
                        header.saveRequestID = Globals.getRandomUniqueID();
                        showProgress(true);
                        TemporaryStorage.Save(header, getModuleID(), new Callback<TemporaryStorage>() {
                            @Override
                            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                                showProgress(false);
                                try {
                                    // tempID is set only on a successful save. On failure it stays
                                    // unset while header is already non-null.
                                    if (response.isSuccessful()) header.tempID = response.body().id;
                                    else showAlert(response.errorBody().string(), getString(R.string.error), true);
                                } catch (Throwable t) {
                                    // Failures during loading pass true to onRESTFailure and
                                    // showAlert, while the save and delete paths pass false.
                                    onRESTFailure(call, t, true);
                                }
                            }

                            @Override
                            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                                onRESTFailure(call, t, true);
                            }
                        });
                    }
                }
                catch (Throwable t) { onRESTFailure(call, t, true); }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs also right after onCreate while header is still null. In that case the list is
        // simply cleared.
        refreshListAdapter();
    }

    private class TransferBetweenPositionsRowsListAdapter extends ArrayAdapter<Models.DocDetailRow> {
        private class ViewHolder {
            TextView lblStoreCardName;
            TextView lblQuantity;
            TextView lblUnit;
            TextView lblPositionFrom;
            TextView lblPositionTo;
            TextView lblStoreBatch;
        }

        private TransferBetweenPositionsRowsListAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Models.DocDetailRow row = getItem(position);
            TransferBetweenPositionsRowsListAdapter.ViewHolder viewHolder;
            // A new view is inflated only when there is none to recycle. The label lookups are
            // cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                viewHolder = new TransferBetweenPositionsRowsListAdapter.ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.standard_listview_row_transfer_between_positions, parent, false);
                viewHolder.lblStoreCardName = (TextView) convertView.findViewById(R.id.lblStoreCardName);
                viewHolder.lblQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
                viewHolder.lblUnit = (TextView) convertView.findViewById(R.id.lblUnit);
                viewHolder.lblPositionFrom = (TextView) convertView.findViewById(R.id.lblPositionFrom);
                viewHolder.lblPositionTo = (TextView) convertView.findViewById(R.id.lblPositionTo);
                viewHolder.lblStoreBatch = (TextView) convertView.findViewById(R.id.lblStoreBatchCode);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (TransferBetweenPositionsRowsListAdapter.ViewHolder) convertView.getTag();
            }
            // Заполняем их данными
            viewHolder.lblStoreCardName.setText(row.StoreCardName);
            // The quantity uses the device locale and the quantity_format string resource.
            viewHolder.lblQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), row.UnitQuantity));
            viewHolder.lblUnit.setText(row.UnitCode);
            viewHolder.lblPositionFrom.setText(row.StorePositionFromCode);
            viewHolder.lblPositionTo.setText(row.StorePositionToCode);
            viewHolder.lblStoreBatch.setText(row.StoreBatchName);
            return convertView;
        }
    }
}
