/*
 * Base activity for entering a list of document rows with no separate document-detail screen, kept
 * as a server-side draft until saved. onCreate loads the draft for this module from
 * TemporaryStorage, or builds a new header with default firm, a random save request ID, the
 * auxiliary-text check and subclass prefill, and saves it as a new draft. A scanned barcode is
 * first looked up as a firm; if the server rejects it, it is looked up as a store card, which
 * becomes a new row opened in the row editor. Rows travel to and from editors through
 * Globals.IntentParams, and a returned row can trigger the next one through canAddNewItem in
 * onResume. Saving enqueues the subclass's save call and finishes on success, while leaving with
 * Back deletes the draft after confirmation.
 */
package cz.dalrivan.skladovyterminal.base;

import android.support.v4.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.FirmSelectionActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseWithoutDocDetailActivity extends BaseModuleActivity {

    /**
     * Views found by ID in onCreate; any of them is null when the subclass layout lacks it, so
     * every use checks for null first.
     */
    protected LinearLayout pnFirm;
    protected EditText edBarcode;
    protected TextView lblFirmValue;
    protected EditText edAuxText;

    /**
     * Filled from header.rows by refreshListAdapter; created through getListViewAdapter so
     * subclasses can supply their own adapter.
     */
    protected AdapterWithoutDocDetailRow listViewAdapter;

    /**
     * Stays null until the TemporaryStorage load in onCreate returns; refreshListAdapter, onResume
     * and onBackPressed check for that case.
     */
    protected Models.DocDetail header = null;
    /**
     * Created on each tap of the firm panel and put into Globals.IntentParams; onActivityResult
     * reads the ID of this same instance once the selection returns OK.
     */
    protected Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * Kept after the barcode field is cleared, so FirmInfoCallback can retry the same code as a
     * store card when the firm lookup fails.
     */
    protected String lastBarcode;

    /**
     * Set when a row editor returns RESULT_OK and consumed once in onResume, which then calls
     * tryAddNewItem.
     */
    protected boolean canAddNewItem;

    @Override
    protected boolean hasToolbarScrolling() {
        return true;
    }

    @Override
    protected boolean isFloatingActionButtonVisible() {
        return true;
    }

    /**
     * When true, every row editor that returns OK leads to another FAB click, so a new row starts
     * at once.
     */
    protected boolean getAutoNewItem() { return false; }

    /**
     * Gates only the tap on an existing list row; the FAB and the barcode path ignore it.
     */
    protected boolean getCanEditItem() {
        return true;
    }

    /**
     * Checked only by the FAB click; rows created from a scanned store card skip this check.
     */
    protected boolean validateBeforeAddItem() {
        return true;
    }

    /**
     * Read by validateBeforeSave; with the default false, saving an empty list is refused.
     */
    protected boolean allowNoRowsWhenSaving() {
        return false;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }

    /**
     * Returning 0 means no header area is inflated into pnHeader.
     */
    protected abstract int getHeaderAreaLayoutId();

    /**
     * Inflated by the adapter for each new list row view.
     */
    protected abstract int getRowItemLayoutId();

    /**
     * Returning null makes runRowActivity do nothing, so no row editor opens.
     */
    protected abstract Class<?> getRowActivityType();
    /**
     * Called after the row and module code are in Globals.IntentParams and just before the editor
     * starts, so extra extras or params can be added here.
     */
    protected void setRowActivityParams(Intent intent) { }

    protected abstract Globals.DocumentType getDocumentType();

    /**
     * Built from the current header and enqueued by doSave; SaveWithoutDocDetailCallback handles
     * the reply.
     */
    protected abstract Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header);

    /**
     * Runs only for a new header, after getAuxField is enqueued and before the first
     * TemporaryStorage.Save, so values set here go into the first draft.
     */
    protected void prefillHeader() { }

    /**
     * Runs only for FAB rows, before the default store is applied, so non-empty Globals defaults
     * overwrite any store fields set here.
     */
    protected void prefillRow(Models.DocDetailRow row) { }

    /**
     * Asks the server about the auxiliary text field. A non-empty message sets header.AuxText to
     * "", and because updateVisuals shows the field for any non-null value, this makes edAuxText
     * visible. An empty message leaves AuxText as it is.
     */
    private void getAuxField() {

        showProgress(true);

        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService();
        Call<Models.PlainResponse> call = service.getAuxField();
        call.enqueue(new Callback<Models.PlainResponse>() {
            @Override
            public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        Models.PlainResponse responseData = response.body();
                        if (!responseData.message.isEmpty()) {
                            header.AuxText = "";
                        }
                        updateVisuals();
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), true);
                    }
                } catch (Throwable t) {
                    onRESTFailure(call, t, true);
                }
            }

            @Override
            public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }

    /*************************************************************************************

     Načte Název firmy ze serveru

     *************************************************************************************/
    private class FirmInfoCallback implements Callback<Models.FirmInfoHeader> {
        /**
         * A successful non-null reply copies the firm ID and name into the header. Any non-success
         * HTTP status is taken as "not a firm", and the same barcode goes on to the store-card
         * lookup, which turns progress back on itself.
         */
        @Override
        public void onResponse(Call<Models.FirmInfoHeader> call, Response<Models.FirmInfoHeader> response) {
            try {
                if (response.isSuccessful()) {
                    showProgress(false);
                    Models.FirmInfoHeader responseData = response.body();
                    if (responseData != null) {
                        header.Firm_ID = responseData.Firm_ID;
                        header.FirmName = responseData.FirmName;
                        updateVisuals();
                    }
                } else {

                    // It's not a Firm, maybe it's a StoreCard!
                    String storeCardID = Globals.getStoreCardIDFromBarcode(lastBarcode);
                    // If a store card ID can be taken from the barcode, that ID is sent with the
                    // flag "true"; otherwise the raw barcode is sent with "false".
                    if (!storeCardID.isEmpty())
                        getStoreCardInfo(storeCardID, "true");
                    else
                        getStoreCardInfo(lastBarcode, "false");
                }
            } catch (Throwable t) {
                showProgress(false);
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(Call<Models.FirmInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Entry point both for a scanned barcode and for a firm picked in FirmSelectionActivity.
     */
    private void getFirmInfo(String code) {

        showProgress(true);

        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService();
        Call<Models.FirmInfoHeader> call = service.firmInfo(code);
        call.enqueue(new FirmInfoCallback());
    }

    /**
     * Turns a found store card into a new row linked to the header and opens it in the row editor.
     * prefillRow is not called on this path.
     */
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoHeader> {
        @Override
        public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreCardInfoHeader responseData = response.body();
                    if (responseData != null) {

                        Models.DocDetailRow row = new Models.DocDetailRow(header);
                        row.IsNew = true;
                        row.StoreCard_ID = responseData.StoreCard_ID;
                        row.StoreCardCode = responseData.StoreCardCode;
                        row.StoreCardName = responseData.StoreCardName;
                        row.StoreCardCategory = responseData.StoreCardCategory;
                        row.HasStoreBatchStructure = responseData.HasStoreBatchStructure;
                        row.UnitCode = responseData.MainUnitCode;

                        // Defaults apply only when both the default store ID and code are
                        // non-empty; they fill both the from and to stores, in both the new_ and
                        // the current fields.
                        if (!Globals.DefaultStore_ID.isEmpty() && !Globals.DefaultStoreCode.isEmpty()) {
                            row.new_StoreTo_ID = Globals.DefaultStore_ID;
                            row.new_StoreToCode = Globals.DefaultStoreCode;
                            row.new_StoreFrom_ID = Globals.DefaultStore_ID;
                            row.new_StoreFromCode = Globals.DefaultStoreCode;

                            row.StoreTo_ID = Globals.DefaultStore_ID;
                            row.StoreToCode = Globals.DefaultStoreCode;
                            row.StoreFrom_ID = Globals.DefaultStore_ID;
                            row.StoreFromCode = Globals.DefaultStoreCode;
                        }

                        // The row always starts with an empty store batch, whatever the card's
                        // batch structure.
                        row.StoreBatch_ID = "";
                        row.StoreBatchName = "";

                        runRowActivity(row);
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Return true to take over a scanned code; lastBarcode is already set and the field already
     * cleared, and the firm and store-card lookups are skipped.
     */
    protected boolean beforeProcessBarcode(String code) { return false; }

    /**
     * The code is URL-encoded as UTF-8 before the call, so for example "A B/1" is sent as
     * "A+B%2F1". idFromBarcode is passed as the string "true" or "false", and the last argument is
     * always "false".
     */
    private void getStoreCardInfo(String code, String idFromBarcode) {

        showProgress(true);

        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService();
        Call<Models.StoreCardInfoHeader> call = null;
        try {
            call = service.storeCardInfo(getModuleID(),
                    URLEncoder.encode(code, StandardCharsets.UTF_8.name()),
                    idFromBarcode,
                    "false");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        call.enqueue(new StoreCardInfoCallback());
    }

    /**
     * A null AuxText hides the auxiliary field, and any non-null value, even "", shows it with
     * that text. This reads header, so it may run only after the header exists.
     */
    protected void updateVisuals() {
        if (edAuxText != null) {
            if (header.AuxText != null) {
                edAuxText.setText(header.AuxText);
                edAuxText.setVisibility(View.VISIBLE);
            } else {
                edAuxText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves focus to the barcode field and hides the soft keyboard, so typed or scanned input
     * lands there without the keyboard covering the list.
     */
    protected void focusBarcode() {
        if (edBarcode != null) {
            edBarcode.requestFocus();
            hideKeyboard();
        }
    }

    /**
     * A successful HTTP reply can still report an error through a non-empty message, which is
     * shown as an alert. Only an empty message counts as saved, which shows a toast and closes the
     * activity.
     */
    protected class SaveWithoutDocDetailCallback implements Callback<Models.PlainResponse> {
        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.PlainResponse responseData = response.body();
                    if (!responseData.message.isEmpty()) {
                        showAlert(responseData.message, getString(R.string.error), false);
                    } else {
                        toast(R.string.message_doc_saved, true);
                        finish();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    protected void doSave() {
        showProgress(true);
        Call<Models.PlainResponse> call = getWithoutDocDetailSaveCall(header);
        call.enqueue(new SaveWithoutDocDetailCallback());
    }

    /**
     * The row goes to the editor through the static Globals.IntentParams, not through Intent
     * extras. The map is cleared first, so entries from an earlier editor or firm selection do not
     * carry over. The result comes back to onActivityResult as REQUEST_ITEM.
     */
    protected void runRowActivity(Models.DocDetailRow row) {
        if (getRowActivityType() != null) {

            row.initHelpFields();

            Intent intent = new Intent(this, getRowActivityType());

            Globals.IntentParams.clear();
            Globals.IntentParams.put("row", row);

            Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleID());

            setRowActivityParams(intent);

            startActivityForResult(intent, Globals.REQUEST_ITEM);
        }
    }

    protected void tryAddNewItem() {
        // Goes through the FAB's own click handler, so validateBeforeAddItem, prefillRow and the
        // store defaults all apply.
        if (getAutoNewItem()) fab.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled editor or selection leaves the state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Globals.REQUEST_ITEM)
                canAddNewItem = true;
            // A non-empty selected ID is fetched as firm info, and its reply updates the header
            // firm.
            if (requestCode == Globals.REQUEST_FIRM && rollSelectionInfo != null) {
                if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                    getFirmInfo(rollSelectionInfo.ID);
                }
            }
        }
    }

    /**
     * Rebuilds the list from header.rows in order, so adapter positions match row indexes; with a
     * null header the list is just emptied.
     */
    protected void refreshListAdapter() {
        listViewAdapter.clear();
        if (header != null)
            listViewAdapter.addAll(header.rows);
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The FAB and the base layout come from the super call, so listeners can only be attached
        // after it.
        super.onCreate(savedInstanceState);

        // Each click creates a fresh new row linked to the header, with prefill and store
        // defaults, then opens the editor.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateBeforeAddItem()) {
                    Models.DocDetailRow row = new Models.DocDetailRow(header);
                    row.IsNew = true;

                    prefillRow(row);

                    if (!Globals.DefaultStore_ID.isEmpty() && !Globals.DefaultStoreCode.isEmpty()) {
                        row.new_StoreTo_ID = Globals.DefaultStore_ID;
                        row.new_StoreToCode = Globals.DefaultStoreCode;
                        row.new_StoreFrom_ID = Globals.DefaultStore_ID;
                        row.new_StoreFromCode = Globals.DefaultStoreCode;

                        row.StoreTo_ID = Globals.DefaultStore_ID;
                        row.StoreToCode = Globals.DefaultStoreCode;
                        row.StoreFrom_ID = Globals.DefaultStore_ID;
                        row.StoreFromCode = Globals.DefaultStoreCode;
                    }

                    runRowActivity(row);
                }
            }
        });

        if (getHeaderAreaLayoutId() != 0) {
            ViewGroup headerArea = findViewById(R.id.pnHeader);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inserted at index 0 so the subclass header comes before the views already in
            // pnHeader.
            headerArea.addView(inflater.inflate(getHeaderAreaLayoutId(), headerArea, false), 0);
        }

        pnFirm = (LinearLayout)findViewById(R.id.pnFirm);
        edBarcode = (EditText)findViewById(R.id.edBarcode);
        lblFirmValue = (TextView)findViewById(R.id.lblFirmValue);
        edAuxText = (EditText)findViewById(R.id.edAuxText);

        if (edBarcode != null) {
            edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The super call must run first, since the isEnter and text fields read below
                    // are taken from the base listener.
                    super.onEditorAction(v, actionId, event);
                    if (isEnter) {
                        if (!text.isEmpty()) {
                            lastBarcode = text;
                            // The field is cleared before the lookup, so the next scan starts from
                            // an empty field.
                            v.setText("");

                            if (beforeProcessBarcode(lastBarcode)) return true;
                            getFirmInfo(lastBarcode);
                        }
                    }
                    // The event is consumed even when it is not Enter or the text is empty.
                    return true; // consume
                }
            });
        }

        if (edAuxText != null) {
            edAuxText.addTextChangedListener(new Globals.MyTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is never written, so clearing the field keeps the last non-empty
                    // value; deleting "ab" one character at a time leaves header.AuxText as "a".
                    if ((s != null) && (!s.toString().isEmpty()))
                        header.AuxText = s.toString();
                }
            });
        }

        Button btnSave = (Button)findViewById(R.id.btnSave);
        // Saving goes through onSaveClick, so subclasses can change validation or the save itself
        // by overriding.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        ListView listView = (ListView)findViewById(R.id.listView);
        // Lets the ListView take part in nested scrolling inside the scrolling toolbar layout.
        ViewCompat.setNestedScrollingEnabled(listView, true);

        listViewAdapter = getListViewAdapter();

        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reopens the chosen row object in the editor, marked as not new.
                if (getCanEditItem()) {
                    Models.DocDetailRow row = (Models.DocDetailRow) parent.getItemAtPosition(position);
                    row.IsNew = false;
                    runRowActivity(row);
                }
            }
        });

        // Long-press items come from onCreateContextMenu and are handled in onContextItemSelected.
        registerForContextMenu(listView);

        setOnClickListener(pnFirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rollSelectionInfo = new Models.RollSelectionInfo("F", null, "");

                Intent i = new Intent(BaseWithoutDocDetailActivity.this, FirmSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivityForResult(i, Globals.REQUEST_FIRM);
            }
        });

        // No automatic new row until a row editor has returned OK.
        canAddNewItem = false;

        showProgress(true);

        // Restores the unfinished draft saved for this module, if any.
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    TemporaryStorage responseData = response.body();
                    // A draft counts as present only when the reply is successful and its body and
                    // data are non-null and non-empty. Any other reply, including an HTTP error,
                    // starts a new document instead of showing an error.
                    if (response.isSuccessful() && responseData != null && responseData.data != null && !responseData.data.isEmpty()) {
                        header = TemporaryStorage.Deserialize(responseData, Models.DocDetail.class);
                        header.tempID = responseData.id;
                        // connectRows runs on the deserialized header before updateVisuals and
                        // refreshListAdapter use its rows.
                        header.connectRows();
                        updateVisuals();
                        refreshListAdapter();
                        focusBarcode();
                    } else {
                        header = new Models.DocDetail();
                        // The default firm applies only when both its ID and name are non-empty.
                        if (!Globals.DefaultFirm_ID.isEmpty() && !Globals.DefaultFirmName.isEmpty()) {
                            header.Firm_ID = Globals.DefaultFirm_ID;
                            header.FirmName = Globals.DefaultFirmName;
                        }
                        // A new random ID is made only for a new header; a restored draft keeps
                        // the ID stored in it.
                        header.saveRequestID = Globals.getRandomUniqueID();
                        // Runs asynchronously alongside the Save below; both replies update the
                        // view through updateVisuals.
                        getAuxField();
                        prefillHeader();

                        showProgress(true);

                        TemporaryStorage.Save(header, getModuleID(), new Callback<TemporaryStorage>() {
                            @Override
                            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                                showProgress(false);
                                try {
                                    if (response.isSuccessful()) {
                                        TemporaryStorage responseData = response.body();
                                        // The draft ID is kept so onBackPressed can delete this
                                        // draft later.
                                        header.tempID = responseData.id;
                                        updateVisuals();
                                        focusBarcode();
                                    } else {
                                        showAlert(response.errorBody().string(), getString(R.string.error), true);
                                    }
                                } catch (Throwable t) {
                                    onRESTFailure(call, t, true);
                                }
                            }

                            @Override
                            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                                onRESTFailure(call, t, true);
                            }
                        });
                    }
                } catch (Throwable t) {
                    onRESTFailure(call, t, true);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });

        // Runs before the load returns; the callbacks focus the field again once the header is
        // ready.
        focusBarcode();
    }

    /**
     * onResume runs after onActivityResult, so a row returned OK is already flagged here. The flag
     * is cleared before tryAddNewItem, so each returned row triggers at most one automatic add.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshListAdapter();
        if (header != null) {
            updateVisuals();
        }
        focusBarcode();
        if (canAddNewItem) {
            canAddNewItem = false;
            tryAddNewItem();
        }
    }

    protected boolean validateBeforeSave() {
        // Example: with 0 rows and allowNoRowsWhenSaving false, this shows a toast, returns false,
        // and doSave is not called.
        if ((header.rows.size() == 0) && !allowNoRowsWhenSaving()) {
            toast(R.string.message_alert_list_has_no_rows);
            return false;
        }
        return true;
    }

    protected void onSaveClick() {
        if (validateBeforeSave())
            doSave();
    }

    /**
     * The dialog cannot be dismissed without a choice, and No keeps the activity open. Yes closes
     * at once while the header is still null; otherwise it first deletes the draft by tempID, and
     * only a successful delete closes the activity, while a failed one shows an alert and stays.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_doc_no_save);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (header == null) {
                    BaseWithoutDocDetailActivity.super.onBackPressed();
                } else {
                    showProgress(true);
                    TemporaryStorage.Delete(header.tempID, new Callback<TemporaryStorage>() {
                        @Override
                        public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                            showProgress(false);
                            try {
                                if (!response.isSuccessful()) {
                                    showAlert(getString(R.string.error_while_deleting_from_temporary_storage), getString(R.string.error), false);
                                } else {
                                    BaseWithoutDocDetailActivity.super.onBackPressed();
                                }
                            } catch (Throwable t) {
                                onRESTFailure(call, t, false);
                            }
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
        // Only the row list gets a menu; its single item has ID 0, which onContextItemSelected
        // treats as delete.
        if (v.getId() == R.id.listView) {
            final int DELETE = 0;
            menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == 0) {
            // info.position is an index into header.rows, because refreshListAdapter adds the rows
            // to the adapter in the same order.
            header.rows.remove(info.position);
            refreshListAdapter();
        }
        return true;
    }

    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        return new AdapterWithoutDocDetailRow(this);
    }

    /**
     * Created with resource 0 because getView inflates getRowItemLayoutId itself.
     */
    public class AdapterWithoutDocDetailRow extends ArrayAdapter<Models.DocDetailRow> {

        protected AdapterWithoutDocDetailRow(Context context) {
            super(context, 0);
        }

        /**
         * Any label is null when the row layout lacks that ID; setTextToLabel skips null labels,
         * so row layouts may show any subset.
         */
        public class ViewHolder {
            public TextView lblStoreCardName;
            public TextView lblQuantity;
            public TextView lblQuantityErr;
            public TextView lblUnit;
            public TextView lblStoreFrom;
            public TextView lblStoreTo;
            public TextView lblPositionFrom;
            public TextView lblPositionTo;
            public TextView lblStoreBatch;
            public TextView lblAuxText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Models.DocDetailRow row = this.getItem(position);
            View v;
            ViewHolder viewHolder;
            // A new view is inflated and its holder kept in the tag; a recycled view reuses the
            // stored holder without new lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = LayoutInflater.from(getContext()).inflate(getRowItemLayoutId(), parent, false);
                viewHolder.lblStoreCardName = (TextView) v.findViewById(R.id.lblStoreCardName);
                viewHolder.lblQuantity = (TextView) v.findViewById(R.id.lblQuantity);
                viewHolder.lblQuantityErr = (TextView) v.findViewById(R.id.lblQuantityErr);
                viewHolder.lblUnit = (TextView) v.findViewById(R.id.lblUnit);
                viewHolder.lblStoreFrom = (TextView) v.findViewById(R.id.lblStoreFrom);
                viewHolder.lblStoreTo = (TextView) v.findViewById(R.id.lblStoreTo);
                viewHolder.lblPositionFrom = (TextView) v.findViewById(R.id.lblPositionFrom);
                viewHolder.lblPositionTo = (TextView) v.findViewById(R.id.lblPositionTo);
                viewHolder.lblStoreBatch = (TextView) v.findViewById(R.id.lblStoreBatchCode);
                viewHolder.lblAuxText = (TextView) v.findViewById(R.id.lblAuxText);

                // Runs once per inflated view; adjustRowItemLayoutData below runs on every bind,
                // recycled views included.
                adjustRowItemLayout(v);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            setTextToLabel(viewHolder.lblStoreCardName, row.StoreCardName);
            // Formatted with the default locale, so with a format such as "%.2f" a quantity of 2.5
            // shows as "2.50" or "2,50" depending on the device locale.
            setTextToLabel(viewHolder.lblQuantity, String.format(Locale.getDefault(), getQuantityFormat(), row.UnitQuantity));
            setTextToLabel(viewHolder.lblQuantityErr, String.format(Locale.getDefault(), getQuantityFormat(), row.UnitQuantityErr));
            setTextToLabel(viewHolder.lblUnit, row.UnitCode);
            setTextToLabel(viewHolder.lblStoreFrom, row.StoreFromCode);
            setTextToLabel(viewHolder.lblStoreTo, row.StoreToCode);
            setTextToLabel(viewHolder.lblPositionFrom, row.StorePositionFromCode);
            setTextToLabel(viewHolder.lblPositionTo, row.StorePositionToCode);
            setTextToLabel(viewHolder.lblStoreBatch, row.StoreBatchName);
            setTextToLabel(viewHolder.lblAuxText, row.AuxText);

            adjustRowItemLayoutData(viewHolder, row);

            return v;
        }

        protected void setTextToLabel(TextView label, String text) {
            if (label != null) {
                label.setText(text);
            }
        }

        protected void adjustRowItemLayout(View v) { }

        @SuppressWarnings("unused")
        protected void adjustRowItemLayoutData(ViewHolder viewHolder, Models.DocDetailRow row) { }
    }

    /**
     * Read from a string resource and used for both the quantity and the quantity error labels;
     * subclasses may override it.
     */
    protected String getQuantityFormat() {
        return getString(R.string.quantity_format);
    }

    /**
     * Returns whether a listener was attached, which is false when the view is not in the layout.
     */
    protected boolean setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
            return true;
        }
        return false;
    }
}
