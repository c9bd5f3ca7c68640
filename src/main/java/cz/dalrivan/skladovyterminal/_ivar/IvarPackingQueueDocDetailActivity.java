/*
 * Drives the packing screen for a shipping-list document, whose rows come only from the document
 * and cannot be added or edited by hand. Scanning a barcode that starts with "PL" finds the
 * matching row's pallet, loads that pallet's details from the server into the pallet field, and
 * opens IvarPackingQueueDocPalletActivity, handing the pallet over through Globals.IntentParams.
 * When that screen returns RESULT_OK, the pallet's weight is merged into header.pallets, the rows
 * are marked processed and the document is saved to temporary storage. If that save fails, the
 * pallet list and the rows' Processed flags are restored from backups. Starting, saving and
 * cancelling the packing use the Ivar packing REST calls.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarPackingQueueDocDetailActivity extends BaseQueueDocDetailActivity {

    protected TextView lblDisplayName2;

    /**
     * Holds the pallet details most recently loaded by openPalletInfo; saveToTemporaryStorage
     * reads its CartonPallet_ID and Weight after the pallet screen returns OK.
     */
    protected Models.IvarCartonPalletInfo pallet = new Models.IvarCartonPalletInfo();

    @Override
    protected boolean getAutoNewItem() {
        return false;
    }

    @Override
    protected boolean getCanAddItems() {
        return false;
    }

    @Override
    protected Class<?> getRowActivityType() {
        return IvarPackingQueueDocRowActivity.class;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtShippingList;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_Packing;
    }

    @Override
    protected String getQuantityFormat() {
        return getString(R.string.quantity_format);
    }

    /**
     * The start call sends the document ID together with the packing module code and uses the long
     * timeout.
     */
    @Override
    protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(String docID) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarPackingStart(docID, getModuleID());
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String docID, Models.DocDetail doc) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarPackingSave(docID, doc);
    }

    @Override
    protected Call<Models.PlainResponse> getQueueDocDetailCancelPickingCall() {
        // Cancelling needs a loaded header, because it sends header.ID and the header's tempID
        // converted to a string.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarPackingCancel(header.ID, Integer.toString(header.tempID));
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.ivar_header_packing_doc_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblDisplayName2 = (TextView) findViewById(R.id.lblDisplayName2);
        lblDisplayName2.setVisibility(View.VISIBLE);

        // editační pole pro čtečku nadřazených obalů, nastavit přehledněší hint
        edBarcode.setHint(R.string.prompt_ivar_packing_barcode);

        // updateVisuals skips lblDisplayName2 while it is still null, so this call fills the label
        // once it has been looked up.
        updateVisuals();
    }

    @Override
    protected int getRowItemLayout() {
        return R.layout.ivar_listview_row_doc_detail;
    }

    @Override
    protected boolean getShowItemsFromDoc() {
        return true;
    }

    @Override
    protected boolean isEditingOfItemByHandAllowed() {
        return false;
    }

    /**
     * Returning true lets the second pass in beforeProcessBarcode also search rows that are
     * already processed, so a pallet can be opened again.
     */
    @Override
    protected boolean isEditingProcessedItemAllowed() {
        return true;
    }

    @Override
    protected boolean isSaveWhenNotAllProcessedAllowed() {
        return false;
    }

    /**
     * The request runs asynchronously. Only a successful response with a non-null body replaces
     * pallet and opens the pallet screen for REQUEST_PALLET. An empty body just hides the progress
     * indicator and refocuses the barcode field.
     */
    protected void openPalletInfo(String palletCode, String storeCode) {
        // načíst informace o paletě a otevřít novou aktivitu
        showProgress(true);
        RESTConnection.getService().getCartonPalletInfo(palletCode, storeCode).enqueue(new Callback<Models.IvarCartonPalletInfo>() {
            @Override
            public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        Models.IvarCartonPalletInfo c = response.body();
                        if (c != null) {
                            pallet = c;
                            Intent intent = new Intent(IvarPackingQueueDocDetailActivity.this, IvarPackingQueueDocPalletActivity.class);
                            // The parameter map is cleared first, so the pallet screen finds only
                            // this pallet under its key.
                            Globals.IntentParams.clear();
                            Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_PALLET, pallet);
                            startActivityForResult(intent, Globals.REQUEST_PALLET);
                            updateVisuals();
                        }
                    } else {
                        // A non-success response shows the server's error text. An exception
                        // thrown while reading that text goes to onRESTFailure.
                        showAlert(response.errorBody().string(), getString(R.string.error), true);
                    }
                } catch (Throwable t) {
                    // chyba aplikace
                    onRESTFailure(call, t, false);
                }
                focusBarcode();
            }

            @Override
            public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Returning true means the barcode was consumed here, whether or not a pallet was found; every
     * other barcode returns false.
     */
    @Override
    protected boolean beforeProcessBarcode(String barcode) {
        // načten čárový kód palety (začíná "PL")
        if (barcode.startsWith("PL")) {
            // najít paletu s tímto číslem v dokumentu
            boolean found = false;
            // Pass 0 looks only at unprocessed rows. Pass 1 looks at every row. With two rows for
            // the same pallet code, the first processed and the second not, pass 0 already matches
            // the second row, so an unprocessed row wins.
            for (int pass = 0; pass <= 1; pass++) {
                for (Models.DocDetailRow row : header.rows) {
                    // nezpracované vždy, zpracované jen pokud je povoleno pozdější editování
                    if ((pass == 0 && !row.Processed) || (pass == 1 && isEditingProcessedItemAllowed())) {
                        // The scanned text must equal the pallet code exactly, "PL" prefix
                        // included. The row's StoreFromCode is passed as the store code of the
                        // lookup.
                        if (row.Pallet.CartonPalletCode.equals(barcode)) {
                            found = true;
                            openPalletInfo(barcode, row.StoreFromCode);
                            break;
                        }
                    }
                }

                // The inner break leaves only the row loop, so this check stops pass 1 from
                // running after a match.
                if (found) {
                    break;
                }
            }
            if (!found) {
                toast(R.string.error_barcode_item_not_found);
                focusBarcode();
            }
            return true;
        }

        return false;
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        if (header == null) {
            return;
        }

        if (lblDisplayName2 != null) {
            lblDisplayName2.setText(header.AuxText);
        }

        // The delivery address is decoded from header.Description. When Description is null or
        // empty, edAuxText keeps its current text and visibility.
        if (edAuxText != null) {
            String deliveryAddressEncoded = header.Description;
            if (deliveryAddressEncoded != null && !deliveryAddressEncoded.isEmpty()) {
                String deliveryAddress = Globals.DecodeDeliveryAddress(header.Description);
                edAuxText.setVisibility(View.VISIBLE);
                edAuxText.setText(deliveryAddress);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // vrátí se z aktivity IvarPackingQueueDocPalletActivity
            case Globals.REQUEST_PALLET: {
                if (resultCode == RESULT_OK) {
                    // Only an OK result saves. Any other result, or another request code, leaves
                    // the document unchanged here.
                    saveToTemporaryStorage();
                }
                break;
            }
        }
    }

    private void saveToTemporaryStorage() {
        // připravit zálohu jednak seznamu obalů a jednak seznamu řádků
        final ArrayList<Models.IvarCartonPalletInfo> headerPalletsBackup = new ArrayList<>();
        final ArrayList<Models.DocDetailRow> headerRowsBackup = new ArrayList<>();
        // The clones are taken before anything is changed, so revertChanges can restore the state
        // from before this save.
        for (Models.IvarCartonPalletInfo p : header.pallets) {
            headerPalletsBackup.add(p.clone());
        }
        for (Models.DocDetailRow r : header.rows) {
            headerRowsBackup.add(r.clone());
        }

        // projít celou kolekci obalů v dokumentu, pokud existuje, tak aktualizovat hmotnost, jinak vložit nový
        boolean palletFound = false;
        // Pallets are matched by CartonPallet_ID. An existing entry gets only the new Weight; an
        // unknown pallet is added as a clone, so later changes to the field do not alter the list.
        for (Models.IvarCartonPalletInfo p : header.pallets) {
            if (p.CartonPallet_ID.equals(pallet.CartonPallet_ID)) {
                p.Weight = pallet.Weight;
                palletFound = true;
                break;
            }
        }
        if (!palletFound) {
            header.pallets.add(pallet.clone());
        }

        // test neplatné hmotnosti
        for (Models.DocDetailRow r : header.rows) {
            // At the first stock-type row whose new_UnitQuantity is zero, an alert is shown and
            // the loop stops. That row and all later rows keep their Processed flag, the earlier
            // rows are set to processed, and the save below still runs.
            if (r.StoreCardIsStockType && r.new_UnitQuantity.compareTo(BigDecimal.ZERO) == 0) {
                showAlert(String.format(Locale.getDefault(), getString(R.string.error_carton_has_not_entered_weight), r.StoreFromCode), getString(R.string.error), false);
                break;
            }
            // Nastavit zpracování kartonů
            r.Processed = true;
        }

        // uložit do dočasného úložiště
        showProgress(true);
        // The local reference shadows the field and is what Update receives; revertChanges still
        // works on the field.
        final Models.DocDetail header = this.header;
        TemporaryStorage.Update(header, header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);

                try {
                    // On success nothing else happens; the changes made above stay in memory.
                    if (!response.isSuccessful()) {
                        // Both a non-success response and a network failure restore the pallet
                        // list and the rows' Processed flags from the backups.
                        revertChanges(headerPalletsBackup, headerRowsBackup);
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Throwable t) {
                    // chyba aplikace
                    revertChanges(headerPalletsBackup, headerRowsBackup);
                    onRESTFailure(call, t, false);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                revertChanges(headerPalletsBackup, headerRowsBackup);
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Rows are matched by index, so this expects header.rows to have the same order and at least
     * as many rows as when the backup was taken. The pallet list is replaced outright by the
     * backup clones.
     */
    private void revertChanges(ArrayList<Models.IvarCartonPalletInfo> headerPalletsBackup, ArrayList<Models.DocDetailRow> headerRowsBackup) {
        // při chybě vrátit zpět zálohu
        header.pallets = headerPalletsBackup;
        // Only Processed was changed on the rows, and a row's clone has no cartons or pallet, so
        // the flags are copied back and the rows themselves stay.
        for (int i = 0; i < headerRowsBackup.size(); i++) {
            header.rows.get(i).Processed = headerRowsBackup.get(i).Processed;
        }
        // Refreshes the list so the restored Processed flags are shown.
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected AdapterIvarDocDetailRow getListViewAdapter() {
        return new AdapterIvarDocDetailRow(this);
    }

    /**
     * Adds three labels to each document row and shows a pallet-oriented line in place of the
     * standard quantity display.
     */
    private class AdapterIvarDocDetailRow extends AdapterDocDetailRow {

        AdapterIvarDocDetailRow(Context context) {
            super(context);
        }

        // ------------------------------------------------------------------------------------
        // ViewHolder pattern
        // ------------------------------------------------------------------------------------
        protected class IvarViewHolder extends AdapterDocDetailRow.ViewHolder {
            public TextView lblLine11;
            public TextView lblLine21;
            public TextView lblLine22;

            public IvarViewHolder() {
                super();
            }
        }

        /**
         * The view tag must be an IvarViewHolder, because adjustRowItemLayout and
         * adjustRowItemLayoutData cast to it.
         */
        @Override
        protected Class getViewHolderClass() {
            return IvarViewHolder.class;
        }

        @Override
        protected void adjustRowItemLayout(View v) {
            super.adjustRowItemLayout(v);
            IvarViewHolder holder = (IvarViewHolder)v.getTag();

            // k standardním prvkům přidáváme vlastní
            holder.lblLine11 = (TextView)v.findViewById(R.id.lblLine11);
            holder.lblLine21 = (TextView)v.findViewById(R.id.lblLine21);  // hmotnost na řádek
            holder.lblLine22 = (TextView)v.findViewById(R.id.lblLine22);
        }

        @Override
        protected void adjustRowItemLayoutData(View v, AdapterDocDetailRow.ViewHolder holder, Models.DocDetailRow row) {
            super.adjustRowItemLayoutData(v, holder, row);

            IvarViewHolder myHolder = (IvarViewHolder) holder;
            setTextToLabel(myHolder.lblLine11, row.StoreFromCode);
            // An empty StoreBatch_ID shows the row's UnitQuantity formatted as a weight. Otherwise
            // the row already holds an inserted carton, and a fixed text is shown instead.
            if (row.StoreBatch_ID.isEmpty()) {
                setTextToLabel(myHolder.lblLine21, String.format(getString(R.string.weight_format), row.UnitQuantity));
            } else {
                // pokud je karton vložen, tak nezobrazovat váhu
                setTextToLabel(myHolder.lblLine21, getString(R.string.inserted_carton));
            }
            setTextToLabel(myHolder.lblLine22, row.StoreCardCode);
            // The quantity label shows StorePositionFromOrder, and the unit label shows a fixed
            // pieces text, regardless of the row's unit.
            setTextToLabel(myHolder.lblQuantity, String.valueOf(row.StorePositionFromOrder));
            setTextToLabel(myHolder.lblUnit, getString(R.string.pieces));
        }
    }
}
