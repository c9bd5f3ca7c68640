/*
 * Drives one removal-list row screen, where the user confirms the picked item, picks the cartons
 * the quantity is packed into and can set a pallet and a warranty text. onCreate binds the views
 * and builds working copies of the row's cartons and pallet, which barcode scans, the carton and
 * pallet screens and the context menu then change. Nothing is written back to the row or its
 * header until the quantity callback's addRowToHeaderAndClose, which first backs up what it
 * changes so revertChanges can restore it. The other-position button asks the server for
 * replacement rows and merges them into the header in position order.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseEnterTextActivity;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarRemovalListsQueueDocRowActivity extends BaseQueueDocRowActivity {
    protected LinearLayout pnCartons;
    protected LinearLayout pnPallet;
    protected LinearLayout pnWarrantyNumber;
    protected TextView lblStoreCardShortNameValue;
    protected TextView lblPositionFromRequestedValue;
    protected LinearLayout pnPositionFromRequested;
    protected TextView lblCartonsValue;
    protected TextView lblPalletValue;
    protected TextView lblWarrantyNumberValue;
    /**
     * Working copy of the row's cartons, built by fillCartonsTemp from row.cartons and the
     * header's cartons; its quantities must add up to the entered quantity before OK passes.
     */
    private ArrayList<Models.IvarCartonPalletInfo> cartons = new ArrayList<>();
    /**
     * Working copy of the row's pallet; an empty CartonPallet_ID means no pallet is set, which
     * keeps the pallet panel from opening.
     */
    private Models.IvarCartonPalletInfo pallet = new Models.IvarCartonPalletInfo();

    /**
     * Sent with each change-position request; a new ID is drawn only after a successful change
     * with a body, so a failed request that is tried again sends the same ID.
     */
    protected String changeRequestID;
    /**
     * Scratch row that carries the pallet's contents to the pallet screen; its UnitQuantity is
     * read back as the pallet weight on return.
     */
    private Models.DocDetailRow palletRow = new Models.DocDetailRow();

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtRemovalList;
    }

    @Override
    protected boolean requireStoreCardConfirmation() {
        return true;
    }

    /**
     * Turns off the base's standard row validation; this class makes its own checks in
     * onValidateWhenOKClicked and calls super only at the end.
     */
    @Override
    protected boolean isStandardRowValidationActive() {
        return false;
    }

    @Override
    protected boolean isAvailableQuantityCheckActive() {
        return true;
    }

    @Override
    protected boolean addSplittedRowAtTheEnd() {
        return false;
    }

    /**
     * Read by onValidateWhenOKClicked, so a zero quantity passes and only a negative one is
     * rejected.
     */
    @Override
    protected boolean isZeroQuantityAllowed() {
        return true;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_removal_lists_doc_row;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any view lookup or use of row when the base left no row; onResume makes the
        // same check.
        if (row == null) return;

        pnPositionFromRequested = (LinearLayout)findViewById(R.id.pnPositionFromRequested);
        pnCartons = (LinearLayout)findViewById(R.id.pnCartons);
        pnPallet = (LinearLayout)findViewById(R.id.pnPallet);
        pnWarrantyNumber = (LinearLayout)findViewById(R.id.pnWarrantyNumber);
        lblStoreCardShortNameValue = (TextView)findViewById(R.id.lblStoreCardShortNameValue);
        lblPositionFromRequestedValue = (TextView)findViewById(R.id.lblPositionFromRequestedValue);
        lblCartonsValue = (TextView)findViewById(R.id.lblCartonsValue);
        lblPalletValue = (TextView)findViewById(R.id.lblPalletValue);
        lblWarrantyNumberValue = (TextView)findViewById(R.id.lblWarrantyNumberValue);

        ivStoreCard.setVisibility(View.VISIBLE);

        // Both are working copies, so edits made on this screen do not reach row.cartons or
        // row.Pallet unless the row is added to the header.
        fillCartonsTemp();
        pallet = row.Pallet.clone();

        //if not stock item, then position from is not visible
        if(!row.StoreCardIsStockType) {
            pnPositionFrom.setVisibility(View.GONE);
            pnPositionFromRequested.setVisibility(View.GONE);
        }

        if(pnStoreCard != null) {
            pnStoreCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentWrk = new Intent(IvarRemovalListsQueueDocRowActivity.this, AvailableInStockActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID,row.StoreCard_ID);
                    startActivityForResult(intentWrk, Globals.REQUEST_AUXTEXT);
                }
            });
        }
        // Clears any click handler the base set on the from-position panel.
        pnPositionFrom.setOnClickListener(null);

        pnCartons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentWrk = new Intent(IvarRemovalListsQueueDocRowActivity.this, IvarCartonPickActivity.class);
                Globals.IntentParams.clear();
                // The same cartons list is handed over, so changes the pick screen makes to it are
                // seen here, and on return the pallet is taken from the first carton.
                Globals.IntentParams.put("row", row);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_CARTONPALLET, cartons);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleId());
                startActivityForResult(intentWrk, Globals.REQUEST_CARTONS);
            }
        });

        pnPallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pallet screen opens only once a pallet is set; with an empty ID the click
                // does nothing.
                if(!pallet.CartonPallet_ID.isEmpty()) {

                    Intent intentWrk = new Intent(IvarRemovalListsQueueDocRowActivity.this, IvarRemovalListsCartonInfoActivity.class);

                    palletRow.StoreFrom_ID = pallet.CartonPallet_ID;
                    palletRow.StoreFromCode = pallet.CartonPalletCode;
                    // The pallet weight rides in UnitQuantity and is copied back into
                    // pallet.Weight when the pallet screen returns OK.
                    palletRow.UnitQuantity = pallet.Weight;
                    palletRow.header = new Models.DocDetail();
                    palletRow.initHelpFields();

                    palletRow.auxItems.clear();
                    // Lists first the items the pallet info holds, then every header row whose
                    // saved pallet has this pallet's ID, so the screen shows the pallet's whole
                    // contents.
                    for(Models.IvarCartonPalletInfoItem item: pallet.items) {
                        Models.DocDetailRowAuxItem rowItem = new Models.DocDetailRowAuxItem();
                        rowItem.Text3 = item.QUnit;
                        rowItem.Text1 = item.StoreCardCode;
                        rowItem.Text2 = item.StoreCardName;
                        rowItem.Num1 = item.UnitQuantity;
                        palletRow.auxItems.add(rowItem);
                    }

                    for(Models.DocDetailRow rowWrk: row.header.rows) {
                        if(rowWrk.Pallet.CartonPallet_ID.equals(palletRow.StoreFrom_ID)) {
                            //it is a row which is inside this pallet
                            Models.DocDetailRowAuxItem rowItem = new Models.DocDetailRowAuxItem();
                            rowItem.Text1 = rowWrk.new_StoreCardCode;
                            rowItem.Text2 = rowWrk.new_StoreCardName;
                            rowItem.Text3 = rowWrk.new_UnitCode;
                            rowItem.Num1 = rowWrk.UnitQuantity;
                            palletRow.auxItems.add(rowItem);
                        }
                    }

                    // Stores the number of listed items on the scratch row before handing it on.
                    palletRow.StorePositionFromOrder = palletRow.auxItems.size();
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put("row", palletRow);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_IS_PALLET, true);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_FROM_ROW, true);
                    startActivityForResult(intentWrk, Globals.REQUEST_PALLET);
                }
            }
        });
        // A long press on the pallet panel opens a context menu; item 0 there clears the pallet
        // from this screen and from every working carton.
        registerForContextMenu(pnPallet);

        pnWarrantyNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IvarRemovalListsQueueDocRowActivity.this, BaseEnterTextActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_TEXT, row.new_AuxText);
                startActivityForResult(intent, Globals.REQUEST_AUXTEXT);
            }
        });

        Button btnAnotherPosition = (Button)findViewById(R.id.btnAnotherPosition);
        btnAnotherPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IvarRemovalListsQueueDocRowActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_change_position);
                builder.setMessage(R.string.message_alert_change_position);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        // Asks the server to move the row's requested quantity to another
                        // position, sending the second document ID, the requested quantity and the
                        // requested from-position.
                        RESTConnection.getService().putIvarChangePosition(row.StoreDocument2_ID, row.UnitQuantity, row.StorePositionFrom_ID, changeRequestID).enqueue(new Callback<Models.DocDetail>() {
                            @Override
                            public void onFailure(Call<Models.DocDetail> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }

                            @Override
                            public void onResponse(Call<Models.DocDetail> call, Response<Models.DocDetail> response) {
                                showProgress(false);
                                try {
                                    if (response.isSuccessful()) {
                                        Models.DocDetail docDetail = response.body();
                                        if (docDetail != null) {
                                            Models.DocDetail currentDocDetail = row.header;
                                            // The current row is dropped from the header first;
                                            // the rows the server returns take its place.
                                            currentDocDetail.rows.remove(row);
                                            // The alert is shown but the returned rows are still
                                            // merged below.
                                            if(docDetail.ID.contains("--")) {
                                                showAlert(getString(R.string.message_alert_no_position_found),getString(R.string.error), true);
                                            }
                                            //add the rows from the detail
                                            for(int i = 0; i < docDetail.rows.size(); i++) {
                                                Models.DocDetailRow rowToAdd = docDetail.rows.get(i);
                                                //find the correct index to insert the rows
                                                int indexToAdd = currentDocDetail.rows.size();
                                                // Scans from the end and stops at the first row
                                                // whose order is not greater, so a new row lands
                                                // after rows with equal order. Example: orders 1,3,5
                                                // and a new row with 4; j=2 (5>4) sets the index to
                                                // 2, j=1 (3) breaks, giving 1,3,4,5.
                                                for(int j = currentDocDetail.rows.size() - 1; j >= 0; j--) {
                                                    Models.DocDetailRow rowWrk = currentDocDetail.rows.get(j);
                                                    if(rowToAdd.StorePositionFromOrder < rowWrk.StorePositionFromOrder) {
                                                        indexToAdd = j;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                                currentDocDetail.rows.add(indexToAdd, rowToAdd);

                                                // The first returned row becomes the row this screen
                                                // edits, with its entered from-position cleared so
                                                // the user must scan it again.
                                                if(i == 0) {
                                                    row = rowToAdd;
                                                    row.initHelpFields();
                                                    row.new_StorePositionFrom_ID = "";
                                                    row.new_StorePositionFromCode = "";
                                                }
                                            }

                                            // Runs after all returned rows are in place, so the
                                            // header's row links cover the new rows.
                                            currentDocDetail.connectRows();

                                            updateVisuals();

                                            // A new ID only after a change the server answered
                                            // with a body; error replies and failures keep the old
                                            // one.
                                            changeRequestID = Globals.getRandomUniqueID();
                                        }
                                    } else {
                                        showAlert(response.errorBody().string(),getString(R.string.error), false);
                                    }
                                } catch(Throwable th) {
                                    onRESTFailure(call, th, false);
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });
        changeRequestID = Globals.getRandomUniqueID();

        // Draws the fields once, then puts the focus on the barcode field with the keyboard
        // hidden.
        updateVisuals();
        focusBarcode();
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // Each label is null-checked, so this can run before onCreate has bound it or when the
        // layout lacks it.
        if(lblStoreCardShortNameValue != null) {
            lblStoreCardShortNameValue.setText(row.StoreCardShortName);
        }
        if(lblPositionFromRequestedValue != null) {
            lblPositionFromRequestedValue.setText(row.StorePositionFromCode);
        }
        if(lblCartonsValue != null) {
            // A single carton shows its code; any other count shows the number, so no cartons
            // shows "0" and three cartons show "3".
            if(cartons.size() == 1) {
                lblCartonsValue.setText(cartons.get(0).CartonPalletCode);
            } else {
                lblCartonsValue.setText(Integer.toString(cartons.size()));
            }
        }
        if(lblPalletValue != null) {
            lblPalletValue.setText(pallet.CartonPalletCode);
        }
        if(lblWarrantyNumberValue != null) {
            // Shows at most the first 12 characters; a 15-character warranty text shows its first
            // 12, the full text stays in row.new_AuxText.
            if(row.new_AuxText.length() > 12) {
                lblWarrantyNumberValue.setText(row.new_AuxText.substring(0, 12));
            } else {
                lblWarrantyNumberValue.setText(row.new_AuxText);
            }
        }
    }

    @Override
    protected BaseQueueDocRowActivity.AvailableQuantityCallback getAvailableQuantityCallbackObject() {

        // Hands the base a callback that writes the working cartons and pallet into the row and
        // header and can undo that.
        return new IvarRemovalListAvailableQuantityCallback();
    }

    @Override
    protected boolean beforeProcessBarcode(String barcode) {
        // A carton barcode is fetched only while no carton is set, and a pallet barcode only after
        // one is; the two other prefix cases just show a toast. Returning true means the barcode
        // was handled here, false passes it to the base's usual processing.
        if( (barcode.startsWith("KR") && cartons.isEmpty()) ||
            (barcode.startsWith("PL") && !cartons.isEmpty())) {

            showProgress(true);
            // The server lookup runs with the row's document ID and an empty third argument; the
            // scan is handled in the callback, while this method returns at once.
            RESTConnection.getService().getCartonPalletInfo(barcode, row.StoreDocument_ID, "").enqueue(new Callback<Models.IvarCartonPalletInfo>() {
                @Override
                public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }

                @Override
                public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                    showProgress(false);
                    try {
                        if (response.isSuccessful()) {
                            Models.IvarCartonPalletInfo cartonInfo = response.body();
                            if (cartonInfo != null) {
                                //carton or pallet has been found
                                if(barcode.substring(0, 2).equals("KR")) {
                                    //add the carton to the list
                                    cartonInfo.Weight = BigDecimal.valueOf(0);
                                    // The new carton holds the whole entered quantity, which makes
                                    // the sum check in onValidateWhenOKClicked pass for one
                                    // carton.
                                    cartonInfo.Quantity = row.new_UnitQuantity;
                                    //try to find whether the carton is not inside another pallet
                                    for(Models.IvarCartonPalletInfo workCarton: row.header.cartons) {
                                        if(workCarton.CartonPallet_ID.equals(cartonInfo.CartonPallet_ID)) {
                                            cartonInfo.Pallet_ID = workCarton.Pallet_ID;
                                            cartonInfo.PalletCode = workCarton.PalletCode;
                                            cartonInfo.SuperiorCarton_ID = workCarton.SuperiorCarton_ID;
                                            cartonInfo.SuperiorCartonCode = workCarton.SuperiorCartonCode;
                                            //also get the pallet info
                                            if(!cartonInfo.Pallet_ID.isEmpty()) {
                                                //look for the pallet
                                                for(Models.IvarCartonPalletInfo pallet: row.header.pallets) {
                                                    if(pallet.CartonPallet_ID.equals(cartonInfo.Pallet_ID)) {
                                                        IvarRemovalListsQueueDocRowActivity.this.pallet = pallet.clone();
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // Added whether or not the header knew the carton.
                                    cartons.add(cartonInfo);
                                    //add the pallet
                                    if(!cartonInfo.Pallet_ID.isEmpty()) {
                                        boolean palletFound = false;
                                        for(Models.IvarCartonPalletInfo workPallet: row.header.pallets) {
                                            if(workPallet.CartonPallet_ID.equals(cartonInfo.Pallet_ID)) {
                                                pallet = workPallet.clone();
                                                palletFound = true;
                                                break;
                                            }
                                        }
                                        if(!palletFound) {
                                            pallet = new Models.IvarCartonPalletInfo();
                                            pallet.CartonPallet_ID = cartonInfo.Pallet_ID;
                                            pallet.CartonPalletCode = cartonInfo.PalletCode;
                                            row.header.pallets.add(pallet.clone());
                                        }
                                    }
                                } else {
                                    //a pallet has been scanned
                                    //add it to all the cartons
                                    cartonInfo.Weight = BigDecimal.valueOf(0);
                                    // The reply itself becomes the working pallet, with its weight
                                    // reset to zero, and every working carton is marked as lying
                                    // on it.
                                    pallet = cartonInfo;
                                    FillPalletToCartons(cartonInfo);
                                }

                                updateVisuals();
                            }
                        } else {
                            showAlert(response.errorBody().string(),getString(R.string.error), false);
                        }
                    } catch(Throwable th) {
                        onRESTFailure(call, th, false);
                    }
                    // Runs after any outcome of the reply, including an error or a thrown
                    // exception.
                    focusBarcode();
                }
            });
            return true;
        } else if(barcode.startsWith("KR") && !cartons.isEmpty()) {
            //carton has been scanned, but it is not allowed
            toast(R.string.message_carton_already_entered);
            return true;
        } else if(barcode.startsWith("PL") && cartons.isEmpty()) {
            toast(R.string.error_carton_first);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Updates below need RESULT_OK, but the fields are redrawn on every return.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if(requestCode == Globals.REQUEST_AUXTEXT) {
                //we have entered the warranty number
                String auxText = (String)Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_TEXT);
                if(auxText != null) {
                    row.new_AuxText = auxText;
                }
            }
            if(requestCode == Globals.REQUEST_PALLET) {
                // Takes the weight from the scratch row, which was seeded with pallet.Weight
                // before the pallet screen opened.
                pallet.Weight = palletRow.UnitQuantity;
            }
            if(requestCode == Globals.REQUEST_CARTONS) {
                // After carton picking, the pallet follows the first carton; with no cartons the
                // pallet is left as it was.
                if(cartons.size() > 0) {
                    pallet.CartonPallet_ID = cartons.get(0).Pallet_ID;
                    pallet.CartonPalletCode = cartons.get(0).PalletCode;
                }
            }
        }
        updateVisuals();
    }

    @Override
    protected boolean onValidateWhenOKClicked() {
        // A positive quantity needs the item barcode confirmed when the item has one; zero
        // quantity or an item without a barcode skips this.
        if(requireStoreCardConfirmation() && row.new_UnitQuantity.signum() > 0 && !row.StoreCardOK && !row.StoreCardBarcode.isEmpty()) {
            toast(R.string.warning_read_storecard_barcode);
            focusBarcode();
            return false;
        }

        // A stock item taken from a logistic store needs a scanned from-position.
        if(row.new_StoreFromIsLogistic && row.StoreCardIsStockType && row.new_StorePositionFrom_ID.isEmpty()){
            toast(R.string.error_position_from_not_entered);
            focusBarcode();
            return false;
        }

        if(row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers) {
            // The number of serial numbers must equal the whole-number part of the quantity;
            // quantity 3 needs exactly 3, and intValue turns 2.5 into 2.
            if(row.sernums.size() != row.new_UnitQuantity.intValue()) {
                toast(R.string.error_sernums_not_entered);
                focusBarcode();
                return false;
            }
        }

        if(isZeroQuantityAllowed()) {
            if(row.new_UnitQuantity.signum() < 0) {
                toast(R.string.error_quantity_negative);
                focusBarcode();
                return false;
            }
        } else {
            if(row.new_UnitQuantity.signum() <= 0) {
                toast(R.string.error_quantity_zero_or_negative);
                focusBarcode();
                return false;
            }
        }

        if(row.StoreCardIsStockType) {
            //check position from equality
            if(!row.new_StorePositionFrom_ID.equals(row.StorePositionFrom_ID)) {
                toast(R.string.error_position_from_not_equals_requested_position);
                row.new_StorePositionFrom_ID = "";
                row.new_StorePositionFromCode = "";
                focusBarcode();
                return false;
            }
        }

        // At least one carton is required, even for a zero quantity.
        if(cartons.isEmpty()) {
            toast(R.string.error_carton_is_mandatory);
            focusBarcode();
            return false;
        }
        // compareTo ignores scale, so cartons of 3 and 2.0 match a quantity of 5.00.
        if(getCartonsQuantitySum().compareTo(row.new_UnitQuantity) != 0) {
            toast(R.string.message_alert_carton_wrong_count);
            focusBarcode();
            return false;
        }

        // Unless the header allows it, the entered quantity may not exceed the requested quantity.
        if(!row.header.CanEnterBiggerQuantity && row.new_UnitQuantity.compareTo(row.UnitQuantity) > 0) {
            toast(R.string.error_quantity_greater_than_orig);
            focusBarcode();
            return false;
        }

        return super.onValidateWhenOKClicked();
    }

    @Override
    protected void focusBarcode() {
        // Also hides the soft keyboard, so scanning can go on without it covering the screen.
        edBarcode.requestFocus();
        hideKeyboard();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The base handling runs first; this method always reports the item as handled.
        super.onContextItemSelected(item);
        if (item.getItemId() == 0) {
            if(contextMenuViewId == R.id.pnPallet) {
                pallet = new Models.IvarCartonPalletInfo();
                deletePalletFromCartons();
            }
            updateVisuals();
        }
        return true;
    }

    /**
     * Adds up the working cartons' quantities, starting from zero, so an empty list gives 0.
     */
    protected BigDecimal getCartonsQuantitySum() {
        BigDecimal retVal = BigDecimal.ZERO;
        for(Models.IvarCartonPalletInfo carton: cartons) {
            retVal = retVal.add(carton.Quantity);
        }
        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (row == null) return;
        updateVisuals();
    }

    @Override
    protected boolean checkQuantityInRows(BigDecimal requestedQuantity) {
        //replace the original row quantity with the newly entered one
        BigDecimal quantityOnTerminal = getQuantityFromSameRows();
        // Swaps this row's requested quantity for the entered one in the terminal total. Example:
        // same rows hold 10, this row asked for 4 and 6 is entered, giving 12; the check passes
        // only if requestedQuantity is at least 12.
        quantityOnTerminal = quantityOnTerminal.subtract(row.UnitQuantity).add(row.new_UnitQuantity);
        return(requestedQuantity.compareTo(quantityOnTerminal) >= 0);
    }

    /**
     * Builds the working list in row.cartons order, taking each carton's details from a clone of
     * its header entry and its quantity from the row; IDs not found among the header's cartons are
     * left out.
     */
    private void fillCartonsTemp() {
        Models.IvarCartonPalletInfo cartonWrk;
        cartons.clear();
        for(Models.IvarCartonMinInfo cartonInfo: row.cartons) {
            for (Models.IvarCartonPalletInfo carton: row.header.cartons) {
                if (cartonInfo.ID.equals(carton.CartonPallet_ID)) {
                    cartonWrk = carton.clone();
                    cartonWrk.Quantity = cartonInfo.Quantity;
                    cartons.add(cartonWrk);
                    break;
                }
            }
        }
    }

    /**
     * Puts the pallet's ID and code on every working carton; no other carton field changes.
     */
    protected void FillPalletToCartons(Models.IvarCartonPalletInfo pallet) {
        for(Models.IvarCartonPalletInfo carton: cartons) {
            carton.Pallet_ID = pallet.CartonPallet_ID;
            carton.PalletCode = pallet.CartonPalletCode;
        }
    }

    /**
     * Empties the pallet ID and code on every working carton, leaving each carton without a
     * pallet.
     */
    protected void deletePalletFromCartons() {
        for (Models.IvarCartonPalletInfo carton : cartons) {
            carton.Pallet_ID = "";
            carton.PalletCode = "";
        }
    }

    /**
     * Writes the working state into the row and its header when the row is added, keeping backups
     * so revertChanges can put the old state back.
     */
    private class IvarRemovalListAvailableQuantityCallback extends BaseQueueDocRowActivity.AvailableQuantityCallback {
        ArrayList<Models.IvarCartonMinInfo> backupCartons;
        ArrayList<Models.IvarCartonPalletInfo> backupCartonsTemp;
        ArrayList<Models.IvarCartonPalletInfo> backupHeaderCartons;
        ArrayList<Models.IvarCartonPalletInfo> backupHeaderPallets;
        Models.IvarCartonPalletInfo backupPallet;

        @Override
        protected void addRowToHeaderAndClose() {
            // Backed up before row.Pallet is replaced by the working pallet object; from here
            // row.Pallet and the activity's pallet are the same object.
            backupPallet = row.Pallet.clone();
            boolean cartonFound = false;
            boolean palletFound = false;

            row.Pallet = pallet;
            // A shallow copy of the list, so clearing and refilling row.cartons below leaves the
            // backup intact.
            backupCartons = (ArrayList<Models.IvarCartonMinInfo>)row.cartons.clone();
            row.cartons.clear();
            // The row keeps only each carton's ID and quantity; the other carton details go to the
            // header.
            for(Models.IvarCartonPalletInfo carton: cartons) {
                row.cartons.add(new Models.IvarCartonMinInfo(carton.CartonPallet_ID, carton.Quantity));
            }

            // The header cartons are updated in place below, so the backup holds copies of them and
            // reverting restores both which cartons the header holds and their values.
            backupHeaderCartons = new ArrayList<>();
            for(Models.IvarCartonPalletInfo headerCarton: row.header.cartons) {
                backupHeaderCartons.add(headerCarton.clone());
            }
            // Header cartons with a matching ID take the working carton's pallet, superior carton,
            // weight and quantity; new cartons are added as copies.
            for(Models.IvarCartonPalletInfo carton: cartons) {
                cartonFound = false;
                for(Models.IvarCartonPalletInfo headerCarton: row.header.cartons) {
                    if(carton.CartonPallet_ID.equals(headerCarton.CartonPallet_ID)) {
                        headerCarton.Pallet_ID = carton.Pallet_ID;
                        headerCarton.PalletCode = carton.PalletCode;
                        headerCarton.SuperiorCarton_ID = carton.SuperiorCarton_ID;
                        headerCarton.SuperiorCartonCode = carton.SuperiorCartonCode;
                        headerCarton.Weight = carton.Weight;
                        headerCarton.Quantity = carton.Quantity;
                        cartonFound = true;
                        break;
                    }
                }
                if(!cartonFound) {
                    row.header.cartons.add(carton.clone());
                }
            }

            // Copies too, as a known pallet's weight is changed in place.
            backupHeaderPallets = new ArrayList<>();
            for(Models.IvarCartonPalletInfo headerPallet: row.header.pallets) {
                backupHeaderPallets.add(headerPallet.clone());
            }
            // The header's pallet with the row's pallet ID takes its weight; an unknown ID,
            // including the empty one, adds a copy.
            for(Models.IvarCartonPalletInfo workPallet: row.header.pallets) {
                if(workPallet.CartonPallet_ID.equals(row.Pallet.CartonPallet_ID)) {
                    workPallet.Weight = row.Pallet.Weight;
                    palletFound = true;
                    break;
                }
            }
            if(!palletFound) {
                row.header.pallets.add(row.Pallet.clone());
            }

            // Called last, after the row and header hold the new cartons and pallet.
            super.addRowToHeaderAndClose();
        }

        @Override
        protected void revertChanges() {
            // Restores after the base has reverted; each backup is null until
            // addRowToHeaderAndClose has run, so only what was backed up is put back.
            super.revertChanges();
            if(backupHeaderCartons != null) {
                row.header.cartons = backupHeaderCartons;
            }
            if(backupHeaderPallets != null) {
                row.header.pallets = backupHeaderPallets;
            }
            if(backupCartons != null) {
                row.cartons = backupCartons;
            }
            if(backupPallet != null) {
                row.Pallet = backupPallet;
            }
        }
    }
}
