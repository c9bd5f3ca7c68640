/*
 * Edits one document row that moves goods from a source storage position to a destination position
 * in a logistic store. The row is taken from Globals.IntentParams under "row". Store, store card,
 * positions, batch and quantity are filled by scanning barcodes or by picking in selection
 * screens. Every input starts a REST lookup, and its callback writes fields into row and redraws
 * the labels through updateVisuals. Selection screens share a RollSelectionInfo placed in
 * Globals.IntentParams, which onResume applies afterwards, while mPositionTarget tells the
 * position callbacks which position to fill. On OK the available quantity is checked first; only
 * then is the row appended to its header and the header saved through TemporaryStorage.Update,
 * which finishes the screen on success.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.BaseSernumsPickActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransferBetweenPositionsRowActivity extends BaseScreenActivity {

    /**
     * Set just before a selection screen is started and handed to it through Globals.IntentParams.
     * onResume reads its ID and TargetField, then sets it back to null so one selection is applied
     * only once.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * Id of the view whose context menu was opened last. onContextItemSelected switches on it to
     * know which field its "clear" item empties.
     */
    private int contextMenuViewId;

    /**
     * The row being edited, taken from Globals.IntentParams in onCreate. Every callback writes
     * into it, and on a successful save it is added to row.header.rows.
     */
    protected Models.DocDetailRow row;

    /**
     * Holds "SPF", "SPT" or empty and is set before a position lookup. The position callbacks read
     * it to choose the source or destination field, then reset it to empty. When it is empty,
     * StorePositionInfoCallback fills the source if that is still empty and the destination
     * otherwise.
     */
    protected String mPositionTarget = "";

    protected View pnPositionFrom, pnPositionTo;
    private View pnBatch, pnSerNums;

    private EditText edBarcode, edQuantity;
    private TextView lblStoreValue, lblStoreCardCodeValue, lblStoreCardNameValue,
            lblPositionFromValue, lblPositionToValue, lblBatchValue, lblUnit, lblSerNumsPick;

    private Button btnOK, btnCancel;

    /**
     * Module code from the intent or the saved state. StoreInfoCallback compares it with the ToAux
     * and FromAux codes to decide whether the store's auxiliary position is filled in
     * automatically, and on which side.
     */
    private String tempStorageDataType;

    /**
     * Applies a store card lookup: it copies the card identity and category and uses the card's
     * main unit as the row unit. It also clears any batch, because a batch picked earlier belonged
     * to the previous card.
     */
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoHeader> {
        @Override
        public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreCardInfoHeader h = response.body();
                    if (h != null) {
                        row.StoreCard_ID = h.StoreCard_ID;
                        row.StoreCardCode = h.StoreCardCode;
                        row.StoreCardName = h.StoreCardName;
                        row.StoreCardCategory = h.StoreCardCategory;

                        row.UnitCode = h.MainUnitCode;

                        row.StoreBatch_ID = "";
                        row.StoreBatchName = "";

                        updateVisuals();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }
    }

    /**
     * Applies a store lookup. Only a logistic store is accepted; any other store only raises an
     * alert and leaves the row unchanged.
     */
    private class StoreInfoCallback implements Callback<Models.StoreInfoHeader> {
        @Override
        public void onFailure(Call<Models.StoreInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StoreInfoHeader> call, Response<Models.StoreInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreInfoHeader h = response.body();
                    if (h != null) {
                        if (h.IsLogistic) {
                            row.StoreFrom_ID = h.Store_ID;
                            row.StoreFromCode = h.StoreCode;
                            row.StoreFromIsLogistic = h.IsLogistic;

                            // A new store makes both positions invalid, so both are cleared before
                            // any auxiliary position is applied.
                            row.StorePositionFrom_ID = "";
                            row.StorePositionFromCode = "";
                            row.StorePositionTo_ID = "";
                            row.StorePositionToCode = "";

                            // When the store has an auxiliary position, it is filled in
                            // automatically. In the ToAux mode it becomes the destination, and in
                            // the FromAux mode it becomes the source; in the plain mode nothing
                            // happens. mPositionTarget is set first so that
                            // StorePositionInfoCallback writes to the intended field.
                            if (!h.AuxPosition_ID.isEmpty()) {
                                if (tempStorageDataType.equals(Globals.MODULECODE_STD_TransferBetweenPositionsToAux)) {
                                    mPositionTarget = "SPT";
                                    getStorePositionInfo(h.AuxPosition_ID);
                                }
                                if (tempStorageDataType.equals(Globals.MODULECODE_STD_TransferBetweenPositionsFromAux)) {
                                    mPositionTarget = "SPF";
                                    getStorePositionInfo(h.AuxPosition_ID);
                                }
                            }

                            // Runs before the position request answers, so the position label
                            // stays empty until StorePositionInfoCallback redraws it.
                            updateVisuals();
                        } else {
                            showAlert(getString(R.string.error_store_is_not_logistic), getString(R.string.error), false);
                        }
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }
    }

    /**
     * Applies a position lookup, whether it came from a scanned barcode, a selection screen or the
     * auxiliary position of a store.
     */
    protected class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {
        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StorePositionInfoHeader h = response.body();
                    if (h != null) {
                        // With no store yet, the position's store is adopted, but only if it is
                        // logistic. With a store already set, the position must belong to it.
                        // Either error shows an alert and returns without writing any position.
                        if (row.StoreFrom_ID.isEmpty()) {
                            if (h.StoreIsLogistic) {
                                row.StoreFrom_ID = h.Store_ID;
                                row.StoreFromCode = h.StoreCode;
                                row.StoreFromIsLogistic = h.StoreIsLogistic;
                            } else {
                                showAlert(getString(R.string.error_store_is_not_logistic), getString(R.string.error), false);
                                return;
                            }
                        } else {
                            if (!h.Store_ID.equals(row.StoreFrom_ID)) {
                                showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
                                return;
                            }
                        }
                        // Example: with mPositionTarget empty, the first scanned position fills
                        // the source and the second fills the destination. A third scan overwrites
                        // the destination again. "SPF" and "SPT" force the source or the
                        // destination regardless of what is already filled.
                        boolean isSourcePosition = mPositionTarget.equals("SPF") || (
                                row.StorePositionFrom_ID.isEmpty() && !mPositionTarget.equals("SPT")
                        );
                        if (isSourcePosition) {
                            row.StorePositionFrom_ID = h.StorePosition_ID;
                            row.StorePositionFromCode = h.StorePositionCode;

                            // In case that we're dealing with an article that requires batch and the selected
                            // position has saved preferred store batch, then we will apply it directly here.
                            if (row.StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches
                                    && !h.PreferredStoreBatch_ID.isEmpty()
                                    && row.StoreBatch_ID.isEmpty()) {
                                row.StoreBatch_ID = h.PreferredStoreBatch_ID;
                                row.StoreBatchName = h.PreferredStoreBatchName;
                            }
                        } else { // Destination position
                            row.StorePositionTo_ID = h.StorePosition_ID;
                            row.StorePositionToCode = h.StorePositionCode;
                        }
                        // Clears the target so the next scan falls back to the empty-source rule.
                        mPositionTarget = "";
                        updateVisuals();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }
    }

    /**
     * Like StorePositionInfoCallback, but it does no store check. It writes to the source only
     * when mPositionTarget is "SPF"; any other value, including empty, fills the destination.
     */
    private class AuxStorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {
        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StorePositionInfoHeader h = response.body();
                    if (h != null) {
                        if (mPositionTarget.equals("SPF")) {
                            row.StorePositionFrom_ID = h.StorePosition_ID;
                            row.StorePositionFromCode = h.StorePositionCode;
                        } else {
                            row.StorePositionTo_ID = h.StorePosition_ID;
                            row.StorePositionToCode = h.StorePositionCode;
                        }

                        mPositionTarget = "";

                        updateVisuals();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }
    }

    /**
     * Handles the availability check that the OK button starts. The row is saved only when the
     * available amount is at least row.UnitQuantity.
     */
    private class AvailableQuantityCallback implements Callback<Models.AvailableQuantity> {
        @Override
        public void onFailure(Call<Models.AvailableQuantity> call, Throwable t) {
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<Models.AvailableQuantity> call, Response<Models.AvailableQuantity> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.AvailableQuantity aq = response.body();
                    if (aq != null) {
                        // compareTo returns -1 only when Available is smaller. For example, 3
                        // available and 5 requested gives an alert and moves focus to the quantity
                        // field, while 5 available and 5 requested passes.
                        if (aq.Available.compareTo(row.UnitQuantity) == -1) {
                            showAlert(getString(R.string.error_quantity_not_available, aq.Available.doubleValue()), getString(R.string.error), false);
                            edQuantity.requestFocus();
                        } else {
                            showProgress(true);

                            // The row is appended before the save so that the header sent to
                            // storage already contains it. Every failure path below removes it
                            // again, so the header never keeps a row that was not stored.
                            row.header.rows.add(row);

                            TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {

                                @Override
                                public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                                    row.header.rows.remove(row);
                                    onRESTFailure(call, t, false);
                                }

                                @Override
                                public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                                    showProgress(false);
                                    try {
                                        if (response.isSuccessful()) {
                                            // The screen closes only after storage accepted the
                                            // updated header.
                                            finish();
                                        } else {
                                            row.header.rows.remove(row);
                                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                                        }
                                    } catch (Throwable e) {
                                        row.header.rows.remove(row);
                                        onRESTFailure(call, e, false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
        }
    }

    /**
     * Handles a store card lookup started by a 2D code. It keeps the batch name, unit and quantity
     * read from the code until the card is known. It also fills StoreCardIsStockType, the unit
     * list and UnitRate, which setQuantityInNewUnit needs for conversion.
     */
    private class StoreCardInfo2DBarcodeCallback implements Callback<Models.StoreCardInfoHeader> {
        private String storeBatchName;
        private String unit;
        private BigDecimal quantity;

        StoreCardInfo2DBarcodeCallback(String storeBatchName, String unit, BigDecimal quantity) {
            super();
            this.storeBatchName = storeBatchName;
            this.unit = unit;
            this.quantity = quantity;
        }

        @Override
        public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreCardInfoHeader h = response.body();
                    if (h != null) {
                        row.StoreCard_ID = h.StoreCard_ID;
                        row.StoreCardCode = h.StoreCardCode;
                        row.StoreCardName = h.StoreCardName;
                        row.StoreCardCategory = h.StoreCardCategory;
                        row.StoreCardIsStockType = h.StoreCardIsStockType;
                        row.StoreCardUnits = h.StoreCardUnits;
                        row.UnitCode = h.MainUnitCode;
                        row.UnitRate = h.MainUnitRate;

                        // The batch lookup runs only when the code carried a batch name. It is a
                        // separate request, and its callback later overwrites the card and batch
                        // fields.
                        if (storeBatchName != null && !storeBatchName.isEmpty())
                            getStoreBatchInfo(storeBatchName, row.StoreCard_ID);

                        // Runs right after the card's units were stored in row, because the
                        // conversion reads them. The labels are redrawn inside that method.
                        setQuantityInNewUnit(unit, quantity);

                        focusBarcode();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                    focusBarcode();
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
                focusBarcode();
            }
        }
    }

    /**
     * Applies a batch lookup. A batch belongs to one card, so the card fields are overwritten from
     * the response along with the batch.
     */
    private class StoreBatchInfoCallback implements Callback<Models.StoreBatchInfoHeader> {

        @Override
        public void onFailure(Call<Models.StoreBatchInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<Models.StoreBatchInfoHeader> call, Response<Models.StoreBatchInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    Models.StoreBatchInfoHeader h = response.body();
                    if (h != null) {
                        row.StoreCard_ID = h.StoreCard_ID;
                        row.StoreCardCode = h.StoreCardCode;
                        row.StoreCardName = h.StoreCardName;
                        row.StoreCardCategory = h.StoreCardCategory;
                        row.StoreBatch_ID = h.StoreBatch_ID;
                        row.StoreBatchName = h.StoreBatchName;
                        updateVisuals();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }
    }

    /**
     * Called at the end of each lookup so that the next scan lands in the barcode field, with the
     * soft keyboard hidden.
     */
    private void focusBarcode() {
        edBarcode.requestFocus();

        hideKeyboard();
    }

    /**
     * Resolves an auxiliary position. The caller must set mPositionTarget first, because
     * AuxStorePositionInfoCallback reads it to choose the field.
     */
    protected void getAuxStorePositionInfo(String positionCode) {
        showProgress(true);
        RESTConnection.getService().auxStorePositionInfo(positionCode).enqueue(new AuxStorePositionInfoCallback());
    }

    /**
     * Sends a position lookup whose result StorePositionInfoCallback places according to
     * mPositionTarget.
     */
    protected void getStorePositionInfo(String positionCode) {
        showProgress(true);

        Call<Models.StorePositionInfoHeader> call;

        // Batch-tracked cards (category 2) query the position together with the store card
        if (row.StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches)
            call = RESTConnection.getService().storePositionInfo(positionCode, "false", row.StoreCard_ID);
        else
            call = RESTConnection.getService().storePositionInfo(positionCode, "false");

        call.enqueue(new StorePositionInfoCallback());
    }

    /**
     * Looks up a store card. The code is URL-encoded as UTF-8 before it goes into the request.
     * forceSingleArticle is "true" for recognised card barcodes and selections, and "false" for
     * unrecognised raw codes. getModuleID() supplies the module code.
     */
    private void getStoreCardInfo(String itemCode, String forceSingleArticle) {
        showProgress(true);

        Call<Models.StoreCardInfoHeader> call = null;

        try {
            String encodedCode = URLEncoder.encode(itemCode, StandardCharsets.UTF_8.name());

            call = RESTConnection.getService().storeCardInfo(getModuleID(), encodedCode, forceSingleArticle, "false");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        call.enqueue(new StoreCardInfoCallback());
    }

    /**
     * Same lookup as getStoreCardInfo, but for a 2D code. It always sends "false" and an empty
     * last argument, and it hands the parsed batch, unit and quantity to the callback.
     */
    private void getStoreCardInfo2DBarcode(String itemCode, String storeBatchName, String unit, BigDecimal quantity) {
        showProgress(true);

        Call<Models.StoreCardInfoHeader> call = null;

        try {
            String encodedCode = URLEncoder.encode(itemCode, StandardCharsets.UTF_8.name());


            call = RESTConnection.getService().storeCardInfo(getModuleID(), encodedCode, "false", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        call.enqueue(new StoreCardInfo2DBarcodeCallback(storeBatchName, unit, quantity));
    }

    /**
     * Looks up a batch by name alone. It is used for scanned batch barcodes and for batch
     * selection results.
     */
    private void getStoreBatchInfo(String batchName) {
        showProgress(true);
        RESTConnection.getService().storeBatchInfo(batchName).enqueue(new StoreBatchInfoCallback());
    }

    /**
     * Looks up a batch restricted to one store card, as used after a 2D code.
     */
    protected void getStoreBatchInfo(String batchName, String storeCardID) {
        showProgress(true);
        // Slashes in the batch name are escaped before the request
        batchName = batchName.replaceAll("/", "%2F");
        RESTConnection.getService().storeBatchInfo(batchName, storeCardID).enqueue(new StoreBatchInfoCallback());
    }


    /**
     * Looks up a store code; StoreInfoCallback applies the result.
     */
    private void getStoreInfo(String storeCode) {
        showProgress(true);
        RESTConnection.getService().storeInfo(storeCode).enqueue(new StoreInfoCallback());
    }

    /**
     * Routes a 1D barcode by type. The checks run in this order: store, store card, position,
     * batch, and the first non-empty extraction wins. When none match, the whole code is sent as a
     * store card code with forceSingleArticle "false".
     */
    private void process1DBarcode(String code) {
        String storeCode = Globals.getStoreIDFromBarcode(code);
        String storeCardCode = Globals.getStoreCardIDFromBarcode(code);
        String positionCode = Globals.getStorePositionIDFromBarcode(code);
        String batchCode = Globals.getStoreBatchIDFromBarcode(code);

        if (!storeCode.isEmpty())
            getStoreInfo(storeCode);
        else if (!storeCardCode.isEmpty())
            getStoreCardInfo(storeCardCode, "true");
        else if (!positionCode.isEmpty())
            getStorePositionInfo(positionCode);
        else if (!batchCode.isEmpty())
            getStoreBatchInfo(batchCode);
        else
            getStoreCardInfo(code, "false");
    }

    // 2D code: ';'-separated "key:value" parts - store card code, batch name, unit, quantity
    private void process2DBarcode(String code) {
        // At least four parts are needed; any beyond the fourth are ignored. With fewer parts, a
        // toast shows the number found and the number required, 4.
        String[] barcodeLines = code.split(";");

        if (barcodeLines.length < 4) {
            toast(String.format(Locale.getDefault(), getString(R.string.error_wrong_code_parts_count), barcodeLines.length, 4), false);

            return;
        }


        // A value is taken only when the part splits on ':' into exactly two pieces, and the keys
        // themselves are never checked. For example, "SC_EAN:123;B:L7;U:ks;Q:2.5" yields card
        // "123", batch "L7", unit "ks" and quantity 2.5. A part with no colon or with two colons
        // gives an empty value.
        String storeCardCode = barcodeLines[0].split(":").length == 2 ? barcodeLines[0].split(":")[1].trim() : "";
        String storeBatchName = barcodeLines[1].split(":").length == 2 ? barcodeLines[1].split(":")[1].trim() : "";
        String unit = "";

        if (barcodeLines[2].split(":").length == 2) {
            unit = barcodeLines[2].split(":")[1].trim();
        }

        BigDecimal quantity;
        try {
            // The quantity is parsed as a double. A value that cannot be parsed, such as "2,5",
            // and a part without exactly one ':' both give zero.
            quantity = barcodeLines[3].split(":").length == 2 ? BigDecimal.valueOf(Double.parseDouble(barcodeLines[3].split(":")[1])) : BigDecimal.ZERO;
        } catch (NumberFormatException e) {
            quantity = BigDecimal.ZERO;
        }

        getStoreCardInfo2DBarcode(storeCardCode, storeBatchName, unit, quantity);
    }

    /**
     * StoreCardUnits is a ';'-separated list of "unit:coefficient" entries, and a unit is found
     * only when ';' comes right before it. An unknown unit shows an alert and returns without
     * changing the quantity or redrawing. If the scanned unit is the row's main unit, the quantity
     * is taken as it is.
     */
    private void setQuantityInNewUnit(String scannedUnit, BigDecimal quantity) {
        if (!row.StoreCardUnits.contains(";" + scannedUnit + ":")) {
            showAlert(String.format(Locale.getDefault(), getString(R.string.error_article_doesnt_have_this_unit), row.StoreCardName, scannedUnit), getString(R.string.error), false);
            focusBarcode();

            return;
        }

        if (!row.UnitCode.equals(scannedUnit)) {
            String storeCardUnitsRow[] = row.StoreCardUnits.split(";");
            for (String str : storeCardUnitsRow) {
                String unitCode = str.split(":").length == 2 ? str.split(":")[0] : "";

                if (!unitCode.isEmpty() && unitCode.equals(scannedUnit)) {
                    double UnitCoeff = 1d;

                    try {
                        UnitCoeff = Double.parseDouble(str.split(":")[1]);
                        // The result is quantity × coefficient ÷ UnitRate, rounded up to 3
                        // decimals. Example: 2 of a unit with coefficient 12 and UnitRate 1 gives
                        // 24.000. 1 with coefficient 1 and UnitRate 3 gives 0.334.
                        row.UnitQuantity = quantity.multiply(BigDecimal.valueOf(UnitCoeff)).divide(row.UnitRate, 3, RoundingMode.CEILING);
                    } catch (NumberFormatException e) {
                        showAlert(getString(R.string.error_cannot_calculate_new_quantity), getString(R.string.error), false);
                    }

                    break;
                }
            }
        } else {
            row.UnitQuantity = quantity;
        }

        updateVisuals();
        focusBarcode();
    }

    /**
     * Redraws every label from row. It is the only place that shows the batch and serial-number
     * panels.
     */
    private void updateVisuals() {
        lblStoreValue.setText(row.StoreFromCode);
        lblStoreCardCodeValue.setText(row.StoreCardCode);
        lblStoreCardNameValue.setText(row.StoreCardName);
        lblPositionFromValue.setText(row.StorePositionFromCode);
        lblPositionToValue.setText(row.StorePositionToCode);
        lblBatchValue.setText(row.StoreBatchName);
        // Shows the count of picked serial numbers against the whole part of the quantity. For
        // example, 2.7 shows as 2.
        lblSerNumsPick.setText(String.format(Locale.getDefault(), getString(R.string.sernums_pick), row.sernums.size(), row.UnitQuantity.intValue()));

        // Category 2: batches, category 1: serial numbers
        if (row.StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches)
            pnBatch.setVisibility(View.VISIBLE);
        else
            pnBatch.setVisibility(View.GONE);

        if (row.StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers)
            pnSerNums.setVisibility(View.VISIBLE);
        else
            pnSerNums.setVisibility(View.GONE);

        lblUnit.setText(row.UnitCode);
        // Setting this text fires the afterTextChanged watcher registered in onCreate, which
        // parses the formatted text back into row.UnitQuantity.
        edQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), row.UnitQuantity));
    }

    /**
     * Only a successful return from the serial-number picker triggers a redraw, so the count label
     * reflects row.sernums.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == RESULT_OK) && (requestCode == Globals.REQUEST_SERNUMS)) {
            updateVisuals();
        }
    }

    /**
     * Item 0 is the single "clear" entry added in onCreateContextMenu. It empties the ID and code
     * of the panel that was long-pressed last, then redraws. True is returned for any item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId() == 0) {
            switch (contextMenuViewId) {
                case R.id.pnStore:
                    row.StoreFrom_ID = "";
                    row.StoreFromCode = "";
                    break;
                case R.id.pnStoreCard:
                    row.StoreCard_ID = "";
                    row.StoreCardCode = "";
                    row.StoreCardName = "";
                    break;
                case R.id.pnPositionFrom:
                    row.StorePositionFrom_ID = "";
                    row.StorePositionFromCode = "";
                    break;
                case R.id.pnPositionTo:
                    row.StorePositionTo_ID = "";
                    row.StorePositionToCode = "";
                    break;
                case R.id.pnBatch:
                    row.StoreBatch_ID = "";
                    row.StoreBatchName = "";
                    break;
            }

            updateVisuals();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row arrives only through Globals.IntentParams, so without it there is nothing to
        // edit and the screen closes at once.
        row = (Models.DocDetailRow) Globals.IntentParams.get("row");
        if (row == null) {
            finish();
            return;
        }

        // The precedence is: the plain module code by default, then the intent extra, then the
        // saved state, which wins after a restart.
        tempStorageDataType = Globals.MODULECODE_STD_TransferBetweenPositions;

        if (getIntent().getExtras() != null) {
            tempStorageDataType = getIntent().getExtras().getString(Globals.INTENT_PARAM_TEMPDATATYPE);
        }
        if (savedInstanceState != null) {
            tempStorageDataType = savedInstanceState.getString("TEMPDATATYPE");
        }

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        // isEnter and text are inherited from the listener base and are read after its
        // onEditorAction has run. The field is cleared before processing so the next scan starts
        // empty. Codes starting with "SC_EAN:" go to the 2D parser, and true consumes the event.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty()) {
                    String code = v.getText().toString();
                    if (!code.isEmpty()) {
                        v.setText("");

                        if (code.startsWith("SC_EAN:")) {
                            process2DBarcode(code);
                        } else {
                            process1DBarcode(code);
                        }
                    }
                }
                return true;
            }
        });

        edQuantity = (EditText) findViewById(R.id.edQuantity);
        lblStoreValue = (TextView) findViewById(R.id.lblStoreValue);
        lblStoreCardCodeValue = (TextView) findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
        lblPositionFromValue = (TextView) findViewById(R.id.lblPositionFromValue);
        lblPositionToValue = (TextView) findViewById(R.id.lblPositionToValue);
        lblBatchValue = (TextView) findViewById(R.id.lblBatchValue);
        lblUnit = (TextView) findViewById(R.id.lblUnit);
        lblSerNumsPick = (TextView) findViewById(R.id.lblSerNumsPick);

        pnPositionFrom = findViewById(R.id.pnPositionFrom);
        pnPositionTo = findViewById(R.id.pnPositionTo);

        View pnStore = findViewById(R.id.pnStore);
        // Each selection panel clears Globals.IntentParams and puts a fresh RollSelectionInfo into
        // it. The chosen ID is applied in onResume, and registerForContextMenu allows clearing the
        // field by a long press.
        pnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rollSelectionInfo = new Models.RollSelectionInfo("ST", null, "");

                Intent intent = new Intent(TransferBetweenPositionsRowActivity.this, StoreSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivity(intent);
            }
        });
        registerForContextMenu(pnStore);

        View pnStoreCard = findViewById(R.id.pnStoreCard);
        pnStoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");

                Intent intent = new Intent(TransferBetweenPositionsRowActivity.this, StoreCardSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivity(intent);
            }
        });
        registerForContextMenu(pnStoreCard);

        pnBatch = findViewById(R.id.pnBatch);
        // Batch selection needs a card, a store and, for a logistic store, a source position. All
        // three IDs are passed so the selection can be limited to them.
        pnBatch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (row.StoreCard_ID.isEmpty()) {
                    toast(R.string.error_storecard_not_entered);

                    return;
                }

                if (row.StoreFrom_ID.isEmpty()) {
                    toast(R.string.error_store_not_entered);

                    return;
                }

                if (row.StoreFromIsLogistic && row.StorePositionFrom_ID.isEmpty()) {
                    toast(R.string.error_position_from_not_entered);

                    return;
                }

                rollSelectionInfo = new Models.RollSelectionInfo("SB", null, "");

                Intent intent = new Intent(TransferBetweenPositionsRowActivity.this, StoreBatchSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.StoreFrom_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.StoreCard_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.StorePositionFrom_ID);

                startActivity(intent);
            }
        });
        registerForContextMenu(pnBatch);

        pnSerNums = findViewById(R.id.pnSerNums);
        // Serial numbers can be picked only once the source position is known in a logistic store.
        // initHelpFields runs before the row is handed over. The result arrives in
        // onActivityResult through REQUEST_SERNUMS.
        pnSerNums.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (row.StoreFromIsLogistic && row.StorePositionFrom_ID.isEmpty()) {
                    toast(R.string.error_position_from_not_entered);

                    return;
                }


                Intent intent = new Intent(TransferBetweenPositionsRowActivity.this, BaseSernumsPickActivity.class);
                Globals.IntentParams.clear();

                row.initHelpFields();
                Globals.IntentParams.put("row", row);

                startActivityForResult(intent, Globals.REQUEST_SERNUMS);
            }
        });

        // One listener class serves both position panels. TargetField goes into RollSelectionInfo
        // and, through onResume, into mPositionTarget. A store must be chosen first, and for the
        // source the card and batch are passed as well.
        class PositionClickListener implements View.OnClickListener {

            private String TargetField;

            PositionClickListener(String TargetField) {
                super();

                this.TargetField = TargetField;
            }

            @Override
            public void onClick(View view) {

                if (row.StoreFrom_ID.isEmpty()) {
                    toast(R.string.error_store_not_entered);

                    return;
                }

                rollSelectionInfo = new Models.RollSelectionInfo(TargetField, null, "");

                Intent intent = new Intent(TransferBetweenPositionsRowActivity.this, StorePositionSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.StoreFrom_ID);

                if (TargetField.equals("SPF")) {
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.StoreCard_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_ID, row.StoreBatch_ID);
                }

                startActivity(intent);
            }
        }

        pnPositionFrom.setOnClickListener(new PositionClickListener("SPF"));
        registerForContextMenu(pnPositionFrom);

        pnPositionTo.setOnClickListener(new PositionClickListener("SPT"));
        registerForContextMenu(pnPositionTo);

        btnOK = (Button) findViewById(R.id.btnOK);
        // Checks run in this order: store, source, destination, card, batch for batch cards,
        // serial count for serial cards, then a positive quantity. The first failure shows a toast
        // and moves focus. Example: a quantity of 3 with 2 serial numbers is stopped before any
        // request.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (row.StoreFrom_ID.isEmpty()) {
                    toast(R.string.error_store_not_entered);
                    edBarcode.requestFocus();

                    return;
                }

                if (row.StorePositionFrom_ID.isEmpty()) {
                    toast(R.string.error_position_from_not_entered);
                    edBarcode.requestFocus();

                    return;
                }

                if (row.StorePositionTo_ID.isEmpty()) {
                    toast(R.string.error_position_to_not_entered);
                    edBarcode.requestFocus();

                    return;
                }

                if (row.StoreCard_ID.isEmpty()) {
                    toast(R.string.error_storecard_not_entered);
                    edBarcode.requestFocus();

                    return;
                }
                if (row.StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches) {
                    if (row.StoreBatch_ID.isEmpty()) {
                        toast(R.string.error_batch_not_entered);
                        edBarcode.requestFocus();

                        return;
                    }
                }

                if (row.StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers) {
                    if (row.sernums.size() != row.UnitQuantity.intValue()) {
                        toast(R.string.error_sernums_not_entered);
                        pnSerNums.requestFocus();

                        return;
                    }
                }

                if (row.UnitQuantity.signum() <= 0) {
                    toast(R.string.error_quantity_zero_or_negative);
                    edQuantity.requestFocus();

                    return;
                }

                // Empty document and batch IDs are replaced with Globals.nullOID. The sign of
                // new_UnitQuantity minus UnitQuantityOrig is passed along.
                // AvailableQuantityCallback decides whether to save.
                showProgress(true);
                //check quantity available
                RESTConnection.getService().availableQuantity(row.StoreFrom_ID,
                        row.StoreCard_ID,
                        row.StoreDocument2_ID.isEmpty() ? Globals.nullOID : row.StoreDocument2_ID, row.new_UnitQuantity,
                        row.new_UnitQuantity.subtract(row.UnitQuantityOrig).signum(),
                        row.StoreBatch_ID.isEmpty() ? Globals.nullOID : row.StoreBatch_ID,
                        row.StorePositionFrom_ID
                ).enqueue(new AvailableQuantityCallback());
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        // Leaves without saving, but only after the user confirms; "no" just closes the dialog.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TransferBetweenPositionsRowActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_close_no_save);
                builder.setMessage(R.string.message_alert_close_item_no_save);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        // Keeps row.UnitQuantity in step with every edit. When the text cannot be parsed, the
        // previous value stays and a toast is shown.
        edQuantity.addTextChangedListener(new Globals.MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    row.UnitQuantity = Globals.getBigDecimalFromString(s.toString());
                } catch (ParseException e) {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });

        // Enter on the quantity redraws, which reformats the number, then moves focus to OK and
        // hides the keyboard.
        edQuantity.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty()) {
                    updateVisuals();
                    btnOK.requestFocus();

                    hideKeyboard();
                }
                return true;
            }
        });

        // First fill of the labels from the received row.
        updateVisuals();
    }

    /**
     * Offers only a "clear" item, with id 0, and remembers which panel was long-pressed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, R.string.clear);

        contextMenuViewId = v.getId();
    }

    /**
     * Runs after returning from a selection screen and starts the lookup chosen by TargetField.
     * Position targets are copied into mPositionTarget before that lookup. An empty ID means
     * nothing was chosen and nothing happens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (rollSelectionInfo != null) {
            if (!rollSelectionInfo.ID.isEmpty()) {

                if (rollSelectionInfo.TargetField.equals("ST")) {
                    getStoreInfo(rollSelectionInfo.ID);
                }

                if (rollSelectionInfo.TargetField.equals("SC")) {
                    getStoreCardInfo(rollSelectionInfo.ID, "true");
                }

                if (rollSelectionInfo.TargetField.equals("SB")) {
                    getStoreBatchInfo(rollSelectionInfo.ID);
                }

                if (rollSelectionInfo.TargetField.startsWith("SP")) {
                    mPositionTarget = rollSelectionInfo.TargetField;
                    getStorePositionInfo(rollSelectionInfo.ID);
                }
            }
        }

        rollSelectionInfo = null;
    }

    /**
     * Stores the module code under the same key that onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TEMPDATATYPE", tempStorageDataType);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_transfer_between_positions_row;
    }

    /**
     * Module code sent with the store card lookups. It is protected, so a subclass can return
     * another code.
     */
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferBetweenPositions;
    }

    /**
     * Back asks for confirmation too. "Yes" falls through to the default behaviour, which closes
     * the screen without saving the row.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_item_no_save);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TransferBetweenPositionsRowActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }
}
