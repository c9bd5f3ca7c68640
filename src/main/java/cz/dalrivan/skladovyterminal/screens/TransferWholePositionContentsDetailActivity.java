/*
 * Drives a screen that moves everything on one store position to another position in the same
 * store. The header's store and its two positions are filled by barcode scans or selection
 * screens, and long-press Clear menus empty them. Each lookup runs a REST call whose callback
 * writes into the shared header, then calls updateVisuals and focusBarcode. mPositionTarget is set
 * before a position lookup so the asynchronous answer reaches the source or the target field.
 * Choosing a source rebuilds the rows from its contents and asks the server whether it may be
 * transferred, and saving sends the header through putTransferWholePositionContents.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransferWholePositionContentsDetailActivity extends BaseWithoutDocDetailActivity {
    /**
     * Id of the panel whose context menu was opened last; onContextItemSelected reads it to know
     * which header fields the Clear item resets.
     */
    private int contextMenuViewId;

    private TextView lblStoreValue;
    /**
     * Created empty just before a selection screen starts and published through
     * Globals.IntentParams; onActivityResult reads its ID after the screen returns, then drops the
     * reference.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * Routes the next position lookup: "SPF" fills the source, "SPT" fills the target, and "" lets
     * StorePositionInfoCallback choose by whether the source is still empty. It is reset to ""
     * after each response with a body.
     */
    private String mPositionTarget = "";
    private EditText edBarcode;
    private TextView lblStorePositionFromValue;
    private TextView lblStorePositionToValue;

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        // The request codes match those passed to startActivityForResult in onCreate. The
        // selection object is nulled after each result so a stale ID is not reused.
        if (pResultCode == RESULT_OK) {
            // store selection
            if (pRequestCode == Globals.REQUEST_STORE_FROM) {
                // Only a non-empty ID starts the store lookup; otherwise the header stays as it
                // was.
                if (rollSelectionInfo != null) {
                    if (!rollSelectionInfo.ID.isEmpty()) {
                        getStoreInfo(rollSelectionInfo.ID);
                    }
                }
                rollSelectionInfo = null;
            }

            // source position selection
            if (pRequestCode == Globals.REQUEST_STOREPOSITION_FROM) {
                if (rollSelectionInfo != null) {
                    if (!rollSelectionInfo.ID.isEmpty()) {
                        // Set before the request because the answer arrives asynchronously and the
                        // callback reads this field to decide which position it fills.
                        mPositionTarget = "SPF";
                        getStorePositionInfo(rollSelectionInfo.ID);
                    }
                }
                rollSelectionInfo = null;
            }

            // target position selection
            if (pRequestCode == Globals.REQUEST_STOREPOSITION_TO) {
                if (rollSelectionInfo != null) {
                    if (!rollSelectionInfo.ID.isEmpty()) {
                        mPositionTarget = "SPT";
                        getStorePositionInfo(rollSelectionInfo.ID);
                    }
                }
                rollSelectionInfo = null;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        // A single Clear item with id 0, matched by MENUITEMID_CLEAR below; the three header
        // panels registered in onCreate share this menu.
        pMenu.add(0, 0, 0, R.string.clear);
        contextMenuViewId = pV.getId();
    }


    @Override
    public boolean onContextItemSelected(MenuItem pItem) {
        final int MENUITEMID_CLEAR = 0;
        if (pItem.getItemId() == MENUITEMID_CLEAR) {
            // Clearing the store resets only the store fields, and positions already chosen keep
            // their values. Clearing a position empties its ID and code, so validateBeforeSave
            // refuses to save until it is chosen again.
            switch (contextMenuViewId) {
                case R.id.pnStore:
                    header.Store_ID = "";
                    header.StoreCode = "";
                    header.StoreIsLogistic = false;
                    break;
                case R.id.pnStorePositionFrom:
                    header.StorePositionFrom_ID = "";
                    header.StorePositionFromCode = "";
                    break;
                case R.id.pnStorePositionTo:
                    header.StorePositionTo_ID = "";
                    header.StorePositionToCode = "";
            }
            updateVisuals();
            focusBarcode();
        }
        // Returns true for every item, so the selection counts as handled here.
        return true;
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtTransfer;
    }

    @Override
    protected AdapterWithoutDocDetailRow getListViewAdapter() {
        return new TransferWholePositionContentsAdapter(this);
    }

    @Override
    protected String getMainMenuButtonText(Context pContext) {
        return pContext.getString(R.string.action_transfer_whole_position_contents);
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail pHeader) {
        // Uses the long-timeout service variant; the lookups below use the default getService().
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putTransferWholePositionContents(pHeader);
    }

    private void getStoreInfo(String pStore_ID) {
        showProgress(true);
        // The answer is handled in StoreInfoCallback, which also empties both positions.
        RESTConnection.getService()
                .storeInfo(pStore_ID)
                .enqueue(new StoreInfoCallback());
    }

    private void getStorePositionInfo(String pStorePosition_ID) {
        showProgress(true);
        RESTConnection.getService()
                .storePositionInfo(pStorePosition_ID, "true")
                .enqueue(new StorePositionInfoCallback());
    }


    /**
     * Applies a position lookup answer to the source or target side of the header. Routing
     * example: with no explicit target and an empty source, the first scanned position becomes the
     * source; a second scan, with the source now filled, becomes the target.
     */
    private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {

        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> pCall, Response<Models.StorePositionInfoHeader> pResponse) {
            showProgress(false);
            try {
                if (pResponse.isSuccessful()) {
                    Models.StorePositionInfoHeader lHeader = pResponse.body();
                    if (lHeader != null) {
                        // without an explicit target, the source position is filled first
                        if (mPositionTarget.equals("SPF")) {
                            iFillStorePositionFrom(lHeader);
                        } else if (mPositionTarget.equals("SPT")) {
                            iFillStorePositionTo(lHeader);
                        } else if (header.StorePositionFrom_ID.isEmpty()) {
                            iFillStorePositionFrom(lHeader);
                        } else {
                            iFillStorePositionTo(lHeader);
                        }
                        // Cleared so the next barcode scan, which sets no target, falls back to
                        // the empty-source rule. This also runs when an iFill method returned
                        // early on a store mismatch.
                        mPositionTarget = "";
                        updateVisuals();
                    }
                } else {
                    // On an HTTP error the server's error body text becomes the alert message; a
                    // failure while reading it is handled in the catch.
                    showAlert(pResponse.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable lEx) {
                onRESTFailure(pCall, lEx, false);
            }
            // Runs on every response path so the scanner input regains focus.
            focusBarcode();
        }

        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> pCall, Throwable pEx) {
            onRESTFailure(pCall, pEx, false);
            focusBarcode();
        }

        /**
         * Adopts the position's store when none is chosen. A position from a different store is
         * refused with an alert, and the header keeps its previous source and rows.
         */
        private void iFillStorePositionFrom(Models.StorePositionInfoHeader pHeader) {
            if (header.Store_ID.isEmpty()) {
                header.Store_ID = pHeader.Store_ID;
                header.StoreCode = pHeader.StoreCode;
                header.StoreIsLogistic = pHeader.StoreIsLogistic;
            } else {
                if (!pHeader.Store_ID.equals(header.Store_ID)) {
                    showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
                    return;
                }
            }
            header.StorePositionFrom_ID = pHeader.StorePosition_ID;
            header.StorePositionFromCode = pHeader.StorePositionCode;

            // The previous source's rows are dropped so the list holds only the new position's
            // contents.
            header.rows.clear();

            for (Models.StorePositionInfoRow lFromRow : pHeader.rows) {
                Models.DocDetailRow lToRow = new Models.DocDetailRow(header);
                lToRow.StoreCard_ID = lFromRow.StoreCard_ID;
                lToRow.StoreCardCode = lFromRow.StoreCardCode;
                lToRow.StoreCardName = lFromRow.StoreCardName;
                // Each row takes the card's whole stock, available plus booked, in the main unit;
                // for example Available 5 and Booked 2 give a row quantity of 7.
                lToRow.UnitQuantity = lFromRow.Available.add(lFromRow.Booked);
                lToRow.UnitCode = lFromRow.MainUnitCode;
                header.rows.add(lToRow);
            }

            // The rows are shown before the server check below answers.
            refreshListAdapter();

            // ask the server whether the source position may be transferred; otherwise clear it
            showProgress(true);
            RESTConnection.getService()
                    .getTransferWholePositionContentsAllowed(header.StorePositionFrom_ID)
                    .enqueue(new Callback<Models.PlainResponse>() {
                        @Override
                        public void onFailure(Call<Models.PlainResponse> pCall, Throwable pTr) {
                            // On a failed call or an error answer, only the source ID and code are
                            // emptied, so validateBeforeSave refuses to save until a permitted
                            // source is chosen.
                            header.StorePositionFrom_ID = "";
                            header.StorePositionFromCode = "";
                            updateVisuals();
                            onRESTFailure(pCall, pTr, false);
                            focusBarcode();
                        }

                        @Override
                        public void onResponse(Call<Models.PlainResponse> pCall, Response<Models.PlainResponse> pResponse) {
                            showProgress(false);
                            try {
                                if (pResponse.isSuccessful()) {
                                    // position allowed, nothing to do
                                } else {
                                    header.StorePositionFrom_ID = "";
                                    header.StorePositionFromCode = "";
                                    updateVisuals();
                                    showAlert(pResponse.errorBody().string(), getString(R.string.error), false);
                                }
                            } catch (Throwable lEx) {
                                onRESTFailure(pCall, lEx, false);
                            }
                            focusBarcode();
                        }

                    });
        }

        /**
         * Same store rule as the source side, but a target only records its ID and code and leaves
         * the rows untouched.
         */
        private void iFillStorePositionTo(Models.StorePositionInfoHeader pHeader) {
            if (header.Store_ID.isEmpty()) {
                header.Store_ID = pHeader.Store_ID;
                header.StoreCode = pHeader.StoreCode;
                header.StoreIsLogistic = pHeader.StoreIsLogistic;
            } else {
                if (!pHeader.Store_ID.equals(header.Store_ID)) {
                    showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
                    return;
                }
            }
            header.StorePositionTo_ID = pHeader.StorePosition_ID;
            header.StorePositionToCode = pHeader.StorePositionCode;
        }
    }


    // callbacks
    private class StoreInfoCallback implements Callback<Models.StoreInfoHeader> {

        @Override
        public void onResponse(Call<Models.StoreInfoHeader> pCall, Response<Models.StoreInfoHeader> pResponse) {
            showProgress(false);
            try {
                if (pResponse.isSuccessful()) {
                    Models.StoreInfoHeader lHeader = pResponse.body();
                    if (lHeader != null) {
                        header.Store_ID = lHeader.Store_ID;
                        header.StoreCode = lHeader.StoreCode;
                        header.StoreIsLogistic = lHeader.IsLogistic;
                        // Both positions are emptied whenever a store is set from a lookup,
                        // because positions chosen earlier may belong to the previous store; the
                        // iFill methods compare new positions against this Store_ID.
                        header.StorePositionFrom_ID = "";
                        header.StorePositionFromCode = "";
                        header.StorePositionTo_ID = "";
                        header.StorePositionToCode = "";
                        updateVisuals();
                    }
                } else {
                    showAlert(pResponse.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable lEx) {
                onRESTFailure(pCall, lEx, false);
            }
            focusBarcode();
        }

        @Override
        public void onFailure(Call<Models.StoreInfoHeader> pCall, Throwable pEx) {
            onRESTFailure(pCall, pEx, false);
            focusBarcode();
        }

    }


    /**
     * Row adapter that shows each content row without its third and fourth lines;
     * adjustRowItemLayoutData adds nothing to the base data binding.
     */
    private class TransferWholePositionContentsAdapter extends AdapterWithoutDocDetailRow {
        TransferWholePositionContentsAdapter(Context pContext) {
            super(pContext);
        }

        @Override
        protected void adjustRowItemLayoutData(final ViewHolder pRowItemPropertyHolder, Models.DocDetailRow pRow) {

        }

        @Override
        protected void adjustRowItemLayout(View pRowItemView) {
            super.adjustRowItemLayout(pRowItemView);
            pRowItemView.findViewById(R.id.pnLine3).setVisibility(View.GONE);
            pRowItemView.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }
    }


    //
    // overridden methods
    //

    @Override
    protected Class<?> getRowActivityType() {
        // No row activity is given, and the floating button is hidden as well; rows on this screen
        // are built from the source position in iFillStorePositionFrom.
        return null;
    }

    @Override
    protected boolean isFloatingActionButtonVisible() {
        return false;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_transfer_whole_position_contents_detail;
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.standard_listview_row_doc_detail;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_STD_TransferWholePositionContents;
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // The labels show codes; the IDs used for saving stay in the header.
        lblStoreValue.setText(header.StoreCode);
        lblStorePositionFromValue.setText(header.StorePositionFromCode);
        lblStorePositionToValue.setText(header.StorePositionToCode);
    }

    @Override
    protected void prefillHeader() {
        super.prefillHeader();
        // After the base prefill, the store defaults to the user's store from Globals, so a
        // position can be selected without first choosing a store.
        header.Store_ID = Globals.UserStore_ID;
        header.StoreCode = Globals.UserStoreCode;
    }

    @Override
    protected boolean validateBeforeSave() {
        // The checks run only if the base validation passed. All three are checked, each with its
        // own toast, so a header lacking both positions produces two toasts.
        boolean lResult = super.validateBeforeSave();
        if (lResult) {
            if (header.Store_ID.isEmpty()) {
                toast(R.string.message_alert_store_not_entered);
                lResult = false;
            }
            if (header.StorePositionFrom_ID.isEmpty()) {
                toast(R.string.message_alert_storepositionfrom_not_entered);
                lResult = false;
            }
            if (header.StorePositionTo_ID.isEmpty()) {
                toast(R.string.message_alert_storepositionto_not_entered);
                lResult = false;
            }
        }
        // Refocuses the barcode field whether or not validation passed.
        focusBarcode();
        return lResult;
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        lblStoreValue = (TextView) findViewById(R.id.lblStoreValue);
        lblStorePositionFromValue = (TextView) findViewById(R.id.lblStorePositionFromValue);
        lblStorePositionToValue = (TextView) findViewById(R.id.lblStorePositionToValue);
        edBarcode = (EditText) findViewById(R.id.edBarcode);
        // A scan is tried as a store barcode first, then as a position barcode. isEnter and text
        // are inherited from Globals.TextViewOnEditorActionListenerDoOnEnter and read after its
        // onEditorAction runs.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty()) {
                    String lStore_ID;
                    String lStorePosition_ID;

                    lStore_ID = Globals.getStoreIDFromBarcode(text);
                    lStorePosition_ID = Globals.getStorePositionIDFromBarcode(text);

                    if (!lStore_ID.isEmpty()) {
                        getStoreInfo(lStore_ID);
                    } else if (!lStorePosition_ID.isEmpty()) {
                        // No target is set here, so StorePositionInfoCallback fills the source if
                        // it is empty and the target otherwise.
                        getStorePositionInfo(lStorePosition_ID);
                    } else {
                        toast(R.string.error_barcode_not_recognized);
                    }
                    // The field is emptied after every Enter with text, recognized or not, ready
                    // for the next scan.
                    v.setText("");

                }
                // Returns true for every editor action, consuming it.
                return true;
            }
        });

        View pnStore = findViewById(R.id.pnStore);
        pnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh selection object is made for each click; Globals.IntentParams is shared,
                // so it is cleared before the new parameters go in.
                rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                Intent lIntent = new Intent(TransferWholePositionContentsDetailActivity.this, StoreSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                startActivityForResult(lIntent, Globals.REQUEST_STORE_FROM);
            }
        });
        // A long press on the panel opens the Clear menu built in onCreateContextMenu.
        registerForContextMenu(pnStore);

        View pnStorePositionFrom = findViewById(R.id.pnStorePositionFrom);
        pnStorePositionFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a position needs a store, whose ID is passed to the selection screen;
                // without a store the user gets a toast instead.
                if (!header.Store_ID.isEmpty()) {
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent lIntent = new Intent(TransferWholePositionContentsDetailActivity.this, StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, header.Store_ID);
                    startActivityForResult(lIntent, Globals.REQUEST_STOREPOSITION_FROM);
                } else {
                    toast(R.string.message_alert_store_not_entered);
                }
            }
        });
        registerForContextMenu(pnStorePositionFrom);

        View pnStorePositionTo = findViewById(R.id.pnStorePositionTo);
        pnStorePositionTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!header.Store_ID.isEmpty()) {
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");
                    Intent lIntent = new Intent(TransferWholePositionContentsDetailActivity.this, StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, header.Store_ID);
                    startActivityForResult(lIntent, Globals.REQUEST_STOREPOSITION_TO);
                } else {
                    toast(R.string.message_alert_store_not_entered);
                }
            }
        });
        registerForContextMenu(pnStorePositionTo);

        // Focus starts on the barcode field so scanning can begin at once.
        focusBarcode();
    }


}
