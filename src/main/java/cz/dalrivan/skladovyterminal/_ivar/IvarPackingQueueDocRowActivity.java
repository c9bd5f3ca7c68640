/*
 * Drives the screen for one row of a packing queue shipping list, where the row is tied to a
 * pallet and optionally to a superior carton. On creation it copies the latest weight from the
 * header's pallet list into the row's pallet and keeps a working copy in `pallet`. Scanned
 * barcodes starting with "PL" fetch a pallet over REST and make it the working pallet. Barcodes
 * starting with "KR" set the superior carton after checks and a confirmation dialog. On save, the
 * nested callback writes the working pallet back into the row and the header's pallet list,
 * keeping backups that `revertChanges` restores.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarPackingQueueDocRowActivity extends BaseQueueDocRowActivity {
    /**
     * Panels are clickable areas: pnRows opens the item list, and pnPallet opens the pallet detail
     * and carries the context menu.
     */
    protected LinearLayout pnPallet;
    protected LinearLayout pnRows;
    protected LinearLayout pnSuperiorCarton;

    protected TextView lblSuperiorCartonValue;
    protected TextView lblCartonValue;
    protected TextView lblRowsValue;
    protected TextView lblPalletValue;

    protected TextView lblCarton;
    protected TextView lblQuantity;

    /**
     * Working pallet for this row; replaced by the clone in onCreate or by a scanned pallet, and
     * pushed into row.Pallet only when the row is saved.
     */
    protected Models.IvarCartonPalletInfo pallet = new Models.IvarCartonPalletInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no row there is nothing to bind, so the views and listeners below are left unset.
        if (row == null) return;

        //header
        lblCarton = (TextView)findViewById(R.id.lblCarton);

        lblCartonValue = (TextView)findViewById(R.id.lblCartonValue);
        lblPalletValue = (TextView)findViewById(R.id.lblPalletValue);
        lblSuperiorCartonValue = (TextView)findViewById(R.id.lblSuperiorCartonValue);
        lblRowsValue = (TextView)findViewById(R.id.lblRowsValue);

        lblQuantity = (TextView)findViewById(R.id.lblQuantity);

        pnRows = (LinearLayout) findViewById(R.id.pnRows);
        pnPallet = (LinearLayout) findViewById(R.id.pnPallet);
        pnSuperiorCarton = (LinearLayout) findViewById(R.id.pnSuperiorCarton);

        // Header pallets may hold a newer weight than the row's own copy, so the weight of the
        // pallet with the same CartonPallet_ID is copied in; with no match the row keeps its
        // weight. row.Pallet.CartonPallet_ID must be non-null because equals is called on it.
        for (Models.IvarCartonPalletInfo onePallet : row.header.pallets)
        {
            if (row.Pallet.CartonPallet_ID.equals(onePallet.CartonPallet_ID))
            {
                row.Pallet.Weight = onePallet.Weight;
            }
        }
        // The working pallet starts as a clone, so row.Pallet stays as it was until
        // addRowToHeaderAndClose assigns `pallet` back to it.
        pallet = row.Pallet.clone();

        if (pnRows != null)
        {
            pnRows.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IvarPackingQueueDocRowActivity.this, IvarCartonPalletInfoItemsActivity.class);
                    // Globals.IntentParams is a static map shared between activities; clearing it
                    // first keeps entries from an earlier navigation from reaching the next
                    // screen.
                    Globals.IntentParams.clear();
                    ArrayList<Models.IvarCartonPalletInfoItem> items = new ArrayList<>();
                    // Both aux lists map the same way: Text1 becomes the code, Text2 the name,
                    // Num1 the quantity and Text3 the unit. auxItems is iterated without a null
                    // check, while auxItems2 is optional.
                    for (Models.DocDetailRowAuxItem item : row.auxItems) {
                        Models.IvarCartonPalletInfoItem newItem = new Models.IvarCartonPalletInfoItem();
                        newItem.StoreCardCode = item.Text1;
                        newItem.StoreCardName = item.Text2;
                        newItem.UnitQuantity = item.Num1;
                        newItem.QUnit = item.Text3;
                        items.add(newItem);
                    }
                    if (row.auxItems2 != null)
                    {
                        for (Models.DocDetailRowAuxItem item : row.auxItems2) {
                            Models.IvarCartonPalletInfoItem newItem = new Models.IvarCartonPalletInfoItem();
                            newItem.StoreCardCode = item.Text1;
                            newItem.StoreCardName = item.Text2;
                            newItem.UnitQuantity = item.Num1;
                            newItem.QUnit = item.Text3;
                            items.add(newItem);
                        }
                    }

                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ITEMS, items);

                    startActivity(intent);
                }
            });
        }

        pnPallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pallet detail opens only once a pallet has been chosen, meaning its ID is
                // non-empty.
                if (!pallet.CartonPallet_ID.isEmpty())
                {
                    Intent intent = new Intent(IvarPackingQueueDocRowActivity.this, IvarPackingQueueDocPalletActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_PALLET, pallet);
                    startActivityForResult(intent, Globals.REQUEST_PALLET);
                }
            }
        });

        registerForContextMenu(pnPallet);

        updateVisuals();
    }

    @Override
    protected void updateVisuals()
    {
        super.updateVisuals();

        // Each label is checked because the row layout may not contain it.
        if (lblCartonValue != null) {
            lblCartonValue.setText(row.new_StoreFromCode);
        }
        if (lblRowsValue != null) {
            // StorePositionFromOrder is shown as text through String.valueOf, so a numeric
            // position such as 3 appears as "3".
            lblRowsValue.setText(String.valueOf(row.StorePositionFromOrder));
        }
        if (lblPalletValue != null) {
            lblPalletValue.setText(pallet.CartonPalletCode);
        }
        if (lblSuperiorCartonValue != null) {
            lblSuperiorCartonValue.setText(row.new_StoreBatchName);
        }
    }

    @Override
    protected void focusBarcode() {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_packing_doc_row;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtShippingList;
    }

    // <editor-fold defaultstate="collapsed" desc="validations">
    @Override
    protected boolean onValidateWhenOKClicked() {
        // A pallet is required before the row can be confirmed, regardless of quantity.
        if (pallet.CartonPallet_ID.isEmpty()) {
            toast(R.string.error_pallet_is_mandatory);
            focusBarcode();

            return false;
        }

        // Only stock-type store cards need a non-zero quantity. compareTo is used instead of
        // equals, so 0.000 counts as zero even though its scale differs from BigDecimal.ZERO.
        if (row.StoreCardIsStockType)
        {
            if (row.new_UnitQuantity.compareTo(BigDecimal.ZERO) == 0) {
                toast(R.string.error_weight_is_mandatory);
                edQuantity.requestFocus();

                return false;
            }
        }

        return super.onValidateWhenOKClicked();
    }

    @Override
    protected boolean requireStoreCardConfirmation() {
        return false;
    }

    @Override
    protected boolean isZeroQuantityAllowed() {
        // Zero quantity is allowed in general; the stock-type check above is the only place that
        // rejects it.
        return true;
    }

    @Override
    protected boolean isStandardRowValidationActive() {
        return false;
    }
    // </editor-fold>

    @Override
    protected boolean beforeProcessBarcode(String barcode) {
        // "PL" barcodes are looked up asynchronously. The row's store card ID and code are set
        // from the returned pallet's ID and code, so the pallet becomes the row's scanned item.
        if (barcode.startsWith("PL"))
        {
            showProgress(true);
            RESTConnection.getService().getCartonPalletInfo(barcode, row.StoreFromCode).enqueue(new Callback<Models.IvarCartonPalletInfo>() {
                @Override
                public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                    showProgress(false);

                    try {
                        if (response.isSuccessful()) {
                            Models.IvarCartonPalletInfo pallet = response.body();
                            if (pallet != null) {
                                row.new_StoreCard_ID = pallet.CartonPallet_ID;
                                row.new_StoreCardCode = pallet.CartonPalletCode;

                                // The local `pallet` shadows the field, so the outer instance is
                                // named explicitly to replace the working pallet.
                                IvarPackingQueueDocRowActivity.this.pallet = pallet;

                                updateVisuals();
                            }
                        } else {
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                    }catch (Throwable ex) {
                        onRESTFailure(call, ex, false);
                    }
                    // Focus returns to the barcode field after both success and error, ready for
                    // the next scan.
                    focusBarcode();
                }

                @Override
                public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }
            });
        }

        // Each path through this method returns true, including the "PL" branch and barcodes
        // matching neither prefix.
        if (barcode.startsWith("KR"))
        {
            // A carton cannot be its own superior carton.
            if (barcode.equals(row.StoreFromCode)) {
                showAlert(getString(R.string.error_superior_carton_cannot_be_the_same), getString(R.string.error), false);
                return true;
            }

            int found = 0;
            String superiorCartonID = "";
            // The loop does not stop at the first hit, so if two rows share the code, the last
            // one's StoreFrom_ID wins. For example, matches at rows 2 and 5 leave row 5's ID.
            for (Models.DocDetailRow rowVL : row.header.rows)
            {
                if (barcode.equals(rowVL.StoreFromCode)) {
                    found = 1;
                    superiorCartonID = rowVL.StoreFrom_ID;
                }
            }

            if (found == 0) {
                showAlert(getString(R.string.error_superior_carton_must_be_on_same_shipping_list), getString(R.string.error), false);
                return true;
            }

            // The superior carton is stored only when the user answers yes; "no" closes the dialog
            // and changes nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_alert_superior_carton);
            builder.setMessage(R.string.message_alert_superior_carton);
            builder.setCancelable(false);

            // superiorCartonID is reassigned in the loop, so it cannot be captured by the
            // anonymous listener. This final copy can.
            final String superiorCartonIDFinal = superiorCartonID;
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    row.new_StoreBatch_ID = superiorCartonIDFinal;
                    row.new_StoreBatchName = barcode;
                    updateVisuals();
                }
            });

            builder.setNegativeButton(R.string.no, null);
            builder.show();
            return true;
        }
        return true;
    }

    @Override
    protected boolean isSplittingRowWhenEnteredSmallerQuantityActive() { return false; }

    @Override
    protected boolean isAvailableQuantityCheckActive() {return false;}


    @Override
    protected AvailableQuantityCallback getAvailableQuantityCallbackObject() {
        return new IvarPackingQueueAvailableQuantityCallback();
    }

    /**
     * Save and revert hooks that keep the row's pallet and the header's pallet list consistent
     * with the working pallet.
     */
    private class IvarPackingQueueAvailableQuantityCallback extends AvailableQuantityCallback
    {
        Models.IvarCartonPalletInfo backupPallet;
        ArrayList<Models.IvarCartonPalletInfo> backupHeaderPallets;
        ArrayList<Models.DocDetailRow> backupRows;

        @Override
        protected void addRowToHeaderAndClose()
        {
            // Backups are taken before any change, so revertChanges can restore the exact prior
            // state.
            backupPallet = row.Pallet.clone();    // backup aktualizovene hodnoty
            row.Pallet = pallet;

            // The list is reused and cleared, so repeated saves do not pile up stale snapshots.
            // Each header pallet is cloned so that later weight edits do not alter the backup.
            if (backupHeaderPallets == null) backupHeaderPallets = new ArrayList<>(); else backupHeaderPallets.clear();
            for (Models.IvarCartonPalletInfo onePallet : row.header.pallets) {
                backupHeaderPallets.add(onePallet.clone());
            }

            boolean palletFound = false;
            // If the header already lists this pallet, only its weight is updated; otherwise a
            // clone is appended, so each pallet ID appears once per save.
            for (Models.IvarCartonPalletInfo onePallet : row.header.pallets) {
                if (onePallet.CartonPallet_ID.equals(row.Pallet.CartonPallet_ID)) {
                    palletFound = true;
                    onePallet.Weight = row.Pallet.Weight;
                    break;
                }
            }
            if (!palletFound)
            {
                row.header.pallets.add(row.Pallet.clone());
            }

            super.addRowToHeaderAndClose();
        }

        @Override
        protected void revertChanges()
        {
            // The base revert runs first, and the pallet state is restored after it.
            super.revertChanges();

            if (backupRows != null) row.header.rows = backupRows;
            if (backupHeaderPallets != null) row.header.pallets = backupHeaderPallets;

            if (backupPallet != null) {
                row.Pallet = backupPallet;
            }
        }
    }
}
