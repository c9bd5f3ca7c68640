/*
 * Lets a user build a document of stock moves between positions inside one store, then send it to
 * the server. The document header is loaded from server-side temporary storage for this module. If
 * no stored header exists, a new one is created with the user's store and saved there to get its
 * temporary ID. The floating button opens the row editor with a new row, and the radio group can
 * carry the last row's positions into it. After each row is confirmed, onResume reopens the editor
 * for the next row. Saving posts the header, releases any KARDEX still held and closes the screen;
 * the KARDEX button releases the held one before calling another, and the held ID survives
 * activity recreation through the saved instance state.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyTransferBetweenPositionsActivity extends BaseModuleActivity {

    /**
     * Null until the temporary-storage load started in onCreate has answered; refreshListAdapter
     * and onBackPressed test for null, while the click handlers read it directly.
     */
    private Models.DocDetail header = null;
    private RadioGroup rgRememberPosition;
    private TextView lblStoreValue;
    private TransferBetweenPositionsRowsListAdapter listViewAdapter;
    /**
     * Set only when the row editor returns RESULT_OK and cleared in onResume before reopening the
     * editor, so one confirmed row opens exactly one new editor.
     */
    private boolean canAddNewItem;
    /**
     * Handed to StoreSelectionActivity through Globals.IntentParams and read again in onResume; a
     * non-empty ID with target "ST" starts a store lookup, and the field is then reset to null.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * Globals.nullOID means no KARDEX is held; otherwise this is the ID returned by callKARDEX,
     * and it stays set until a release call succeeds.
     */
    private String lastKARDEX_ID = Globals.nullOID;
    private String calledKARDEX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows take their source store from the header, so no row can be started until the
                // header has a store.
                if (header.Store_ID.isEmpty()) {
                    toast(R.string.error_store_not_entered);
                    return;
                }
                // The new row is built from the header and flagged as new, then passed to the row
                // screen through the shared Globals.IntentParams map, which is cleared first so
                // stale entries from other screens are not picked up.
                Models.DocDetailRow currentRow = new Models.DocDetailRow(header);
                currentRow.IsNew = true;
                Intent intent = new Intent(DobrovskyTransferBetweenPositionsActivity.this, DobrovskyTransferBetweenPositionsRowActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", currentRow);
                currentRow.StoreFrom_ID = header.Store_ID;
                currentRow.StoreFromCode = header.StoreCode;

                // With no previous row, the new row starts with empty positions whatever option is
                // chosen.
                if (header.rows.size() > 0) {
                    Models.DocDetailRow lastRow = header.rows.get(header.rows.size() - 1);

                    // The option is the checked button's index within the group, so it depends on
                    // the button order in the layout. Index 0 copies nothing, 1 copies the source
                    // position, 2 copies the target position and 3 copies both. For example, if
                    // the last row moved from A1 to B2 and index 3 is checked, the new row starts
                    // with A1 and B2.
                    switch (rgRememberPosition.indexOfChild(findViewById(rgRememberPosition.getCheckedRadioButtonId()))) {
                        case 0: {
                            break;

                        }
                        case 1: {
                            currentRow.StorePositionFrom_ID = lastRow.StorePositionFrom_ID;
                            currentRow.StorePositionFromCode = lastRow.StorePositionFromCode;
                            break;
                        }
                        case 2: {
                            currentRow.StorePositionTo_ID = lastRow.StorePositionTo_ID;
                            currentRow.StorePositionToCode = lastRow.StorePositionToCode;
                            break;
                        }
                        case 3: {
                            currentRow.StorePositionFrom_ID = lastRow.StorePositionFrom_ID;
                            currentRow.StorePositionFromCode = lastRow.StorePositionFromCode;
                            currentRow.StorePositionTo_ID = lastRow.StorePositionTo_ID;
                            currentRow.StorePositionToCode = lastRow.StorePositionToCode;
                            break;
                        }
                    }
                }
                startActivityForResult(intent, Globals.REQUEST_ITEM);
            }
        });

        rgRememberPosition = (RadioGroup) findViewById(R.id.rgRememberPosition);
        // Starting on the "none" button makes the first index 0, so nothing is copied until the
        // user picks another option.
        rgRememberPosition.check(R.id.rbNone);

        lblStoreValue = (TextView) findViewById(R.id.lblStoreValue);
        // Shows the user's default store before the header exists; updateVisuals replaces it with
        // the header's store after a store lookup.
        lblStoreValue.setText(Globals.UserStoreCode);
        lastKARDEX_ID = Globals.nullOID;
        // Restoring the held KARDEX ID after recreation keeps it available for the release call on
        // the next save or KARDEX call.
        if (savedInstanceState != null) {
            lastKARDEX_ID = savedInstanceState.getString(Globals.SAVEINSTANCE_PARAM_LAST_KARDEX_ID, Globals.nullOID);
        }

        findViewById(R.id.pnStore).setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View view) {
                                                              // The store can change only while the list is empty,
                                                              // because every row copies the header store as its
                                                              // source store when it is created.
                                                              if (header.rows.size() > 0) {
                                                                  showAlert(getString(R.string.message_alert_list_has_some_rows), getString(R.string.error), false);
                                                                  return;
                                                              }

                                                              // "ST" is the target that onResume checks to decide
                                                              // that the answer is a store.
                                                              rollSelectionInfo = new Models.RollSelectionInfo("ST", null, "");

                                                              Intent intent = new Intent(DobrovskyTransferBetweenPositionsActivity.this, StoreSelectionActivity.class);
                                                              Globals.IntentParams.clear();
                                                              Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                                                              // Started without a result request; the choice comes
                                                              // back through the same rollSelectionInfo object,
                                                              // which onResume reads.
                                                              startActivity(intent);
                                                          }
                                                      }
        );

        Button btnCallKARDEX = (Button) findViewById(R.id.btnCallKARDEX);
        btnCallKARDEX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DobrovskyTransferBetweenPositionsActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.call_kardex);
                builder.setItems(R.array.kardex_codes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The dialog position is used directly as the API index, so the order of
                        // R.array.kardex_codes must match what the server expects.
                        calledKARDEX = getResources().getStringArray(R.array.kardex_codes)[position];
                        // Any KARDEX already held is released first, and the new one is called
                        // only if that release succeeds.
                        releaseAndCallKARDEX(true, position, false);
                    }
                });
                builder.show();
            }
        });

        if (DobrovskyCommon.isDobrovskyShop()) {
            btnCallKARDEX.setVisibility(View.GONE);
        }

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty document is rejected before any request is made.
                if (header.rows.size() == 0) {
                    showAlert(getString(R.string.message_alert_list_has_no_rows), getString(R.string.error), false);
                    return;
                }
                showProgress(true);

                // Uses the long timeout and sends the whole header, including the saveRequestID
                // generated once when the header was created.
                Call<Models.PlainResponse> call = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).saveTransferBetweenPositions(header);
                call.enqueue(new SaveLogStoreTransferCallback());
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        // Lets the list scroll together with the scrolling toolbar requested by
        // hasToolbarScrolling.
        ViewCompat.setNestedScrollingEnabled(listView, true);

        listViewAdapter = new TransferBetweenPositionsRowsListAdapter(this);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        // The context menu built in onCreateContextMenu gives each row a delete action.
        registerForContextMenu(listView);

        canAddNewItem = false;

        showProgress(true);
        // The progress indicator is shown until the server answers. If the answer holds stored
        // data, that data becomes the header and the list is refreshed; otherwise a fresh header
        // is created and saved.
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    TemporaryStorage temporaryStorage = response.body();
                    if (response.isSuccessful() && (temporaryStorage != null) && (temporaryStorage.data != null) && !temporaryStorage.data.isEmpty()) {
                        header = TemporaryStorage.Deserialize(temporaryStorage, Models.DocDetail.class);
                        header.tempID = temporaryStorage.id;
                        // Called after deserialising and before the list is shown, so the rows are
                        // prepared before any handler uses them.
                        header.connectRows();

                        refreshListAdapter();
                        return;
                    }

                    //No temporary storage found
                    header = new Models.DocDetail();
                    header.Store_ID = Globals.UserStore_ID;
                    header.StoreCode = Globals.UserStoreCode;
                    // Generated once per document and sent with the save request.
                    header.saveRequestID = Globals.getRandomUniqueID();

                    showProgress(true);
                    // Saving the empty header at once gives it a tempID, which closeWithoutSave
                    // needs to delete the stored record later.
                    TemporaryStorage.Save(header, getModuleID(), new Callback<TemporaryStorage>() {
                        @Override
                        public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                            showProgress(false);
                            try {
                                if (response.isSuccessful()) {
                                    TemporaryStorage temporaryStorage = response.body();
                                    header.tempID = temporaryStorage.id;
                                } else {
                                    showAlert(response.errorBody().string(), getString(R.string.error), true);
                                }
                            } catch (Throwable e) {
                                onRESTFailure(call, e, true);
                            }
                        }

                        @Override
                        public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                            onRESTFailure(call, t, true);
                        }
                    });

                } catch (Throwable e) {
                    onRESTFailure(call, e, true);
                }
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
        // A non-empty ID means a selection was made on the selection screen; an empty ID leaves
        // the store as it was.
        if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
            if (rollSelectionInfo.TargetField.equals("ST")) { //Store
                getStoreInfo(rollSelectionInfo.ID);
            }
        }

        // Reset so that later resumes, such as returning from the row editor, do not repeat the
        // store lookup.
        rollSelectionInfo = null;
        refreshListAdapter();

        // Chains row entry: after a confirmed row the editor opens again at once. Cancelling the
        // editor leaves the flag false, which ends the chain.
        if (canAddNewItem) {
            canAddNewItem = false;
            addNewItem();
        }
    }

    private void addNewItem()
    {
        // Goes through the floating button's handler so the store check and position copying apply
        // exactly as for a manual tap.
        fab.performClick(); //Trigger event manually
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the row editor requests the next row; any other result stops the
        // chain.
        if (requestCode == Globals.REQUEST_ITEM) {
            if (resultCode == RESULT_OK) {
                canAddNewItem = true;
            }
        }
    }

    /**
     * Rebuilds the adapter from header.rows, which holds the data; the adapter only mirrors it for
     * display.
     */
    private void refreshListAdapter() {
        listViewAdapter.clear();
        if (header != null)
            listViewAdapter.addAll(header.rows);
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_transfer_between_positions);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_TransferBetweenPositions;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_transfer_between_positions;
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return true;
    }

    @Override
    protected boolean isFloatingActionButtonVisible() {
        return true;
    }

    private void updateVisuals() {
        lblStoreValue.setText(header.StoreCode);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The single item has id 0, which onContextItemSelected treats as delete.
        if (v.getId() == R.id.listView) {
            menu.add(0, 0, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0: {
                // The adapter is filled from header.rows in the same order, so the clicked list
                // position is also the index in header.rows.
                header.rows.remove(info.position);
                refreshListAdapter();
                return true;
            }
        }
        return true;
    }

    /**
     * The stored record is deleted first, and the screen closes through the base class only if the
     * deletion succeeds. Calling the base method directly skips the row check in this class's
     * onBackPressed.
     */
    private void closeWithoutSave() {
        showProgress(true);
        TemporaryStorage.Delete(header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (!response.isSuccessful()) {
                        showAlert(getString(R.string.error_while_deleting_from_temporary_storage), getString(R.string.error), false);
                        return;
                    }
                    DobrovskyTransferBetweenPositionsActivity.super.onBackPressed();

                } catch (Throwable e) {
                    onRESTFailure(call, e, false);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no header loaded there is nothing stored to clean up, so the screen closes
        // normally. With rows present, leaving is blocked. With an empty list, the temporary
        // record is deleted before closing.
        if (header == null) {
            super.onBackPressed();
        } else if (header.rows.size() > 0) {
            toast(R.string.warning_back_not_allowed);
        } else {
            closeWithoutSave();
        }
    }


    /**
     * Answer to getStoreInfo: a store is accepted only if the server marks it as logistic, and a
     * rejected store leaves the header and label unchanged.
     */
    private class StoreInfoCallback implements Callback<Models.StoreInfoHeader> {
        @Override
        public void onResponse(Call<Models.StoreInfoHeader> call, Response<Models.StoreInfoHeader> response) {
            showProgress(false);
            try {
                if (!response.isSuccessful()) { //Server returned error message
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                    return;
                }
                Models.StoreInfoHeader storeInfoHeader = response.body();
                if (storeInfoHeader != null) {
                    if (!storeInfoHeader.IsLogistic) {
                        showAlert(getString(R.string.error_store_is_not_logistic), getString(R.string.error), false);
                        return;
                    }

                    header.Store_ID = storeInfoHeader.Store_ID;
                    header.StoreCode = storeInfoHeader.StoreCode;
                    updateVisuals();
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
        }

        @Override
        public void onFailure(Call<Models.StoreInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * On a successful save, any held KARDEX is released and the activity then finishes; if none is
     * held, it finishes at once.
     */
    private class SaveLogStoreTransferCallback implements Callback<Models.PlainResponse> {

        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {

                if (response.isSuccessful()) {
                    toast(R.string.message_doc_saved, true);
                    releaseAndCallKARDEX(false, 0, true);

                } else {
                    showAlert(response.errorBody().string() , getString(R.string.error), false);
                    return;
                }

            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
        }

        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Stores the server's message as the new held KARDEX ID. An empty message is treated as an
     * error and shown in an alert, and the previous held value is kept.
     */
    private void callKARDEX (int kardexCode) {
        showProgress(true);
        Call<Models.PlainResponse> call = RESTConnection.getService().dobrovskyCallKARDEXMostEmpty(kardexCode);
        call.enqueue(new Callback<Models.PlainResponse>() {
            @Override
            public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        Models.PlainResponse result = response.body();
                        String serverResult = result.message;
                        if (serverResult.isEmpty()) {
                            showAlert(serverResult, getString(R.string.error), false);
                        } else {
                            lastKARDEX_ID = serverResult;
                        }
                    } else {
                        showAlert(response.errorBody().string() , getString(R.string.error), false);
                    }
                } catch (Exception e) {
                    onRESTFailure(call, e, false);
                }
            }
            @Override
            public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Used in two ways: from the KARDEX dialog (call a new one, stay open) and after saving (no
     * new call, then finish). For example, with "X" held and dialog position 2 chosen, X is
     * released first, the ID is reset to nullOID, and then callKARDEX(2) runs. If the release
     * fails, no new call is made and X stays held.
     */
    private void releaseAndCallKARDEX (final boolean callKARDEX, final int apiKARDEXIndex, final boolean finishActivityAfterSave) {
        // The nullOID check tells whether a release call is needed before the follow-up steps.
        if (!lastKARDEX_ID.equals(Globals.nullOID)) {
            showProgress(true);
            Call<Models.PlainResponse> call = RESTConnection.getService().dobrovskyReleaseKARDEX(lastKARDEX_ID, Globals.cKardex_CommitType_KardexID);
            call.enqueue(new Callback<Models.PlainResponse>() {
                @Override
                public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                    showProgress(false);
                    try {
                        if (response.isSuccessful()) {
                            lastKARDEX_ID = Globals.nullOID;
                            if (callKARDEX) {
                                callKARDEX(apiKARDEXIndex);
                            }
                            if (finishActivityAfterSave) {
                                finish();
                            }
                        } else {
                            showAlert(response.errorBody().string() , getString(R.string.error), finishActivityAfterSave);
                        }
                    } catch (Exception e) {
                        onRESTFailure(call, e, finishActivityAfterSave);
                    }
                }
                @Override
                public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                    onRESTFailure(call, t, finishActivityAfterSave);
                }
            });
        } else {
            // Nothing is held, so the follow-up steps run without a server call.
            if (callKARDEX) {
                callKARDEX(apiKARDEXIndex);
            }
            if (finishActivityAfterSave) {
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the held KARDEX ID so onCreate can restore it after recreation.
        outState.putString(Globals.SAVEINSTANCE_PARAM_LAST_KARDEX_ID, lastKARDEX_ID);
    }

    private void getStoreInfo(String storeID) {
        showProgress(true);
        Call<Models.StoreInfoHeader> call = RESTConnection.getService().storeInfo(storeID);
        call.enqueue(new StoreInfoCallback());
    }

    /**
     * Resource 0 is passed to the superclass because getView always inflates its own row layout.
     */
    private class TransferBetweenPositionsRowsListAdapter extends ArrayAdapter<Models.DocDetailRow> {

        private class ViewHolder {

            TextView lblStoreCardTitle;
            TextView lblStoreCardAuthor;
            TextView lblQuantity;
            TextView lblUnit;
            TextView lblPositionFrom;
            TextView lblPositionTo;
        }

        private TransferBetweenPositionsRowsListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Models.DocDetailRow item = getItem(position);
            // A new row view is inflated and its labels cached in the tag; recycled views reuse
            // the cached labels instead of looking them up again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dobrovsky_listview_row_transfer_between_positions, parent, false);
                viewHolder.lblStoreCardTitle = (TextView) convertView.findViewById(R.id.lblStoreCardTitle);
                viewHolder.lblStoreCardAuthor = (TextView) convertView.findViewById(R.id.lblStoreCardAuthor);
                viewHolder.lblQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
                viewHolder.lblUnit = (TextView) convertView.findViewById(R.id.lblUnit);
                viewHolder.lblPositionFrom = (TextView) convertView.findViewById(R.id.lblPositionFrom);
                viewHolder.lblPositionTo = (TextView) convertView.findViewById(R.id.lblPositionTo);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lblStoreCardTitle.setText(item.StoreCardName);
            viewHolder.lblStoreCardAuthor.setText(item.StoreCardCode);
            // The quantity uses a no-decimals format string. The unit rate is shown through
            // intValue, so any fractional part is dropped: a rate of 12.0 shows as 12.
            viewHolder.lblQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), item.UnitQuantity));
            viewHolder.lblUnit.setText(String.format(Locale.getDefault(), getString(R.string.unit_with_rate_format), item.UnitCode, item.UnitRate.intValue()));
            viewHolder.lblPositionFrom.setText(item.StorePositionFromCode);
            viewHolder.lblPositionTo.setText(item.StorePositionToCode);

            return convertView;
        }
    }
}
