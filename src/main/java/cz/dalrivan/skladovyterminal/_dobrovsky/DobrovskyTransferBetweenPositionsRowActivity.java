/*
 * Edits one transfer row that moves a store card's quantity from a source store position to a
 * target position in the row's source store. The row arrives through Globals.IntentParams under
 * "row". Barcode scans, the selection screens and the panel context menus fill or clear its store
 * card, positions and quantity, and updateVisuals copies the row into the labels after each
 * change. Each lookup is an asynchronous Retrofit call, and its callback writes into the shared
 * row and then moves focus to the next input. On OK the row is validated, the quantity available
 * on the source position is checked and a recommended position is compared with the target; only
 * then is the row added to its header, saved to temporary storage and the screen closed with
 * RESULT_OK.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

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
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyTransferBetweenPositionsRowActivity extends BaseScreenActivity {
    private EditText edBarcode, edQuantity;
    private TextView lblStoreValue, lblStoreCardCodeValue, lblStoreCardNameValue, lblPositionsValue,
                     lblPositionFromValue, lblPositionToValue, lblUnit;
    private Button btnOK;
    /**
     * Row being edited. Every callback and listener reads and writes it. It joins row.header.rows
     * only while a save is in progress or after a save succeeds.
     */
    private Models.DocDetailRow row;
    /**
     * Set just before a selection screen is started and shared with it through IntentParams.
     * onResume acts on it only when its ID is non-empty, then resets it to null so a later resume
     * does not repeat the lookup.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * Holds "SPF", "SPT" or "". onResume sets it from a position selection, and
     * StorePositionInfoCallback reads it and clears it. An empty value means the position came
     * from a scan.
     */
    private String mPositionTarget = "";
    /**
     * Id of the panel whose context menu opened last. onContextItemSelected uses it to decide
     * which part of the row to clear.
     */
    private int contextMenuViewId;

    /**
     * Copies the card's identity, category and main unit into the row, joins its position codes
     * into AuxText and sets UnitQuantity from the returned positions.
     */
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoPositionsHeader> {
        @Override public void onFailure(Call<Models.StoreCardInfoPositionsHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }
        @Override public void onResponse(Call<Models.StoreCardInfoPositionsHeader> call, Response<Models.StoreCardInfoPositionsHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    Models.StoreCardInfoPositionsHeader storeCardInfo = response.body();

                    if (storeCardInfo != null) {
                        row.StoreCard_ID = storeCardInfo.StoreCard_ID;
                        row.StoreCardCode = storeCardInfo.StoreCardCode;
                        row.StoreCardName = storeCardInfo.StoreCardName;
                        row.StoreCardCategory = storeCardInfo.StoreCardCategory;
                        // AuxText is rebuilt from scratch with ", " before every code except the
                        // first, so codes A1 and B2 give "A1, B2".
                        row.AuxText = "";
                        for (int i = 0; i < storeCardInfo.rows.size(); i++) {
                            if (i != 0) row.AuxText += ", ";
                            row.AuxText += storeCardInfo.rows.get(i).StorePositionCode;
                            // In the main store, UnitQuantity takes the Available value of the
                            // position that matches the source position; with no match it keeps
                            // its previous value. In any other store it becomes one whenever at
                            // least one position is returned. With no rows returned, it is left
                            // unchanged.
                            if (Globals.UserStore_ID.equals(Globals.MainStore_ID)) {
                                if (row.StorePositionFrom_ID.equals(storeCardInfo.rows.get(i).StorePosition_ID)) {
                                    row.UnitQuantity = storeCardInfo.rows.get(i).Available;
                                }
                            } else {
                                row.UnitQuantity = BigDecimal.ONE;
                            }
                        }
                        row.UnitCode = storeCardInfo.MainUnitCode;
                        row.UnitRate = storeCardInfo.MainUnitRate;
                        updateVisuals();
                    }
                } else {
                    // The server's error body is shown as the alert text.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable ex) {
                onRESTFailure(call, ex, false);
            }
            // Focus goes back to the barcode field after both success and error, so the next scan
            // can follow at once.
            focusBarcode();
        }
    }

    /**
     * Checks that a looked-up position belongs to the row's source store, then stores it as the
     * source or target position according to mPositionTarget.
     */
    private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {
        @Override public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }
        @Override public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    Models.StorePositionInfoHeader storePositionInfo = response.body();

                    if (storePositionInfo != null) {
                        // Check if the position belongs to the selected store
                        if (!storePositionInfo.Store_ID.equals(row.StoreFrom_ID)) {
                            showAlert(getString(R.string.error_position_store_mismatch),
                                    getString(R.string.error), false);
                            // Returning here leaves the row untouched.
                            return;
                        }

                        boolean fill_store_card_info = true; // Query for store card info only if the source position was filled
                        if (mPositionTarget.equals("SPF")) {
                            row.StorePositionFrom_ID = storePositionInfo.StorePosition_ID;
                            row.StorePositionFromCode = storePositionInfo.StorePositionCode;
                        } else if (mPositionTarget.equals("SPT")) {
                            row.StorePositionTo_ID = storePositionInfo.StorePosition_ID;
                            row.StorePositionToCode = storePositionInfo.StorePositionCode;
                            fill_store_card_info = false;
                        } else {
                            // A scanned position with no explicit target fills the source while it
                            // is empty and the target after that. The first scan sets the source,
                            // the second sets the target, and any later scan replaces the target.
                            if (row.StorePositionFrom_ID.isEmpty()) {
                                row.StorePositionFrom_ID = storePositionInfo.StorePosition_ID;
                                row.StorePositionFromCode = storePositionInfo.StorePositionCode;
                            } else {
                                row.StorePositionTo_ID = storePositionInfo.StorePosition_ID;
                                row.StorePositionToCode = storePositionInfo.StorePositionCode;
                                fill_store_card_info = false;
                            }
                        }

                        // Cleared so that the next scanned position falls back to the
                        // source-then-target rule.
                        mPositionTarget = "";

                        updateVisuals();

                        // A new source position reloads the card info without asking for
                        // confirmation, which refreshes the position list and the quantity. A new
                        // target moves focus to the quantity field, the next field to fill.
                        if (fill_store_card_info) {
                            getStoreCardInfo(row.StoreCard_ID, "true", row.StoreFrom_ID, false);
                            focusBarcode();
                        } else {
                            edQuantity.requestFocus();
                        }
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
    }

    /**
     * On success, compares the quantity available at the source position with the requested
     * quantity. If there is enough, it fetches the recommended position before saving.
     */
    private class AvailableQuantityCallback implements Callback<Models.AvailableQuantity> {
        @Override public void onFailure(Call<Models.AvailableQuantity> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
        @Override public void onResponse(Call<Models.AvailableQuantity> call, Response<Models.AvailableQuantity> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    final Models.AvailableQuantity qa = response.body();
                    if (qa != null) {
                        // A result of -1 means less is available than requested. For example,
                        // Available 3 against UnitQuantity 5 shows an alert and refocuses the
                        // quantity field. An equal amount passes.
                        if (qa.Available.compareTo(row.UnitQuantity) == -1) {
                            showAlert(getString(R.string.error_quantity_not_available, qa.Available.doubleValue()),
                                    getString(R.string.error), false);
                            edQuantity.requestFocus();
                        } else {
                            // Check for the recommended position
                            showProgress(true);
                            // The quantity is sent through intValue, which drops any fraction, so
                            // 2.7 is sent as 2.
                            RESTConnection.getService().dobrovskyGetRecommendedPosition(row.StoreCard_ID,
                                    Globals.UserStore_ID, Globals.nullOID, row.UnitQuantity.intValue()).enqueue(new Callback<Models.PlainResponse>() {
                                @Override public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                                    onRESTFailure(call, t, false);
                                }
                                @Override public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                                    showProgress(false);
                                    try {
                                        if (response.isSuccessful()) {
                                            final String sRecommended = response.body().message;
                                            // The target counts as matching when its code starts
                                            // with the returned text. For example, a recommended
                                            // "A1" accepts a target of "A1-03".
                                            if (!row.StorePositionToCode.startsWith(sRecommended)) {
                                                // Ask for accepting a different position from the recommended
                                                AlertDialog.Builder builder = new AlertDialog.Builder(DobrovskyTransferBetweenPositionsRowActivity.this);
                                                builder.setIcon(R.mipmap.ic_launcher);
                                                builder.setTitle(R.string.title_alert_wrong_position);
                                                builder.setMessage(String.format(Locale.getDefault(),
                                                        getString(R.string.message_alert_wrong_position), sRecommended, row.StorePositionToCode));
                                                // The dialog cannot be dismissed without a choice.
                                                // Yes saves anyway; No keeps the screen open so the
                                                // target can be changed.
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        saveToTemporaryStorageAndClose();
                                                    }
                                                });
                                                builder.setNegativeButton(R.string.no, null);
                                                builder.show();
                                            } else {
                                                saveToTemporaryStorageAndClose();
                                            }
                                        } else {
                                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                                        }
                                    } catch (Exception ex) {
                                        onRESTFailure(call, ex, false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable ex) {
                onRESTFailure(call, ex, false);
            }
        }
    }

    /**
     * Queries the card info directly when no confirmation is asked for or no card is set yet.
     * Otherwise it asks before replacing the current card. IsId is passed through as text: callers
     * send "true" with an ID and "false" with raw scanned text.
     */
    private void getStoreCardInfo(String StoreCard_ID, String IsId, String Store_ID, boolean confirm) {
        if (!confirm || row.StoreCard_ID.isEmpty()) {
            showProgress(true);
            RESTConnection.getService().storeCardInfoPositions(StoreCard_ID,IsId,Store_ID).enqueue(new StoreCardInfoCallback());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_alert_really_change_book);
            builder.setMessage(R.string.message_alert_really_change_book);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(true);
                    RESTConnection.getService().storeCardInfoPositions(StoreCard_ID,IsId,Store_ID).enqueue(new StoreCardInfoCallback());
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    private void getStorePositionInfo (String Position_ID) {
        showProgress(true);
        // The progress indicator stays on until StorePositionInfoCallback turns it off or reports
        // a failure.
        RESTConnection.getService().storePositionInfo(Position_ID, "false").enqueue(new StorePositionInfoCallback());
    }

    private void focusBarcode () {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    /**
     * The row is added to its header before Update so the request carries it. Every failure path
     * removes it again, so the header kept in memory holds no unsaved row and a retry does not add
     * it twice.
     */
    private void saveToTemporaryStorageAndClose () {
        showProgress(true);

        // Add the row into header for REST
        row.header.rows.add(row);

        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
            @Override public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                row.header.rows.remove(row);
                onRESTFailure(call, t, false);
            }

            @Override public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        // Only a successful save returns RESULT_OK and closes the screen.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        row.header.rows.remove(row);
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                } catch (Throwable ex) {
                    row.header.rows.remove(row);
                    onRESTFailure(call, ex, false);
                }
            }
        });
    }

    /**
     * Copies the row into the labels. Setting the quantity text fires the quantity text watcher,
     * which parses the text back into UnitQuantity. The unit rate is shown truncated to an int.
     * UnitRate and UnitQuantity must not be null here.
     */
    private void updateVisuals() {
        lblStoreValue.setText(row.StoreFromCode);
        lblStoreCardCodeValue.setText(row.StoreCardCode);
        lblStoreCardNameValue.setText(row.StoreCardName);
        lblPositionsValue.setText(row.AuxText);
        lblPositionFromValue.setText(row.StorePositionFromCode);
        lblPositionToValue.setText(row.StorePositionToCode);
        lblUnit.setText(String.format(Locale.getDefault(),
                getString(R.string.unit_with_rate_format), row.UnitCode, row.UnitRate.intValue()));
        edQuantity.setText(String.format(Locale.getDefault(),
                getString(R.string.quantity_format_nodecimals), row.UnitQuantity));
    }

    /**
     * Back asks for confirmation first. The qualified super call is needed because the listener is
     * an anonymous class.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_item_no_save);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DobrovskyTransferBetweenPositionsRowActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Item 0 is the only item, "clear". Clearing the store card leaves the unit and quantity as
     * they were. Every item is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            switch (contextMenuViewId) {
                case R.id.pnPositionFrom:
                    row.StorePositionFrom_ID = "";
                    row.StorePositionFromCode = "";
                    break;
                case R.id.pnPositionTo:
                    row.StorePositionTo_ID = "";
                    row.StorePositionToCode = "";
                    break;
                case R.id.pnStoreCard:
                    row.StoreCard_ID = "";
                    row.StoreCardCode = "";
                    row.StoreCardName = "";
                    row.AuxText = "";
                    break;
            }
            updateVisuals();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The panel id is recorded here because onContextItemSelected receives only the menu item.
        menu.add(0, 0, 0, R.string.clear);
        this.contextMenuViewId = v.getId();
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_transfer_between_positions_row;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a row there is nothing to edit. The return stops the null row from reaching the
        // listener setup below.
        row = (Models.DocDetailRow)Globals.IntentParams.get("row");
        if (row == null) {
            finish();
            return;
        }

        // Get views
        edBarcode = (EditText) findViewById(R.id.edBarcode);

        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                super.onEditorAction(v, actionId, keyEvent);
                // A scan is tried first as a card barcode, then as a position barcode, and is
                // otherwise sent as raw text with IsId "false". The field is cleared once the
                // lookup has started.
                if (isEnter && !text.isEmpty()) {
                    String id = Globals.getStoreCardIDFromBarcode(text);
                    String sPositionID = Globals.getStorePositionIDFromBarcode(text);
                    if (!id.isEmpty()) {
                        getStoreCardInfo(id, "true", row.StoreFrom_ID, true);
                    } else if (!sPositionID.isEmpty()) {
                        getStorePositionInfo(sPositionID);
                    } else {
                        getStoreCardInfo(text, "false", row.StoreFrom_ID, true);
                    }
                    v.setText("");
                }
                return true;
            }
        });

        edQuantity = (EditText) findViewById(R.id.edQuantity);
        lblStoreValue = (TextView) findViewById(R.id.lblStoreValue);
        lblStoreCardCodeValue = (TextView) findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
        lblPositionsValue = (TextView) findViewById(R.id.lblPositionsValue);
        lblPositionFromValue = (TextView) findViewById(R.id.lblPositionFromValue);
        lblPositionToValue = (TextView) findViewById(R.id.lblPositionToValue);
        lblUnit = (TextView) findViewById(R.id.lblUnit);

        View view = findViewById(R.id.pnStoreCard);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DobrovskyTransferBetweenPositionsRowActivity.this.rollSelectionInfo =
                        new Models.RollSelectionInfo("SC", null, "");
                Intent intent = new Intent(DobrovskyTransferBetweenPositionsRowActivity.this, StoreCardSelectionActivity.class);
                // Cleared first so that only the entries put here reach the selection screen.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, DobrovskyTransferBetweenPositionsRowActivity.this.rollSelectionInfo);
                startActivity(intent);
            }
        });
        registerForContextMenu(view);

        // ClickListener for position Row
        class PositionClickListener implements View.OnClickListener {
            private String TargetField;

            PositionClickListener(String TargetField) {
                super();
                this.TargetField = TargetField;
            }

            @Override
            public void onClick(View v) {
                if (row.StoreFrom_ID.isEmpty()) {
                    toast(R.string.error_store_not_entered);
                    return;
                }
                rollSelectionInfo = new Models.RollSelectionInfo(TargetField, null, "");
                Intent intent = new Intent(DobrovskyTransferBetweenPositionsRowActivity.this,
                        StorePositionSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.StoreFrom_ID);
                if (TargetField.equals("SPF")) {
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.StoreCard_ID);
                }
                startActivity(intent);
            }
        }

        view = findViewById(R.id.pnPositionFrom);
        view.setOnClickListener(new PositionClickListener("SPF"));
        registerForContextMenu(view);

        view = findViewById(R.id.pnPositionTo);
        view.setOnClickListener(new PositionClickListener("SPT"));
        registerForContextMenu(view);

        // Set OK button click listener
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: source, target, card, then a positive quantity. The
                // first one that fails shows a toast and focuses the field that fixes it.
                if (row.StorePositionFrom_ID.isEmpty()) {
                    toast(R.string.error_position_from_not_entered);
                    edBarcode.requestFocus();
                } else if (row.StorePositionTo_ID.isEmpty()) {
                    toast(R.string.error_position_to_not_entered);
                    edBarcode.requestFocus();
                } else if (row.StoreCard_ID.isEmpty()) {
                    toast(R.string.error_storecard_not_entered);
                    edBarcode.requestFocus();
                } else if (row.UnitQuantity.signum() <= 0) {
                    toast(R.string.error_quantity_zero_or_negative);
                    edQuantity.requestFocus();
                } else {
                    showProgress(true);
                    // The document ID falls back to Globals.nullOID when StoreDocument2_ID is
                    // empty. The fifth argument is the sign of new_UnitQuantity minus
                    // UnitQuantityOrig, so 5 against 3 gives 1 and 3 against 3 gives 0.
                    RESTConnection.getService().availableQuantity(row.StoreFrom_ID, row.StoreCard_ID,
                            (row.StoreDocument2_ID.isEmpty()) ? Globals.nullOID : row.StoreDocument2_ID,
                            row.new_UnitQuantity, row.new_UnitQuantity.subtract(row.UnitQuantityOrig).signum(),
                            Globals.nullOID, row.StorePositionFrom_ID).enqueue(new AvailableQuantityCallback());
                }
            }
        });
        Button btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DobrovskyTransferBetweenPositionsRowActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_close_no_save);
                builder.setMessage(R.string.message_alert_close_item_no_save);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        // The quantity is parsed on every change. If the text cannot be parsed, UnitQuantity keeps
        // its last valid value and a toast is shown.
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

        edQuantity.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                super.onEditorAction(v, actionId, keyEvent);
                // Enter moves focus to OK but does not press it, so the save still needs an
                // explicit tap.
                if (isEnter && !text.isEmpty()) {
                    btnOK.requestFocus();
                    hideKeyboard();
                }
                return true;
            }
        });

        // Fills the labels from the row as it was received.
        updateVisuals();
    }

    /**
     * Handles a returned selection. "SC" reloads the card, asking first if one is already set, and
     * any "SP" tag starts a position lookup with that tag as mPositionTarget. The selection is
     * then reset to null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
            if (rollSelectionInfo.TargetField.equals("SC")) {
                getStoreCardInfo(rollSelectionInfo.ID, "true", row.StoreFrom_ID, true);
            }
            if (rollSelectionInfo.TargetField.startsWith("SP")) {
                mPositionTarget = rollSelectionInfo.TargetField;
                getStorePositionInfo(rollSelectionInfo.ID);
            }
        }
        rollSelectionInfo = null;
    }
}
