/*
 * Runs one queued warehouse document as a screen: it gets the document header and rows, shows them
 * in a list, matches scanned barcodes to rows, opens a row-editing screen for the chosen row, and
 * finally saves the document or releases it on the server. The header field is the shared state,
 * and almost every action reads header.rows, so a header must be loaded before barcodes, list
 * clicks, saving or context actions are used. A header comes either from Globals.IntentParams or
 * from a start-picking REST call for the document ID in the intent extras. A scanned code is
 * parsed either locally or on the server and then goes to processOneDBarcode or
 * processTwoDBarcode, which pick a row and call runRowActivity. Subclasses supply the document
 * type, module ID, row screen class and stop-picking call, and can override hooks such as
 * beforeProcessBarcode, validateBeforeSave and getAutoNewItem to change this flow.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseQueueDocDetailActivity extends BaseScreenActivity {
    protected ListView listView;
    protected EditText edAuxText;
    protected TextView lblDisplayName;
    protected TextView lblFirm;
    protected TextView lblFirmValue;
    /**
     * Stays null until onCreate takes a header from IntentParams or loadDocDetail receives one,
     * which is why the getters below check for null first.
     */
    protected Models.DocDetail header = null;
    protected AdapterDocDetailRow listViewAdapter;
    protected EditText edBarcode;
    /**
     * Set by onActivityResult when a row screen returns RESULT_OK and cleared by onResume. Android
     * delivers the result before onResume, so in onResume the flag says whether to open the next
     * new row.
     */
    private boolean canAddNewItem = false;

    /**
     * Returns false while no header is loaded, so callers treat "not loaded yet" the same as
     * "adding items not allowed".
     */
    protected boolean getCanAddItems()
    {
        return header != null && header.CanAddItems;
    }

    protected boolean getCanEnterBiggerQuantity()
    {
        return header != null && header.CanEnterBiggerQuantity;
    }

    private void addNewItem() {
        // Simulates a tap on the FAB so that an automatic new row goes through the same setup as a
        // manual one. The getAutoNewItem hook returns false by default, so nothing happens unless
        // a subclass turns it on.
        if(getAutoNewItem())
            fab.performClick();
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. Both buttons save the document;
     * they differ only in the AskForNewDocumentCreation flag written on the header, which goes to
     * the server with the header in the stop-picking call.
     */
    private void askForNewDocumentCreation()
    {
        String title = getString(R.string.title_alert_create_new_document);
        String message = getString(R.string.message_alert_create_new_document);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //dalsi doklad automaticky vytvorit
                header.AskForNewDocumentCreation = true;
                onSaveClick();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                header.AskForNewDocumentCreation = false;
                onSaveClick();
            }
        });
        builder.show();
    }

    /**
     * Releases the document on the server. It sends the header ID, the temporary ID as a string
     * and the inventorization flag from getIsInventorization, using the long timeout.
     */
    protected Call<Models.PlainResponse> getQueueDocDetailCancelPickingCall()
    {
        RESTConnection.REST_SkladTerm_API service = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong);
        return service.putQueueDocDetailCancelPicking(header.ID, Integer.toString(header.tempID), getIsInventorization());
    }

    /**
     * Use is false, so processOneDBarcode and processTwoDBarcode ignore the parsed fields and work
     * from OriginalBarcode alone.
     */
    @SuppressWarnings("ConstantConditions")
    private Models.BarcodeForRow createDefaultBarcodeForRow(String barcode, Boolean is2D)
    {
        Models.BarcodeForRow barcodeRow = new Models.BarcodeForRow();
        barcodeRow.Use = false;
        barcodeRow.OriginalBarcode = barcode;
        barcodeRow.Is2D = is2D;

        return barcodeRow;
    }

    /**
     * Maps the document type to a numeric flag: 2 for free inventorization, 1 for inventorization
     * by DIP, and 0 for every other type. The flag is sent when picking is cancelled, and a value
     * of 0 also decides whether the save button copies the note into the header.
     */
    private int getIsInventorization()
    {
        int isInventorization = 0;
        switch(getDocumentType())
        {
            case dtInventorizationFree:
                isInventorization = 2;
                break;
            case dtInventorizationByDIP:
                isInventorization = 1;
                break;
        }

        return isInventorization;
    }
    /**
     * Sends a start-picking request for the document and makes the reply the new header.
     * connectRows and mergeSerialNumberRows run on the full row list before it may be cleared, and
     * each load gets a fresh saveRequestID.
     */
    private void loadDocDetail(String docID) {
        showProgress(true);
        getQueueDocDetailStartPickingCall(docID).enqueue(new Callback<Models.DocDetail>() {
            @Override
            public void onResponse(Call<Models.DocDetail> call, Response<Models.DocDetail> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        header = response.body();
                        header.connectRows();
                        header.mergeSerialNumberRows();
                        //unikatni request
                        header.saveRequestID = Globals.getRandomUniqueID();
                        //vycistit polozky, pokud se nemaji polozky z dokladu ukazovat
                        if(header.rows != null && !getShowItemsFromDoc())
                            header.rows.clear();
                        // The list is refreshed before addNewItem runs, so a new row created
                        // automatically can copy its source store from the last row that is still
                        // kept.
                        focusBarcode();
                        updateVisuals();
                        refreshListAdapter();
                        addNewItem();
                    } else
                        showAlert(response.errorBody().string(), getString(R.string.error), true);
                } catch (Exception ex) {
                    onRESTFailure(call, ex, true);
                }
            }

            @Override
            public void onFailure(Call<Models.DocDetail> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }

    protected abstract Globals.DocumentType getDocumentType();

    /**
     * Handles the server's parse of a barcode and sends it to the 1D or 2D path according to Is2D.
     * A successful reply with an empty body only hides the progress indicator. Every error path
     * puts focus back on the barcode field so the next scan lands there.
     */
    private class ParseBarcodeForRowCallback implements Callback<Models.BarcodeForRow> {
        @Override
        public void onResponse(Call<Models.BarcodeForRow> call, Response<Models.BarcodeForRow> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.BarcodeForRow barcodeForRow = response.body();
                    if(barcodeForRow != null) {
                        if (barcodeForRow.Is2D)
                            processTwoDBarcode(barcodeForRow);
                        else
                            processOneDBarcode(barcodeForRow);
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                    focusBarcode();
                }
            } catch (Throwable ex) {
                onRESTFailure(call, ex, false);
                focusBarcode();
            }
        }

        @Override
        public void onFailure(Call<Models.BarcodeForRow> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }
    }

    protected abstract String getModuleID();

    /**
     * Copies into the row only the parts the server found in the code. The quantity is copied only
     * when it is present and not zero, and the unit only when it is not empty. A serial-number
     * entry is appended when either its name or its ID is not empty, and serial numbers already on
     * the row are kept. QUnit, SerNum and SerNum_ID must not be null, because isEmpty is called on
     * them.
     */
    private void prefillRowFromParsedBarcode(Models.BarcodeForRow barcodeRow, Models.DocDetailRow row)
    {
        //pokud bylo v kodu mnozstvi, doplnit jej
        if(barcodeRow.UnitQuantity != null && barcodeRow.UnitQuantity.compareTo(BigDecimal.ZERO) != 0)
            row.UnitQuantity = barcodeRow.UnitQuantity;
        //pokud bylo v kodu merna jednotka, doplnit ji
        if(!barcodeRow.QUnit.isEmpty())
            row.UnitCode = barcodeRow.QUnit;
        //pokud bylo v kodu sernum, doplnit jej
        if(!barcodeRow.SerNum.isEmpty() || !barcodeRow.SerNum_ID.isEmpty()) {
            Models.DocDetailRowSerNum serNum = new Models.DocDetailRowSerNum();
            serNum.SerNum_ID = barcodeRow.SerNum_ID;
            serNum.SerNumName = barcodeRow.SerNum;
            row.sernums.add(serNum);
        }
    }

    protected boolean getAutoNewItem()
    {
        return false;
    }

    /**
     * A processed row opens only when editing processed items is allowed; otherwise a toast is
     * shown. If getRowActivityType returns null, nothing happens. When the requested unit differs
     * from the row's unit, the quantity is converted through the row's unit list before the row,
     * module code and batch name are handed to the row screen through Globals.IntentParams.
     */
    protected void runRowActivity(Models.DocDetailRow row, String storeBatchName, String unitCode, BigDecimal unitQuantity)
    {
        if(!row.Processed || isEditingProcessedItemAllowed()) {
            Intent i;
            if (getRowActivityType() != null) {
                row.initHelpFields();
                //pokud byla merna jednotka jina nez v radku dokladu, najit ji v seznamu povolenych jednotek a prepocitat mnozstvi
                if(!row.UnitCode.equals(unitCode))
                {
                    // The unit list is ";"-separated. Each entry must have the form code:rate,
                    // with exactly one colon, to be considered.
                    String[] units = row.new_StoreCardUnits.split(";");
                    for (String unit : units) {
                        //pro jiste porovnani vytahni jen nazev jednotky
                        String unitCodeStr = "";
                        // An entry without exactly one colon leaves unitCodeStr empty and is
                        // skipped. If no entry matches, this method leaves new_UnitQuantity
                        // unchanged.
                        if(unit.split(":").length == 2)
                            unitCodeStr = unit.split(":")[0];
                        if(!unitCodeStr.isEmpty() && unitCodeStr.equals(unitCode))
                        {
                            //je to ona
                            try 
                            {
                                // Converts the quantity to the row's unit and rounds up to 3
                                // decimals. Example: for the entry BOX:12, unitQuantity 2 and
                                // UnitRate 1, the result is 2 × 12 / 1 = 24.000; with UnitRate 5
                                // it is 24 / 5 = 4.800. A rate that cannot be parsed as a double
                                // shows the alert below, and the row screen still opens.
                                row.new_UnitQuantity = unitQuantity.multiply(BigDecimal.valueOf(Double.parseDouble(unit.split(":")[1]))).divide(row.UnitRate, 3, RoundingMode.CEILING);
                            }
                            catch (NumberFormatException ex)
                            {
                                showAlert(getString(R.string.error_cannot_calculate_new_quantity), getString(R.string.error), false);
                            }
                            break;
                        }
                    }
                }
                else
                    row.new_UnitQuantity = unitQuantity;
                // The hook runs after the helper fields and quantities are set, so a subclass sees
                // and can change the values the row screen will get.
                beforeStartRowActivity(row);
                //otevrit novou obrazovku
                i = new Intent(this, getRowActivityType());
                // The map is cleared first, so entries left by an earlier screen cannot reach the
                // row screen.
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", row);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleID());
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_NAME, storeBatchName);
                startActivityForResult(i, Globals.REQUEST_ITEM);
            }
        }
        else
            toast(R.string.error_row_already_processed);
    }

    /**
     * A code starting with "SC_EAN:" is treated as a 2D composite code. Without special handling
     * the code is parsed locally. With special handling it is sent to the server, URL-encoded as
     * UTF-8, together with a flag saying whether it is 2D, and ParseBarcodeForRowCallback
     * continues once the reply arrives.
     */
    private void processBarcode(String barcode)
    {
        if(!header.SpecialBarecodeHandling)
        {
            Models.BarcodeForRow barcodeRow = createDefaultBarcodeForRow(barcode, barcode.startsWith("SC_EAN:"));
            if(barcodeRow.Is2D)
                processTwoDBarcode(barcodeRow);
            else
                processOneDBarcode(barcodeRow);
        }
        else
        {
            //rozparsovani kodu na serveru
            showProgress(true);
            Call<Models.BarcodeForRow> call;
            try {
                call = RESTConnection.getService().parseBarcodeForRow(URLEncoder.encode(barcode, StandardCharsets.UTF_8.name()), "true", barcode.startsWith("SC_EAN:") ? "true" : "false");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                call = null;
            }
            call.enqueue(new ParseBarcodeForRowCallback());
        }
    }

    /**
     * Uses the IDs from the server parse when Use is true, and otherwise derives card and batch
     * IDs from the raw code through the Globals helpers. The first row that matches opens, and
     * only that row is changed.
     */
    private void processOneDBarcode(Models.BarcodeForRow barcodeRow)
    {
        String cardId = barcodeRow.Use ? barcodeRow.StoreCard_ID : Globals.getStoreCardIDFromBarcode(barcodeRow.OriginalBarcode);
        String batchId = barcodeRow.Use ? barcodeRow.StoreBatch_ID : Globals.getStoreBatchIDFromBarcode(barcodeRow.OriginalBarcode);
        //pokud bylo na vstupu plne rozparsovano, co zkouset hledat v dokladu
        String searchCode = barcodeRow.Use ? barcodeRow.StoreCardCode : barcodeRow.OriginalBarcode;
        boolean found = false;
        //jestli pri hledani v dokladu uvazovat o nezpracovanych polozkach nebo zpracovanych, pokud je jejich editace povolena
        for(int step = 0; step <= 1; step++)
        {
            for (Models.DocDetailRow row : header.rows)
            {
                // In step 0 processed rows are skipped, so unprocessed rows get the first chance.
                // In step 1 every row is skipped unless editing processed items is allowed; if it
                // is allowed, all rows are checked again, and since unprocessed rows already
                // failed in step 0, in effect only processed rows can match. Example: when editing
                // is not allowed, a code whose only matching row is processed ends with "not
                // found".
                if ((step != 0 || row.Processed) && (step != 1 || !isEditingProcessedItemAllowed()))
                    continue;
                //pokud prijato ID karty ve skladu
                if ((!row.StoreCard_ID.isEmpty() && row.StoreCard_ID.equals(cardId)) ||
                        //nebo ve starem zpusobu primo text skladove karty
                        (row.StoreCardBarcode.contains(";") && row.StoreCardBarcode.contains(";" + searchCode + ";")) ||
                        row.StoreCardBarcode.equals(searchCode) ||
                        //nebo prijato ID skladove sarze
                        (!row.StoreBatch_ID.isEmpty() && row.StoreBatch_ID.equals(batchId)))
                {
                    // A row is matched by card ID, by ";code;" inside a semicolon list of
                    // barcodes, by an exact barcode match, or by batch ID. The empty-ID checks
                    // stop rows with no ID from matching a code that produced an empty ID.
                    row.IsNew = false;
                    row.WasSelectedByBarcode = true;
                    row.StoreCardOK = true;
                    //na zaklade parametru zadat puvodni nebo doplnit novou hodnotu mj atd.
                    if(barcodeRow.Use)
                        prefillRowFromParsedBarcode(barcodeRow, row);
                    // The one-argument overload opens the row with its own unit and quantity.
                    // Because that runs after prefillRowFromParsedBarcode, the prefilled unit and
                    // quantity are what the row screen receives.
                    runRowActivity(row);
                    found = true;
                    break;
                }
            }
            if(found)
                break;
        }
        if(!found) {
            toast(R.string.error_barcode_item_not_found);
            focusBarcode();
        }
    }

    /**
     * The raw code is split on ";" and must have at least 4 parts. Parts 0 to 3 are read as
     * label:value for card code, batch name, unit and quantity, and any further parts are ignored.
     * Example: "SC_EAN:ABC;B:L1;U:PCS;Q:5" gives card ABC, batch L1, unit PCS and quantity 5. A
     * part without exactly one colon gives an empty string, or zero for the quantity.
     */
    private void processTwoDBarcode(Models.BarcodeForRow barcodeRow)
    {
        String[] barcodeSplit = barcodeRow.OriginalBarcode.split(";");
        if(barcodeSplit.length < 4)
        {
            // The message shows the actual number of parts and the 4 that are required. Focus is
            // not moved back to the barcode field on this path.
            toast(String.format(Locale.getDefault(), getString(R.string.error_wrong_code_parts_count), barcodeSplit.length, 4), false);
            return;
        }
        String storeCardCode = barcodeRow.Use ? barcodeRow.StoreCardCode : (barcodeSplit[0].split(":").length == 2 ? barcodeSplit[0].split(":")[1].trim() : "");
        String storeBatchName = barcodeRow.Use ? barcodeRow.StoreBatchName : (barcodeSplit[1].split(":").length == 2 ? barcodeSplit[1].split(":")[1].trim() : "");
        String unitCode = barcodeRow.Use ? barcodeRow.QUnit : (barcodeSplit[2].split(":").length == 2 ? barcodeSplit[2].split(":")[1].trim() : "");
        BigDecimal unitQuantity;
        if(barcodeRow.Use)
            unitQuantity = barcodeRow.UnitQuantity;
        else
        {
            try {
                // The quantity goes through a double and then BigDecimal.valueOf. A value that
                // cannot be parsed becomes zero instead of stopping the scan.
                unitQuantity = barcodeSplit[3].split(":").length == 2 ? BigDecimal.valueOf(Double.parseDouble(barcodeSplit[3].split(":")[1])) : BigDecimal.ZERO;
            } catch (NumberFormatException ex) {
                unitQuantity = BigDecimal.ZERO;
            }
        }
        boolean found = false;
        //jestli pri hledani v dokladu uvazovat o nezpracovanych polozkach nebo zpracovanych, pokud je jejich editace povolena
        for (int step = 0; step <= 1; step++) {
            for (Models.DocDetailRow row : header.rows) {
                if ((step != 0 || row.Processed) && (step != 1 || !isEditingProcessedItemAllowed()))
                    continue;
                //hledat kod karty ve skladu porovnanim seznamu karet
                if ((row.StoreCardBarcode.contains(";") && row.StoreCardBarcode.contains(";" + storeCardCode + ";"))
                        //hledat primo celou sestavu kodu
                        || row.StoreCardBarcode.equals(barcodeRow.OriginalBarcode)) {
                    //overit, zda byla v kodu pouzita povolena merna jednotka
                    if(!row.new_StoreCardUnits.contains(";"+unitCode+":"))
                    {
                        showAlert(String.format(Locale.getDefault(), getString(R.string.error_article_doesnt_have_this_unit), row.new_StoreCardName, unitCode), getString(R.string.error), false);
                        return;
                    }
                    row.IsNew = false;
                    row.WasSelectedByBarcode = true;
                    row.StoreCardOK = true;
                    // Passes the batch, unit and quantity from the code, so runRowActivity
                    // converts the quantity whenever the unit differs from the row's unit.
                    runRowActivity(row, storeBatchName, unitCode, unitQuantity);
                    found = true;
                    break;
                }
            }
            if(found)
                break;
        }
        if (!found) {
            toast(R.string.error_barcode_item_not_found);
            focusBarcode();
        }
    }

    /**
     * Both the save button and the new-document dialog end here. validateBeforeSave returns true
     * by default, and a subclass can return false to stop the save.
     */
    protected void onSaveClick() {
        if (validateBeforeSave())
            //vse v poradku, muzeme ulozit
            doSave();
    }

    /**
     * Asks before leaving. If no header was loaded, the screen just closes. Otherwise the document
     * is released on the server, either by deleting its temporary storage entry when a subclass
     * chooses that, or by the cancel-picking call. The screen closes only after the server reports
     * success; on any error it stays open with an alert.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.title_alert_close_no_save));
        builder.setMessage(getString(R.string.message_alert_close_doc_no_save));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //tady vypovidat rezervaci
                if (header == null){
                    BaseQueueDocDetailActivity.super.onBackPressed();
                } else {
                    showProgress(true);

                    if(justDeleteFromTemporaryStorageWhenCancellingPicking())
                    {
                        TemporaryStorage.Delete(header.tempID, new Callback<TemporaryStorage>() {
                            @Override
                            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                                showProgress(false);
                                try {
                                    if (!response.isSuccessful())
                                        showAlert(getString(R.string.error_while_deleting_from_temporary_storage), getString(R.string.error), false);
                                    else
                                        BaseQueueDocDetailActivity.super.onBackPressed();
                                } catch (Throwable ex)
                                {
                                    onRESTFailure(call, ex, false);
                                }
                            }
                            @Override
                            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }
                        });
                    }
                    else
                    {
                        getQueueDocDetailCancelPickingCall().enqueue(new Callback<Models.PlainResponse>() {
                            @Override
                            public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                                showProgress(false);
                                try {
                                    if (!response.isSuccessful())
                                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                                    else
                                        BaseQueueDocDetailActivity.super.onBackPressed();
                                } catch (Throwable ex)
                                {
                                    onRESTFailure(call, ex, false);
                                }
                            }
                            @Override
                            public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }
                        });
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Default hook: when it returns false, the save button refuses to save until every row is
     * processed.
     */
    protected boolean isSaveWhenNotAllProcessedAllowed()
    {
        return true;
    }

    /**
     * Returns false while no header is loaded.
     */
    protected boolean isEditingProcessedItemAllowed()
    {
        return header != null && header.IsEditingProcessedItemAllowed;
    }

    /**
     * Starts picking the document on the server and returns it with its rows. Subclasses may
     * replace this call.
     */
    protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(String docID)
    {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putQueueDocDetailStartPicking(docID);
    }

    /**
     * A successful HTTP reply counts as saved only when its message is empty. A message that is
     * not empty is shown as an error and the screen stays open. On success finish() is called, so
     * the cancel dialog in onBackPressed does not appear.
     */
    private class SaveDocDetailCallback implements Callback<Models.PlainResponse> {
        @Override
        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.PlainResponse result = response.body();
                    if (result.message.isEmpty()) {
                        toast(R.string.message_doc_saved, true);
                        finish();
                    } else
                        showAlert(result.message, getString(R.string.error), false);
                } else
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
            } catch (Throwable ex) {
                onRESTFailure(call, ex, false);
            }
        }

        @Override
        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Gets the whole header, including rows, AuxText and AskForNewDocumentCreation, so everything
     * set on this screen reaches the server.
     */
    protected abstract Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail header);

    /**
     * Expects a loaded header, because header.ID is read directly.
     */
    protected void doSave() {
        showProgress(true);
        getQueueDocDetailStopPickingCall(header.ID, header).enqueue(new SaveDocDetailCallback());
    }

    @Override
    protected boolean isFloatingActionButtonVisible()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //jestli je potreba custom hlavicka, pridat ji
        if(getHeaderAreaLayoutId() != 0) {
            ViewGroup headerArea = findViewById(R.id.pnHeader);
            LayoutInflater inflater = LayoutInflater.from(this);
            headerArea.addView(inflater.inflate(getHeaderAreaLayoutId(), headerArea, false), 0);
        }

        //inicializace labelu v hlavicce
        lblDisplayName = findViewById(R.id.lblDisplayName);
        lblFirm = findViewById(R.id.lblFirm);
        lblFirmValue = findViewById(R.id.lblFirmValue);
        edAuxText = findViewById(R.id.edAuxText);
        //jestli pridat dalsi polozku nepovoleno, schovat FAB
        if(!getCanAddItems())
            fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new row copies the source store of the last row, so rows added one after
                // another stay in the same store. With an empty row list, the row keeps whatever
                // the DocDetailRow constructor sets from the header.
                Models.DocDetailRow row = new Models.DocDetailRow(header);
                row.IsCreatedInReader = true;
                row.IsNew = true;
                if(header.rows.size() > 0) {
                    Models.DocDetailRow lastRow = header.rows.get(header.rows.size() - 1);
                    //zkopirovat sklad z posledniho radku
                    row.StoreFrom_ID = lastRow.StoreFrom_ID;
                    row.StoreFromCode = lastRow.StoreFromCode;
                    row.StoreFromIsLogistic = lastRow.StoreFromIsLogistic;
                }
                runRowActivity(row);
            }
        });

        edBarcode = findViewById(R.id.edBarcode);
        // The barcode field is hidden when the document's own rows are not shown, since scans are
        // matched only against those rows.
        if(!getShowItemsFromDoc())
            edBarcode.setVisibility(View.GONE);
        //pokud prisel barkod, najit odpovidajici polozku dokladu
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                super.onEditorAction(textView, actionId, keyEvent);
                // The field is cleared before processing, so the next scan starts empty.
                // beforeProcessBarcode can take over the code by returning true. The listener
                // returns true in every case, so the editor action is consumed.
                if (isEnter && !this.text.isEmpty()) {
                    String barcode = this.text;
                    textView.setText("");
                    if(beforeProcessBarcode(barcode)) //nejdriv spustit spec. zpracovani
                        return true;
                    processBarcode(barcode);
                }
                return true;
            }
        });

        // An empty row list counts as all processed and saves directly. The question about
        // creating a new document is only asked on the not-all-processed path, after the user
        // confirms. If saving with unprocessed rows is not allowed, an error is shown and nothing
        // is saved.
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //mimo inventuru ulozit do hlavicky poznamku z edAuxText
                if(getIsInventorization() == 0 && edAuxText != null)
                    header.AuxText = BaseQueueDocDetailActivity.this.edAuxText.getText().toString();
                //pokud jsou uz vsechny polozky zpracovane, muzu rovnou ulozit
                boolean allProcessed = true;
                for(Models.DocDetailRow row : header.rows)
                    if(!row.Processed)
                        allProcessed = false;
                if (!allProcessed) {
                    if(isSaveWhenNotAllProcessedAllowed()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseQueueDocDetailActivity.this);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(getString(R.string.title_alert_close_not_all_processed));
                        builder.setMessage(getString(R.string.message_alert_close_not_all_processed));
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //pokud se maji automaticky vytvaret dalsi doklady, zeptat se na to
                                if(header.AskForNewDocumentCreation)
                                    askForNewDocumentCreation();
                                else
                                    //ulozit doklad
                                    onSaveClick();
                            }
                        });
                        builder.setNegativeButton(R.string.no, null);
                        builder.show();
                    }
                    else
                        showAlert(getString(R.string.message_alert_close_not_all_processed_hard), getString(R.string.error), false);
                } else {
                    onSaveClick();
                }
            }
        });

        listView = findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        // The adapter comes from an overridable factory, so subclasses can change how rows are
        // drawn.
        listViewAdapter = getListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //obsluha položek dokumentu
                if(isEditingOfItemByHandAllowed()) {
                    Models.DocDetailRow row = (Models.DocDetailRow) adapterView.getItemAtPosition(position);
                    row.IsNew = false;
                    runRowActivity(row);
                }
            }
        });

        // Registers the list for the context menu; its two items are created in
        // onCreateContextMenu and handled in onContextItemSelected.
        registerForContextMenu(listView);

        //nacist pripadny existujici doc detail
        header = (Models.DocDetail)Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_HEADER);
        if(header != null)
        {
            header.connectRows();
            header.mergeSerialNumberRows();
            updateVisuals();
            refreshListAdapter();
            focusBarcode();
        }
        else
        if(getIntent().getExtras() != null)
            loadDocDetail(getIntent().getExtras().getString(Globals.INTENT_PARAM_DOC_ID));
        else
            showAlert(getString(R.string.error_doc_id_not_found), getString(R.string.error), true);
    }

    /**
     * Default hook: return true to take over a scanned code so that the normal matching does not
     * run.
     */
    protected boolean beforeProcessBarcode(String barcode)
    {
        return false;
    }

    protected int getRowItemLayout()
    {
        return R.layout.standard_listview_row_doc_detail;
    }

    @Override
    protected int getContentAreaLayoutId()
    {
        return R.layout.standard_content_base_queue_doc_detail;
    }

    protected int getHeaderAreaLayoutId()
    {
        return R.layout.standard_header_base_queue_doc_detail;
    }

    /**
     * Each view is checked for null because subclass layouts may leave it out. The note field is
     * shown only when the header has a note, and it is editable unless AuxReadOnly is set. This
     * method only ever shows the FAB and the note field; it never hides them.
     */
    protected void updateVisuals()
    {
        if(header == null)
            return;

        //vyplnit hlavicku z dokladu
        if(lblDisplayName != null)
            lblDisplayName.setText(header.DisplayName);
        if(lblFirmValue != null)
            lblFirmValue.setText(header.FirmName);
        if(edAuxText != null && header.AuxText != null)
        {
            edAuxText.setVisibility(View.VISIBLE);
            edAuxText.setText(header.AuxText);
            edAuxText.setEnabled(!header.AuxReadOnly);
        }
        if(fab != null && getCanAddItems())
            fab.setVisibility(View.VISIBLE);
    }

    protected boolean getShowItemsFromDoc()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //po uspesnem zpracovani radku muze byt pridana dalsi polozka
        if (requestCode == Globals.REQUEST_ITEM && resultCode == RESULT_OK)
            canAddNewItem = true;
    }

    /**
     * Also runs when the screen first starts, before any header exists, which refreshListAdapter
     * allows. The list is rebuilt from header.rows each time the screen comes back, so row changes
     * made while another screen was in front are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshListAdapter();
        focusBarcode();
        if(canAddNewItem) {
            canAddNewItem = false;
            addNewItem();
        }
    }

    protected AdapterDocDetailRow getListViewAdapter()
    {
        return new AdapterDocDetailRow(this);
    }

    /**
     * Kept as a field so the Runnable posted by refreshListAdapter can read it when it runs later.
     */
    private int positionToScrollTo;
    /**
     * Refills the adapter from header.rows, so list positions match header.rows indexes, which
     * onContextItemSelected depends on. The scroll to the first unprocessed row is posted so it
     * runs after the list has laid out. When every row is processed, the list does not scroll.
     */
    private void refreshListAdapter()
    {
        //smazat stare
        listViewAdapter.clear();
        //pridat nova
        if (header != null) {
            listViewAdapter.addAll(header.rows);
        }
        listViewAdapter.notifyDataSetChanged();
        //posunout na prvni nezpracovanou polozku
        if (header != null) {
            positionToScrollTo = -1;
            for(int i = 0; i < header.rows.size(); i++)
                if(!header.rows.get(i).Processed)
                {
                    positionToScrollTo = i;
                    break;
                }
            if(positionToScrollTo != -1)
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(positionToScrollTo, 0, 500);
                    }
                });
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Item 0 undoes processing for one document line. The search always finds at least the
        // clicked row itself, so indexToRow is never left at -1. Example: rows A (3, processed)
        // and A2 (2) share a StoreDocument2_ID; deleting A2 gives A a quantity of 5, marks A
        // unprocessed and removes A2. Deleting A only clears its processed flag.
        if (item.getItemId() == 0) {
            Models.DocDetailRow row = header.rows.get(info.position);
            int indexToRow = -1;
            //najit prvni radek se stejnym radkem dokladu
            for(int i = 0; i < header.rows.size(); i++)
            {
                Models.DocDetailRow rowItem = header.rows.get(i);
                if(row.StoreDocument2_ID.equals(rowItem.StoreDocument2_ID)) {
                    indexToRow = i;
                    break;
                }
            }
            //pokud je to tento radek, jen zrusit priznak zpracovani
            if(indexToRow == info.position)
                row.Processed = false;
            else
            {
                //jinak pricist mnozstvi k nalezenemu radku a aktualni smazat
                Models.DocDetailRow firstRow = header.rows.get(indexToRow);
                firstRow.UnitQuantity = firstRow.UnitQuantity.add(row.UnitQuantity);
                firstRow.Processed = false;
                header.rows.remove(row);
            }
            refreshListAdapter();
            return true;
        } else if (item.getItemId() == 1) {
            //vyresetovat radek nactenim z dokladu
            final Models.DocDetailRow deletedRow = header.rows.get(info.position);
            //radek se seriovymi cisly nelze vyresetovat
            if(deletedRow.StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers)
            {
                toast(R.string.error_cannot_reset_row_with_serial_numbers);
            }
            else
            {
                showProgress(true);
                // Fetches the server's current rows for this document line. Every local row with
                // that line ID is removed, and the results are inserted where the first removed
                // row was. Example: [X, Y1, Z, Y2] with Y returned as [Y] becomes [X, Y, Z].
                // connectRows runs again so the new rows are linked to the header.
                getStoreDocumentRow(deletedRow.StoreDocument2_ID).enqueue(new Callback<ArrayList<Models.DocDetailRow>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Models.DocDetailRow>> call, Response<ArrayList<Models.DocDetailRow>> response) {
                        showProgress(false);
                        try {
                            if(response.isSuccessful())
                            {
                                //smazat stare radky a na jejich misto vlozit nactene
                                int indexToAdd = -1;
                                Iterator<Models.DocDetailRow> iterator = header.rows.iterator();
                                while(iterator.hasNext()) {
                                    Models.DocDetailRow rowItem = iterator.next();
                                    if (rowItem.StoreDocument2_ID.equals(deletedRow.StoreDocument2_ID)) {
                                        if (indexToAdd < 0)
                                            indexToAdd = header.rows.indexOf(rowItem);
                                        iterator.remove();
                                    }
                                }
                                ArrayList<Models.DocDetailRow> results = response.body();
                                header.rows.addAll(indexToAdd, results);
                                header.connectRows();
                                focusBarcode();
                                updateVisuals();
                                refreshListAdapter();
                            }
                            else
                                showAlert(response.errorBody().string(), getString(R.string.error), true);
                        } catch (Exception ex) {
                            onRESTFailure(call, ex, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Models.DocDetailRow>> call, Throwable t) {
                        onRESTFailure(call, t, true);
                    }
                });
            }
            return true;
        }

        // True is returned for any item, so the menu event is consumed even for IDs not handled
        // here.
        return true;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.listView) {
            // IDs 0 and 1 are the values onContextItemSelected checks.
            menu.add(0, 0, 0, R.string.delete);
            menu.add(0, 1, 0, R.string.reset);
        }
    }

    /**
     * Draws document rows using a view holder that is kept in each view's tag. The holder class
     * can be replaced by a subclass through getViewHolderClass, and labels missing from the row
     * layout stay null and are skipped by setTextToLabel.
     */
    public class AdapterDocDetailRow extends ArrayAdapter<Models.DocDetailRow> {
        /**
         * Subclasses set these flags to show the store-card code panel or hide the store line in
         * every row.
         */
        protected Boolean mShowStoreCardCode = false;
        protected Boolean mShowStore = true;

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
            public TextView lblStoreCardCode;
        }

        protected AdapterDocDetailRow(Context context) {
            super(context, 0);
        }

        /**
         * Runs once for each newly inflated row view, not when a view is recycled. The
         * store-position line is hidden except for transfers, and receipt and transfer-in
         * documents change the "from" label to "to".
         */
        protected void adjustRowItemLayout(View rowView)
        {
            //schovat skladove misto, pokud se nevyuziva
            if(getDocumentType() != Globals.DocumentType.dtTransfer) {
                View pnLine4 = rowView.findViewById(R.id.pnLine4);
                if (pnLine4 != null)
                    pnLine4.setVisibility(View.GONE);
            }
            if(getDocumentType() == Globals.DocumentType.dtReceiptCard || getDocumentType() == Globals.DocumentType.dtTransferIn)
            {
                TextView fromLabel = (TextView)rowView.findViewById(R.id.lblFrom);
                if (fromLabel != null) {
                    fromLabel.setText(R.string.to_colon);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Models.DocDetailRow rowData = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                try {
                    // The holder is created through its first public constructor with the adapter
                    // as argument, which is how an inner class constructor receives its enclosing
                    // instance. If creation fails, an alert is shown and the base ViewHolder is
                    // used.
                    Constructor<?> constructor = getViewHolderClass().getConstructors()[0];
                    viewHolder = (ViewHolder) constructor.newInstance(this);
                } catch (InstantiationException e) {
                    viewHolder = null;
                    showAlert(e.toString(), getString(R.string.error), true);
                } catch (IllegalAccessException e) {
                    viewHolder = null;
                    showAlert(e.toString(), getString(R.string.error), true);
                } catch (InvocationTargetException e) {
                    viewHolder = null;
                    showAlert(e.toString(), getString(R.string.error), true);
                }
                if(viewHolder == null)
                    viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(getRowItemLayout(), parent, false);
                viewHolder.lblStoreCardName = convertView.findViewById(R.id.lblStoreCardName);
                viewHolder.lblQuantity = convertView.findViewById(R.id.lblQuantity);
                viewHolder.lblQuantityErr = convertView.findViewById(R.id.lblQuantityErr);
                viewHolder.lblUnit = convertView.findViewById(R.id.lblUnit);
                viewHolder.lblStoreFrom = convertView.findViewById(R.id.lblStoreFrom);
                viewHolder.lblStoreTo = convertView.findViewById(R.id.lblStoreTo);
                viewHolder.lblPositionFrom = convertView.findViewById(R.id.lblPositionFrom);
                viewHolder.lblPositionTo = convertView.findViewById(R.id.lblPositionTo);
                viewHolder.lblStoreBatch = convertView.findViewById(R.id.lblStoreBatchCode);
                viewHolder.lblAuxText = convertView.findViewById(R.id.lblAuxText);
                viewHolder.lblStoreCardCode = convertView.findViewById(R.id.lblStoreCardCodeValue);
                convertView.setTag(viewHolder);
                adjustRowItemLayout(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            setTextToLabel(viewHolder.lblStoreCardName, rowData.StoreCardName);
            // Formats quantities with getQuantityFormat and the default locale, so the decimal
            // separator follows the device settings.
            setTextToLabel(viewHolder.lblQuantity, String.format(Locale.getDefault(), getQuantityFormat(), rowData.UnitQuantity));
            setTextToLabel(viewHolder.lblQuantityErr, String.format(Locale.getDefault(), getQuantityFormat(), rowData.UnitQuantityErr));
            setTextToLabel(viewHolder.lblUnit, rowData.UnitCode);
            setTextToLabel(viewHolder.lblStoreFrom, rowData.StoreFromCode);
            setTextToLabel(viewHolder.lblStoreTo, rowData.StoreToCode);
            setTextToLabel(viewHolder.lblPositionFrom, rowData.StorePositionFromCode);
            setTextToLabel(viewHolder.lblPositionTo, rowData.StorePositionToCode);
            setTextToLabel(viewHolder.lblStoreBatch, rowData.StoreBatchName);
            setTextToLabel(viewHolder.lblAuxText, rowData.AuxText);
            if(viewHolder.lblAuxText != null) {
                // AuxText must not be null here, because isEmpty is called on it.
                if(rowData.AuxText.isEmpty())
                    viewHolder.lblAuxText.setVisibility(View.GONE);
                else
                    viewHolder.lblAuxText.setVisibility(View.VISIBLE);
            }

            //schovat radek se skladem, pripadne zobrazit kod skladove karty podle nastaveni adapteru
            if(!mShowStore)
                ((LinearLayout)convertView.findViewById(R.id.pnLine3)).setVisibility(View.GONE);
            if(mShowStoreCardCode)
            {
                ((LinearLayout)convertView.findViewById(R.id.pnStoreCardCode)).setVisibility(View.VISIBLE);
                setTextToLabel(viewHolder.lblStoreCardCode, rowData.StoreCardCode);
            }

            // Highlights processed rows in light green, but only when the document's own rows are
            // shown.
            Globals.colorView(getContext(), convertView, rowData.Processed && getShowItemsFromDoc(), R.color.colorLightGreen, bkColorOriginal, true);

            //popripade dalsi nastaveni vybranych prvku rozlozeni radku polozky
            adjustRowItemLayoutData(convertView, viewHolder, rowData);

            return convertView;
        }

        /**
         * A replacement class must extend ViewHolder and have, as its first public constructor,
         * one that takes this adapter, as an inner class of the adapter does.
         */
        protected Class getViewHolderClass()
        {
            return ViewHolder.class;
        }

        protected void setTextToLabel(TextView label, String text) {
            if (label != null)
                label.setText(text);
        }

        /**
         * Default hook called at the end of getView, so a subclass can set extra views for each
         * row after the standard labels are filled.
         */
        protected void adjustRowItemLayoutData(View view, ViewHolder viewHolder, Models.DocDetailRow rowData) {
        }
    }

    protected String getNumberFormatString()
    {
        return getString(R.string.quantity_format);
    }
    /**
     * getView uses this one for quantities. Both methods return the same resource string unless a
     * subclass overrides them.
     */
    protected String getQuantityFormat() {
        return getString(R.string.quantity_format);
    }

    /**
     * Requests focus and then hides the soft keyboard, so the next scan goes into the field while
     * the list stays visible. edBarcode must already be set, which onCreate does before onResume
     * runs.
     */
    protected void focusBarcode()
    {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    /**
     * Passes the row's own unit, so runRowActivity takes the same-unit branch and copies the row's
     * quantity without converting it. No batch name is passed.
     */
    protected void runRowActivity(Models.DocDetailRow row)
    {
        runRowActivity(row, "", row.UnitCode, row.UnitQuantity);
    }

    /**
     * When this returns null, runRowActivity does not open any screen.
     */
    protected abstract Class<?> getRowActivityType();

    //metoda pro upravu radku pred spustenim aktivity
    @SuppressWarnings("DEPRECATION")
    protected void beforeStartRowActivity(Models.DocDetailRow row) {
    }

    /**
     * Used by the reset context action to reload one document line from the server. It can return
     * several rows for the same line ID.
     */
    protected Call<ArrayList<Models.DocDetailRow>> getStoreDocumentRow(String storeDocument2ID)
    {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).getStoreDocumentRow(storeDocument2ID);
    }

    /**
     * Default hook: when it returns false, tapping a list row does nothing.
     */
    protected boolean isEditingOfItemByHandAllowed()
    {
        return true;
    }

    /**
     * Default hook: when it returns true, leaving the screen deletes the temporary storage entry
     * instead of calling cancel-picking.
     */
    protected boolean justDeleteFromTemporaryStorageWhenCancellingPicking ()
    {
        return false;
    }

    /**
     * Default hook: onSaveClick calls doSave only when this returns true.
     */
    protected boolean validateBeforeSave()
    {
        return true;
    }
}
