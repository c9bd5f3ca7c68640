/*
 * Lets a user confirm the pickup of one document row by scanning barcodes. The row arrives through
 * Globals.IntentParams, and its header's shared rows list is changed in place. Scans of the store
 * card, the source position and the target position each set an OK flag on the row and recolour
 * that row's panel. Typed quantities go into new_UnitQuantity. OK checks the flags and the
 * quantity, then commits the row. In shop mode it may instead split the row and move it to another
 * place in the list. It then saves the whole header to TemporaryStorage, may send a release
 * request, and finishes.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.models.Models.DocDetailRow;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyDispatchPickupRowActivity extends BaseScreenActivity {
    private LinearLayout pnStoreCard;
    private LinearLayout pnStoreCardWhole;
    private LinearLayout pnActiveLocation;
    private LinearLayout pnPositionFrom;
    private LinearLayout pnPositionTo;
    private LinearLayout pnQuantityOrig;
    private LinearLayout pnFirm;
    private LinearLayout pnRowCount;
    private EditText edBarcode;
    private EditText edQuantity;
    private Button btnOK;

    /**
     * Row being picked, taken from IntentParams in onCreate. Every listener reads and writes it
     * directly, and through row.header.rows it also changes the other rows of the same document.
     */
    private DocDetailRow row;
    private TextView lblStoreCardCodeValue;
    private TextView lblStoreCardNameValue;
    private TextView lblStoreCardEANValue;
    private TextView lblStoreCardPriceValue;
    private TextView lblStoreCardPublisherValue;
    private TextView lblStoreCardLocationsValue;
    private TextView lblStoreCardInStockValue;
    private TextView lblActiveLocationValue;
    private TextView lblPositionFromValue;
    private TextView lblPositionToValue;
    private TextView lblUnit;
    private TextView lblUnitOrig;
    private TextView lblQuantityOrigValue;
    private TextView lblFirmValue;
    private TextView lblRowCountValue;
    private TextView lblRemovalListValue;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_dispatch_pickup_row;
    }

    /**
     * Module code sent as the first argument of the storeCardInfo lookup, for barcodes that match
     * neither the store card parser nor the position parser.
     */
    private String getModuleID() {
        return Globals.MODULECODE_DOBR_DispatchPickup;
    }

    /**
     * Back only shows a toast and never calls super, so the screen can leave only through
     * saveToTemporaryStorageAndClose after OK.
     */
    @Override
    public void onBackPressed() {
        toast(R.string.warning_back_not_allowed);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In shop mode the title changes, and further down the shop-only labels, the
        // active-location panel and the split/reorder dialog are used.
        if (DobrovskyCommon.isDobrovskyShop())
            setTitle(R.string.title_activity_dobrovsky_dispatch_pickup_row_shop);

        // The caller must put the row under "row" before starting this screen. Without it the
        // screen finishes here, before any view or listener is set up that would touch a null row.
        row = (DocDetailRow)Globals.IntentParams.get("row");
        if (row == null) {
            finish();
            return;
        }

        // initialize view components
        edBarcode = (EditText)findViewById(R.id.edBarcode);
        // The base listener fills isEnter and text. This override acts only on Enter with
        // non-empty text, and always returns true, so the editor action is consumed on every
        // event.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                if (isEnter && !text.isEmpty()) {
                    // Both parsers run on the same text. A non-empty store card ID wins over a
                    // position ID. When both are empty, the raw text is sent to the server as a
                    // store card code.
                    String storeCardID = Globals.getStoreCardIDFromBarcode(text);
                    String storePositionID = Globals.getStorePositionIDFromBarcode(text);
                    if (!storeCardID.isEmpty()) {
                        // barcode of the storecard
                        row.StoreCardOK = storeCardID.equals(row.StoreCard_ID);
                        handleUserInteraction(row.StoreCardOK, pnStoreCardWhole);
                    } else if (!storePositionID.isEmpty()) {
                        // barcode of the store position
                        if (!row.StorePositionFromOK) {
                            // barcode of the source location
                            row.StorePositionFromOK = storePositionID.equals(row.StorePositionFrom_ID);
                            handleUserInteraction(row.StorePositionFromOK, pnPositionFrom);
                        } else {
                            // barcode of the target location
                            if (!row.StorePositionTo_ID.isEmpty()) {
                                // we know the target location, just check if it is correct
                                row.StorePositionToOK = storePositionID.equals(row.StorePositionTo_ID);
                                handleUserInteraction(row.StorePositionToOK, pnPositionTo);
                            } else {
                                // do we have the position in some other row?
                                boolean hasPositionInOtherRow = false;
                                // Looks through every row of the document, this one included. This
                                // row's target is empty in this branch, and storePositionID is
                                // non-empty, so it never matches itself. Outside shop mode, a
                                // position already used as another row's target is refused.
                                for (DocDetailRow otherRow : row.header.rows) {
                                    if (otherRow.StorePositionTo_ID.equals(storePositionID)) {
                                        hasPositionInOtherRow = true;
                                        break;
                                    }
                                }

                                if (!hasPositionInOtherRow || DobrovskyCommon.isDobrovskyShop()) {
                                    // position not used in another row (or in the shop): get info about it from the server
                                    showProgress(true);
                                    // Asks the server for the scanned position. It is accepted
                                    // only if it belongs to the row's source store and has pickup
                                    // type.
                                    RESTConnection.getService().storePositionInfo(
                                            storePositionID,
                                            "0")
                                            .enqueue(new Callback<Models.StorePositionInfoHeader>() {
                                                @Override
                                                public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
                                                    showProgress(false);
                                                    try {
                                                        if (response.isSuccessful()) {
                                                            Models.StorePositionInfoHeader storePositionInfo = response.body();
                                                            if (storePositionInfo != null) {
                                                                if (storePositionInfo.Store_ID.equals(row.StoreFrom_ID)) {
                                                                    if (storePositionInfo.StorePositionType == Globals.cStorePositionType_Pickup) {
                                                                        row.StorePositionToOK = true;
                                                                        // The accepted target goes only into the new_
                                                                        // fields. StorePositionTo_ID and StorePositionToCode
                                                                        // are overwritten from them only in
                                                                        // makeRowProcessed.
                                                                        row.new_StorePositionTo_ID = storePositionInfo.StorePosition_ID;
                                                                        row.new_StorePositionToCode = storePositionInfo.StorePositionCode;
                                                                    } else {
                                                                        toast(R.string.error_wrong_position_type);
                                                                    }
                                                                } else {
                                                                    toast(R.string.error_position_store_from_mismatch);
                                                                }
                                                                // Runs for both rejection toasts as well.
                                                                // StorePositionToOK then stays false, so the panel
                                                                // flashes and the tone plays. A null body skips this
                                                                // call.
                                                                handleUserInteraction(row.StorePositionToOK, pnPositionTo);
                                                            }
                                                        } else {
                                                            // errorBody().string() can throw IOException, which
                                                            // the catch below passes to onRESTFailure like any
                                                            // other failure while handling the response.
                                                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                                                            focusBarcode();
                                                        }
                                                    } catch (Throwable t) {
                                                        onRESTFailure(call, t, false);
                                                        focusBarcode();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
                                                    onRESTFailure(call, t, false);
                                                    focusBarcode();
                                                }
                                            });
                                } else {
                                    // Outside shop mode, a position already taken as another row's
                                    // target clears the flag and is reported as an error.
                                    row.StorePositionToOK = false;
                                    toast(R.string.error_scan_empty_position);
                                    handleUserInteraction(row.StorePositionToOK, pnPositionTo);
                                }
                            }
                        }
                    } else {
                        // get storecard info from the server
                        showProgress(true);
                        RESTConnection.getService().storeCardInfo(
                                getModuleID(),
                                text,
                                "false",
                                "0")
                                .enqueue(new Callback<Models.StoreCardInfoHeader>() {
                                    @Override
                                    public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
                                        showProgress(false);
                                        try {
                                            if (response.isSuccessful()) {
                                                Models.StoreCardInfoHeader info = response.body();
                                                if (info != null) {
                                                    // The server resolves the raw text to a card, and
                                                    // only its ID is compared with the row's card. A
                                                    // null body leaves the flag as it was.
                                                    row.StoreCardOK = info.StoreCard_ID.equals(row.StoreCard_ID);
                                                    handleUserInteraction(row.StoreCardOK, pnStoreCardWhole);
                                                }
                                            } else {
                                                showAlert(response.errorBody().string(), getString(R.string.error), false);
                                                focusBarcode();
                                            }
                                        } catch (Throwable t) {
                                            onRESTFailure(call, t, false);
                                            focusBarcode();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
                                        onRESTFailure(call, t, false);
                                        focusBarcode();
                                    }
                                });
                    }

                    // The field is cleared right after the request is queued, before any reply, so
                    // the next scan can be entered while the lookup is still running.
                    v.setText("");
                }
                return true;
            }

            // On success it only redraws. On failure it colours the given panel colorPrimary and
            // plays a 200 ms alarm tone. One second later it redraws, which restores each panel's
            // colour from the row flags, and releases the generator.
            private void handleUserInteraction(boolean ok, final View pn) {
                if (ok) {
                    updateVisuals();
                } else {
                    // highlight the panel, beep and restore the visuals after a second
                    Globals.colorView(DobrovskyDispatchPickupRowActivity.this, pn, true, R.color.colorPrimary, bkColorOriginal);
                    // A new ToneGenerator is made for each failed scan and released in the delayed
                    // runnable below, so repeated failures each hold their own generator for about
                    // a second.
                    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateVisuals();
                            // The 200 ms tone has ended by now.
                            tg.release();
                        }
                    }, 1000);
                }
                // focus either quantity (if all values are ok) or barcode (if some values are not ok)
                if (row.StoreCardOK && row.StorePositionFromOK && row.StorePositionToOK) {
                    edQuantity.requestFocus();
                } else {
                    focusBarcode();
                }
            }
        });
        edQuantity = (EditText) findViewById(R.id.edQuantity);
        lblStoreCardCodeValue = (TextView) findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
        lblStoreCardEANValue = (TextView) findViewById(R.id.lblStoreCardEANValue);
        lblStoreCardPriceValue = (TextView) findViewById(R.id.lblStoreCardPriceValue);
        lblStoreCardPublisherValue = (TextView) findViewById(R.id.lblStoreCardPublisherValue);
        lblStoreCardLocationsValue = (TextView) findViewById(R.id.lblStoreCardLocationsValue);
        lblStoreCardInStockValue = (TextView) findViewById(R.id.lblStoreCardInStockValue);
        // Outside shop mode the EAN, price, publisher, locations and stock labels are hidden,
        // though updateVisuals still fills them.
        if (!DobrovskyCommon.isDobrovskyShop()) {
            lblStoreCardEANValue.setVisibility(View.GONE);
            lblStoreCardPriceValue.setVisibility(View.GONE);
            lblStoreCardPublisherValue.setVisibility(View.GONE);
            lblStoreCardLocationsValue.setVisibility(View.GONE);
            lblStoreCardInStockValue.setVisibility(View.GONE);
        }
        lblActiveLocationValue = (TextView)findViewById(R.id.lblActiveLocationValue);
        lblPositionFromValue = (TextView) findViewById(R.id.lblPositionFromValue);
        lblPositionToValue = (TextView) findViewById(R.id.lblPositionToValue);
        lblUnit = (TextView) findViewById(R.id.lblUnit);
        lblUnitOrig = (TextView) findViewById(R.id.lblUnitOrig);
        lblQuantityOrigValue = (TextView) findViewById(R.id.lblQuantityOrigValue);
        lblFirmValue = (TextView) findViewById(R.id.lblFirmValue);
        lblRowCountValue = (TextView) findViewById(R.id.lblRowCountValue);
        lblRemovalListValue = (TextView) findViewById(R.id.lblRemovalListValue);
        pnStoreCard = (LinearLayout)findViewById(R.id.pnStoreCard);
        pnStoreCardWhole = (LinearLayout)findViewById(R.id.pnStoreCardWhole);
        pnActiveLocation = (LinearLayout)findViewById(R.id.pnActiveLocation);
        pnPositionFrom = (LinearLayout)findViewById(R.id.pnPositionFrom);
        pnPositionTo = (LinearLayout)findViewById(R.id.pnPositionTo);
        // The two modes show different location panels. Shop mode shows the active location from
        // row.locations. The other mode shows the source and target positions being checked.
        if (DobrovskyCommon.isDobrovskyShop()) {
            pnPositionFrom.setVisibility(View.GONE);
            pnPositionTo.setVisibility(View.GONE);
        } else {
            pnActiveLocation.setVisibility(View.GONE);
        }
        pnQuantityOrig = (LinearLayout)findViewById(R.id.pnQuantityOrig);
        pnFirm = (LinearLayout)findViewById(R.id.pnFirm);
        pnRowCount = (LinearLayout) findViewById(R.id.pnRowCount);

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK checks run in this order: negative quantity, more than requested, then
                // unconfirmed scans. The first failure shows a toast, moves focus and stops.
                if (row.new_UnitQuantity.signum() < 0) {
                    toast(R.string.error_quantity_negative);
                    edQuantity.requestFocus();
                    return;
                }

                // BigDecimal.compareTo returns 1 only when new_UnitQuantity is larger. For
                // example, 6 against a requested 5 is refused, while 5 and 4 pass.
                if (row.new_UnitQuantity.compareTo(row.UnitQuantity) == 1) {
                    toast(R.string.error_quantity_greater_than_requested);
                    edQuantity.requestFocus();
                    return;
                }

                // Scans are required only when a positive quantity is picked, so a quantity of 0
                // can be confirmed without scanning. The store card flag is ignored when the row
                // has an empty StoreCardBarcode.
                if (row.new_UnitQuantity.signum() > 0 && ((!row.StoreCardOK && !row.StoreCardBarcode.isEmpty()) || !row.StorePositionFromOK || !row.StorePositionToOK)) {
                    toast(R.string.error_not_all_values_ok);
                    focusBarcode();
                    return;
                }

                if (DobrovskyCommon.isDobrovskyShop()) {
                    // When the full amount is picked (for example requested 5, picked 5), the row
                    // is committed at once. For a short pick, such as 3 of 5, the user is asked
                    // whether to continue the pickup.
                    if (row.UnitQuantity.subtract(row.new_UnitQuantity).signum() == 0) {
                        makeRowProcessed(row);
                        saveToTemporaryStorageAndClose();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DobrovskyDispatchPickupRowActivity.this);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(R.string.title_alert_continue_pickup);
                        builder.setMessage(R.string.message_alert_continue_pickup);
                        // The dialog cannot be dismissed, so exactly one of the two buttons runs
                        // and the screen then closes.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                DocDetailRow rowToHandle;
                                // If nothing was picked, the whole row goes on to its next
                                // location unprocessed. new_UnitQuantity is reset to the full
                                // amount, so a later pick starts at the whole requested quantity.
                                if (row.new_UnitQuantity.compareTo(BigDecimal.ZERO) == 0) {
                                    row.new_UnitQuantity = row.UnitQuantity;
                                    rowToHandle = row;
                                } else {
                                    // split off the remaining quantity into a new row
                                    BigDecimal quantityLeft = row.UnitQuantity.subtract(row.new_UnitQuantity);
                                    DocDetailRow rowLeft = row.clone();
                                    rowLeft.UnitQuantity = quantityLeft;
                                    rowLeft.StoreCardOK = false; // the store card has to be scanned again
                                    rowLeft.initHelpFields();

                                    row.header.rows.add(rowLeft);

                                    makeRowProcessed(row);
                                    rowToHandle = rowLeft;
                                }

                                // first remove the handled row from the list
                                rowToHandle.header.rows.remove(rowToHandle);

                                // re-insert the row in front of unprocessed rows with a later shop position (or the same position and smaller quantity)
                                int newIndexOfRowToHandle = rowToHandle.header.rows.size();
                                // Moves to the row's next location and wraps to 0 after the last.
                                // For example, with 3 locations, index 2 becomes 0.
                                rowToHandle.activeLocationIndex++;
                                if (rowToHandle.activeLocationIndex == rowToHandle.locations.size())
                                    rowToHandle.activeLocationIndex = 0;
                                // When locations has no entry at the active index (for example, an
                                // empty list), 999999 is used in the comparison instead of a shop
                                // position. The same fallback is used for every row compared
                                // below.
                                int positionToHandle = rowToHandle.locations.size() - 1 >= rowToHandle.activeLocationIndex ? rowToHandle.locations.get(rowToHandle.activeLocationIndex).LocationPositionInShop : 999999;
                                // Walks backwards from the end and skips processed rows. Each
                                // unprocessed row that should come after the handled row moves the
                                // insertion point in front of it, and the first one that should
                                // not ends the walk. Example: unprocessed positions 10, 30, 40 at
                                // the end and a handled position of 20 give an insertion just
                                // before the 30 row.
                                for (int index = rowToHandle.header.rows.size() - 1; index >= 0; index--) {
                                    DocDetailRow rowToCompareWith = rowToHandle.header.rows.get(index);
                                    if (rowToCompareWith.Processed)
                                        continue;
                                    int positionToCompareWith = rowToCompareWith.locations.size() - 1 >= rowToCompareWith.activeLocationIndex ? rowToCompareWith.locations.get(rowToCompareWith.activeLocationIndex).LocationPositionInShop : 999999;
                                    if (positionToHandle < positionToCompareWith || (positionToHandle == positionToCompareWith && rowToHandle.UnitQuantity.compareTo(rowToCompareWith.UnitQuantity) > 0)) {
                                        newIndexOfRowToHandle = rowToCompareWith.header.rows.indexOf(rowToCompareWith);
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                                // Inserting at the found index shifts that row and all later rows
                                // one place to the right.
                                rowToHandle.header.rows.add(newIndexOfRowToHandle, rowToHandle);

                                saveToTemporaryStorageAndClose();
                            }
                        });
                        // No commits the row with the picked quantity, which may be less than
                        // requested or even 0. No remainder row is created.
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                makeRowProcessed(row);
                                saveToTemporaryStorageAndClose();
                            }
                        });
                        AlertDialog originalAlert = builder.create();

                        // Once shown, the No button is made unfocusable, so key focus, for example
                        // from an Enter key, cannot rest on it.
                        originalAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                Button defaultButton = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                                defaultButton.setFocusable(false);
                                defaultButton.setFocusableInTouchMode(false);
                            }
                        });

                        originalAlert.show();
                    }

                } else {
                    // Outside shop mode any quantity that passed the checks is committed directly,
                    // even a partial one, with no split.
                    makeRowProcessed(row);
                    saveToTemporaryStorageAndClose();
                }
            }
        });
        // Every edit is parsed into new_UnitQuantity. If parsing fails, the previous value stays
        // and only a toast is shown. updateVisuals also sets this text, which runs this watcher
        // again.
        edQuantity.addTextChangedListener(new Globals.MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    row.new_UnitQuantity = Globals.getBigDecimalFromString(s.toString());
                } catch (ParseException e) {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });
        // Enter in the quantity field only moves focus to OK and hides the keyboard. Confirming
        // still needs OK to be pressed.
        edQuantity.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                if (isEnter && !text.isEmpty()) {
                    btnOK.requestFocus();
                    hideKeyboard();
                }
                return true;
            }
        });
        edQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intentionally empty
            }
        });

        // IntentParams is cleared and refilled with this same row object, so the detail screen
        // sees the row in its current state.
        pnStoreCardWhole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show store card detail
                Intent i = new Intent(DobrovskyDispatchPickupRowActivity.this, DobrovskyStoreCardDetail.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", row);
                startActivity(i);
            }
        });

        // First draw from the row's current flags and values, before any scan.
        updateVisuals();
    }

    /**
     * Used after every failed lookup or check, so the scanner input goes back to the barcode field
     * with no on-screen keyboard.
     */
    private void focusBarcode() {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    /**
     * Commits the pending values. The picked quantity becomes UnitQuantity, and the target fields
     * take whatever the new_ fields hold, so a target confirmed only by comparison is overwritten
     * from new_ as well.
     */
    private void makeRowProcessed(DocDetailRow row) {
        row.Processed = true;
        row.UnitQuantity = row.new_UnitQuantity;
        row.StorePositionTo_ID = row.new_StorePositionTo_ID;
        row.StorePositionToCode = row.new_StorePositionToCode;
    }

    /**
     * Saves the whole header, with all its rows, under its tempID. A failed save leaves the screen
     * open. After success, if getKardexGroup gives a non-zero group for the source position code,
     * a release request for this row's LogStoreDocument2_ID must succeed before finish.
     */
    private void saveToTemporaryStorageAndClose() {
        // save the rows of the document to temporary storage
        showProgress(true);
        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        // RESULT_OK is set as soon as the save succeeds, before and regardless of
                        // the release request that may follow.
                        setResult(RESULT_OK);
                        if (DobrovskyCommon.getKardexGroup(row.StorePositionFromCode) != 0) {
                            // release KARDEX
                            showProgress(true);
                            RESTConnection.getService().dobrovskyReleaseKARDEX(
                                    row.LogStoreDocument2_ID,
                                    Globals.cKardex_CommitType_LSDRowID)
                                    .enqueue(new Callback<Models.PlainResponse>() {
                                        @Override
                                        public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                                            showProgress(false);
                                            try {
                                                if (response.isSuccessful()) {
                                                    finish();
                                                } else {
                                                    // Errors from the release stage pass true to
                                                    // showAlert and onRESTFailure, while save-stage
                                                    // errors pass false.
                                                    showAlert(response.errorBody().string(), getString(R.string.error), true);
                                                }
                                            } catch (Exception ex) {
                                                onRESTFailure(call, ex, true);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                                            onRESTFailure(call, t, true);
                                        }
                                    });
                        } else {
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
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Redraws the screen entirely from row. It runs at start, after each scan result and one
     * second after each failed scan. It also rewrites the quantity field, which fires the text
     * watcher.
     */
    private void updateVisuals() {
        lblFirmValue.setText(row.AuxText);
        // The firm panel is shown only for outgoing-transfer documents. AuxText is written into
        // its label either way.
        pnFirm.setVisibility(row.StoreDocumentType.equals(Globals.cStoreDocumentType_OutgoingTransfer) ? View.VISIBLE : View.GONE);
        // Shows the row's 1-based place in the document and the row count. For example, the third
        // of seven rows gives the arguments 3 and 7.
        lblRowCountValue.setText(String.format(Locale.getDefault(), getString(R.string.row_number_and_row_count), row.header.rows.indexOf(row) + 1, row.header.rows.size()));
        lblRemovalListValue.setText(row.header.DisplayName);

        lblStoreCardCodeValue.setText(String.format(Locale.getDefault(), getString(R.string.code_colon), row.StoreCardCode));
        lblStoreCardNameValue.setText(row.StoreCardName);
        lblStoreCardEANValue.setText(String.format(Locale.getDefault(), getString(R.string.ean_colon), row.StoreCardBarcode));
        lblStoreCardPriceValue.setText(String.format(Locale.getDefault(), getString(R.string.sellingprice_colon_value), row.StoreCardPrice));
        lblStoreCardPublisherValue.setText(String.format(Locale.getDefault(), getString(R.string.publisher_colon_value), row.AuxText4));
        lblStoreCardLocationsValue.setText(String.format(Locale.getDefault(), getString(R.string.onlocations_colon), row.AuxText3));
        lblStoreCardInStockValue.setText(String.format(Locale.getDefault(), getString(R.string.in_stock_colon_value), row.InStockQuantity));
        // Each panel is light green while its flag is true and bkColorOriginal otherwise, which
        // also clears a failed scan's highlight.
        Globals.colorView(DobrovskyDispatchPickupRowActivity.this, pnStoreCardWhole, row.StoreCardOK, R.color.colorLightGreen, bkColorOriginal);

        // The active location code is shown only when activeLocationIndex points inside locations,
        // and is blank otherwise.
        if (row.locations.size() - 1 >= row.activeLocationIndex)
            lblActiveLocationValue.setText(row.locations.get(row.activeLocationIndex).LocationCode);
        else
            lblActiveLocationValue.setText("");

        lblPositionFromValue.setText(row.StorePositionFromCode);
        Globals.colorView(DobrovskyDispatchPickupRowActivity.this, pnPositionFrom, row.StorePositionFromOK, R.color.colorLightGreen, bkColorOriginal);
        // The target label shows the new_ code, so a position accepted by the server shows up here
        // before the row is committed.
        lblPositionToValue.setText(row.new_StorePositionToCode);
        Globals.colorView(DobrovskyDispatchPickupRowActivity.this, pnPositionTo, row.StorePositionToOK, R.color.colorLightGreen, bkColorOriginal);

        lblUnitOrig.setText(String.format(Locale.getDefault(), getString(R.string.unit_with_rate_format), row.UnitCode, row.UnitRate.intValue()));
        lblQuantityOrigValue.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), row.UnitQuantity));
        // The requested-quantity panel turns orange only when more than one unit is requested. For
        // example, 2 is orange and 1 is not.
        Globals.colorView(DobrovskyDispatchPickupRowActivity.this, pnQuantityOrig, row.UnitQuantity.compareTo(BigDecimal.ONE) == 1, android.R.color.holo_orange_light, bkColorOriginal);

        lblUnit.setText(String.format(Locale.getDefault(), getString(R.string.unit_with_rate_format), row.UnitCode, row.UnitRate.intValue()));
        // The quantity field shows new_UnitQuantity, not the requested UnitQuantity, so typed or
        // reset values survive a redraw.
        edQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), row.new_UnitQuantity));
    }
}
