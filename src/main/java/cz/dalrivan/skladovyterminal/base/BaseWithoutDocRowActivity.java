/*
 * Backs a screen for editing one warehouse document row (a DocDetailRow) that an earlier screen
 * placed in Globals.IntentParams. The user fills the source and target store, store positions,
 * store card, batch, serial numbers and quantity, either by tapping a panel that opens a selection
 * screen or by scanning a barcode. Each choice starts an asynchronous REST lookup whose callback
 * writes the row's new_* working fields, redraws the screen with updateVisuals and moves focus
 * with focusBarcode. OK runs a chain of checks and then asks the server for the available
 * quantity. If enough is available, the working fields are copied into the row, the row is added
 * to its header and the header is uploaded through TemporaryStorage, and any upload failure
 * restores the row. Subclasses adjust this behaviour through the overridable hooks and factory
 * methods.
 */
package cz.dalrivan.skladovyterminal.base;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals.DocumentType;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.models.Models.AvailableQuantity;
import cz.dalrivan.skladovyterminal.models.Models.DocDetailRow;
import cz.dalrivan.skladovyterminal.models.Models.RollSelectionInfo;
import cz.dalrivan.skladovyterminal.models.Models.StoreBatchInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StoreCardInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StoreInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StorePositionInfoHeader;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;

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

/**
 * Abstract base for the row-editing screens. A subclass must supply getDocumentType and can change
 * validation, barcode handling and the availability request by overriding the protected hooks.
 */
public abstract class BaseWithoutDocRowActivity extends BaseScreenActivity
{
    /**
     * The row being edited, shared with the calling screen through the global parameter map.
     * Lookups write only its new_* working fields until appendRow copies them over with
     * helpFieldsToMainFields.
     */
    protected DocDetailRow row;
    /**
     * Created just before each selection screen starts and put into IntentParams. onActivityResult
     * reads its ID after RESULT_OK, so the same object carries the chosen value back. It is reset
     * to null after every result.
     */
    protected RollSelectionInfo rollSelectionInfo = null;
    protected EditText edBarcode;
    protected EditText edQuantity;
    protected Button btnOK;
    protected Button btnCancel;
    protected TextView lblStoreFromValue;
    protected TextView lblStoreToValue;
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected View pnPositionFrom;
    protected TextView lblPositionFromValue;
    protected View pnPositionTo;
    protected TextView lblPositionToValue;
    protected View pnBatch;
    protected TextView lblBatchValue;
    protected ImageView ivStoreCardInfo;
    protected View pnStoreCard;
    protected View pnStoreFrom;
    protected View pnStoreTo;
    protected View pnSerNums;
    protected TextView lblSerNumsPick;
    protected TextView lblUnit;

    /**
     * Set by onActivityResult to "SPF" or "SPT" before a position lookup so the callback knows
     * which side to fill. It stays empty for scanned barcodes, in which case the document type
     * decides the side.
     */
    private String mPositionTarget = "";
    /**
     * Same role as mPositionTarget, but for store lookups ("STF" or "STT"). It is reset only after
     * a response that has a body.
     */
    private String mStoreTarget = "";

    /**
     * Id of the panel whose context menu opened last. onContextItemSelected receives only the menu
     * item, so it uses this id to know which field to clear.
     */
    private int contextMenuViewId;
    /**
     * Module code taken from the intent parameters and sent with every store card lookup.
     */
    private String moduleId = "";

    /**
     * Hook, true by default. When a subclass returns false, scanned position barcodes are not
     * looked up and the position-from check on OK is skipped.
     */
    protected boolean enterPosition() {
        return true;
    }

    /**
     * Hook, true by default. When false, scanned batch barcodes fall through to a store card
     * lookup and the missing-batch check on OK is skipped.
     */
    protected boolean enterBatchAndSerNumber() {
        return true;
    }

    protected abstract DocumentType getDocumentType();
    /**
     * Hook used only when a batch-kept card has no batch. When it returns true (the default), OK
     * is blocked. When false, the user is asked to confirm instead, provided the card has a batch
     * structure.
     */
    protected boolean requireStoreBatchEntering() {
        return true;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_row;
    }

    public String getModuleID() {
        return moduleId;
    }

    /**
     * Reads the row from the shared map, wires every panel, field and button, copies stores from
     * the header's last row for a new row, and draws the screen once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every listener below dereferences row, so a missing row closes the screen before any
        // view is wired.
        row = (DocDetailRow) Globals.IntentParams.get("row");
        if (row == null) {
            finish();
            return;
        }
        moduleId = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_MODULE_CODE);

        edBarcode = (EditText)findViewById(R.id.edBarcode);
        // On Enter with text, the barcode field is emptied and the scan is sent to the matching
        // parser.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The superclass call fills isEnter and text, which the check below reads.
                super.onEditorAction(textView, actionId, event);

                if (isEnter && !text.isEmpty()) {
                    String theBarcode = text;
                    // The field is emptied before processing, so the next scan starts clean even
                    // when the lookup fails.
                    textView.setText("");

                    // Lets a subclass take over a scan entirely. Returning true skips the default
                    // 1D and 2D handling.
                    if (beforeProcessBarcode(theBarcode)) return true;

                    // The "SC_EAN:" prefix marks a multi-part code carrying card, batch, unit and
                    // quantity. Any other text is treated as a single identifier.
                    if (theBarcode.startsWith("SC_EAN:"))
                        process2DBarcode(theBarcode);
                    else process1DBarcode(theBarcode);
                }
                return true;
            }
        });

        edQuantity = (EditText)findViewById(R.id.edQuantity);
        lblStoreFromValue = (TextView)findViewById(R.id.lblStoreFromValue);
        lblStoreToValue = (TextView)findViewById(R.id.lblStoreToValue);
        lblStoreCardCodeValue = (TextView)findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView)findViewById(R.id.lblStoreCardNameValue);
        lblPositionFromValue = (TextView)findViewById(R.id.lblPositionFromValue);
        lblPositionToValue = (TextView)findViewById(R.id.lblPositionToValue);
        lblBatchValue = (TextView)findViewById(R.id.lblBatchValue);
        lblSerNumsPick = (TextView)findViewById(R.id.lblSerNumsPick);

        lblUnit = (TextView)findViewById(R.id.lblUnit);

        ivStoreCardInfo = (ImageView)findViewById(R.id.ivStoreCardInfo);

        pnStoreFrom = findViewById(R.id.pnStoreFrom);
        // Opens the store list for the source store. The request code lets onActivityResult route
        // the result to the source side.
        pnStoreFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollSelectionInfo = new RollSelectionInfo("STF", null, "");

                Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                        StoreSelectionActivity.class);
                // The map is cleared first so values left over from earlier screens do not reach
                // the selection screen.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivityForResult(intent, Globals.REQUEST_STORE_FROM);
            }
        });
        // A long press on a panel shows the single "clear" item built in onCreateContextMenu.
        registerForContextMenu(pnStoreFrom);

        pnStoreTo = findViewById(R.id.pnStoreTo);
        // Mirror of the source-store panel, but routed to the target store through
        // REQUEST_STORE_TO.
        pnStoreTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollSelectionInfo = new RollSelectionInfo("STT", null, "");

                Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                        StoreSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivityForResult(intent, Globals.REQUEST_STORE_TO);
            }
        });
        registerForContextMenu(pnStoreTo);

        pnStoreCard = findViewById(R.id.pnStoreCard);
        // Opens the store card list. The chosen ID comes back through onActivityResult and is
        // looked up as an ID, not as a barcode.
        pnStoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollSelectionInfo = new RollSelectionInfo("SC", null, "");

                Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                        StoreCardSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivityForResult(intent, Globals.REQUEST_STORECARD);
            }
        });
        registerForContextMenu(pnStoreCard);

        // This icon is looked up with a null check, so layouts without it are tolerated. A tap
        // shows stock for the chosen card and does nothing until a card is set.
        if (ivStoreCardInfo != null) {
            ivStoreCardInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!row.new_StoreCard_ID.isEmpty()) {
                        Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                                AvailableInStockActivity.class);
                        Globals.IntentParams.clear();
                        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);

                        // Request code 12 has no branch in onActivityResult, so returning from the
                        // stock screen only resets rollSelectionInfo and moves focus.
                        startActivityForResult(intent, 12);
                    }
                }
            });
        }

        pnBatch = findViewById(R.id.pnBatch);
        pnBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The batch list is filtered by card, source store and, for logistic stores,
                // source position, so each of these must be set first. The first missing one is
                // reported.
                if (row.new_StoreCard_ID.isEmpty())
                    toast(R.string.error_storecard_not_entered);
                else if (row.new_StoreFrom_ID.isEmpty())
                    toast(R.string.error_store_from_not_entered);
                else if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty())
                    toast(R.string.error_position_from_not_entered);
                else {
                    rollSelectionInfo = new RollSelectionInfo("SB", null, "");

                    Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                            StoreBatchSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.new_StorePositionFrom_ID);

                    startActivityForResult(intent, Globals.REQUEST_STOREBATCH);
                }
            }
        });
        registerForContextMenu(pnBatch);

        // The serial-number panel is optional in the layout. Every use of it and of its label is
        // guarded against null.
        pnSerNums = findViewById(R.id.pnSerNums);
        if (pnSerNums != null) {
            pnSerNums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pick screen receives the row object itself and the document type. On
                    // return, onActivityResult only redraws, which updates the picked count.
                    if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
                        toast(R.string.error_position_from_not_entered);
                    } else {
                        Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                                BaseSernumsPickActivity.class);
                        Globals.IntentParams.clear();
                        Globals.IntentParams.put("row", row);
                        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_DOCUMENTTYPE, getDocumentType());

                        startActivityForResult(intent, Globals.REQUEST_SERNUMS);
                    }
                }
            });
        }

        pnPositionFrom = findViewById(R.id.pnPositionFrom);
        pnPositionFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A source position can only be chosen inside a source store. Card and batch IDs,
                // possibly empty, are passed along to narrow the list.
                if (row.new_StoreFrom_ID.isEmpty())
                    toast(R.string.error_store_from_not_entered);
                else {
                    rollSelectionInfo = new RollSelectionInfo("SPF", null, "");

                    Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                            StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_ID, row.new_StoreBatch_ID);

                    startActivityForResult(intent, Globals.REQUEST_STOREPOSITION_FROM);
                }
            }
        });
        registerForContextMenu(pnPositionFrom);

        pnPositionTo = findViewById(R.id.pnPositionTo);
        pnPositionTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A target position needs the target store. Only the store ID is passed here,
                // unlike the source side.
                if (row.new_StoreTo_ID.isEmpty())
                    toast(R.string.error_store_to_not_entered);
                else {
                    rollSelectionInfo = new RollSelectionInfo("SPT", null, "");

                    Intent intent = new Intent(BaseWithoutDocRowActivity.this,
                            StorePositionSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreTo_ID);

                    startActivityForResult(intent, Globals.REQUEST_STOREPOSITION_TO);
                }
            }
        });
        registerForContextMenu(pnPositionTo);

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateWhenOKClicked();
            }
        });

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-cancelable dialog means the user must answer. "Yes" resets the row's
                // working fields through initHelpFields and finishes without setting a result.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseWithoutDocRowActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_close_no_save);
                builder.setMessage(R.string.message_alert_close_item_no_save);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        row.initHelpFields();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        // Parses the text on every edit into new_UnitQuantity. On a parse error the previous value
        // stays and a toast appears. Because updateVisuals calls setText, this watcher also runs
        // after every redraw.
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

        edQuantity.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                super.onEditorAction(textView, actionId, event);

                // Enter in the quantity field moves focus to OK and hides the keyboard, so one
                // more tap confirms the row.
                if (isEnter && !text.isEmpty()) {
                    btnOK.requestFocus();
                    hideKeyboard();
                }
                return true;
            }
        });

        edQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus redraws, which rewrites the quantity with getNumberFormatString.
                if (!hasFocus) updateVisuals();
            }
        });

        edQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // For a new row in a header that already has rows, the source and target stores are copied
        // from the last row. For example, with three rows, index 2 is used. Positions, card and
        // batch are not copied.
        if (row.IsNew && row.header.rows.size() > 0) {
            DocDetailRow lastRow = row.header.rows.get(row.header.rows.size() - 1);

            row.new_StoreFrom_ID = lastRow.StoreFrom_ID;
            row.new_StoreFromCode = lastRow.StoreFromCode;
            row.new_StoreFromIsLogistic = lastRow.StoreFromIsLogistic;

            row.new_StoreTo_ID = lastRow.StoreTo_ID;
            row.new_StoreToCode = lastRow.StoreToCode;
            row.new_StoreToIsLogistic = lastRow.StoreToIsLogistic;
        }

        updateVisuals();
    }

    /**
     * Default hook that never consumes a scan.
     */
    protected boolean beforeProcessBarcode(String theBarcode) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Globals.REQUEST_STORE_FROM) {
                mStoreTarget = "STF";
                getStoreInfo(rollSelectionInfo.ID);
            }

            if (requestCode == Globals.REQUEST_STORE_TO) {
                mStoreTarget = "STT";
                getStoreInfo(rollSelectionInfo.ID);
            }

            if (requestCode == Globals.REQUEST_STORECARD)
                getStoreCardInfo(rollSelectionInfo.ID, "true");

            if (requestCode == Globals.REQUEST_STOREBATCH)
                getStoreBatchInfo(rollSelectionInfo.ID);

            if (requestCode == Globals.REQUEST_STOREPOSITION_FROM) {
                mPositionTarget = "SPF";
                getStorePositionInfo(rollSelectionInfo.ID);
            }

            if (requestCode == Globals.REQUEST_STOREPOSITION_TO) {
                mPositionTarget = "SPT";
                getStorePositionInfo(rollSelectionInfo.ID);
            }

            if (requestCode == Globals.REQUEST_SERNUMS) {
                updateVisuals();
            }
        }
        // The reset and refocus run for every result, including cancelled ones and unknown request
        // codes.
        rollSelectionInfo = null;
        focusBarcode();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_item_no_save);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BaseWithoutDocRowActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, R.string.clear);
        contextMenuViewId = v.getId();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            switch (contextMenuViewId) {
                case R.id.pnStoreFrom:
                    row.new_StoreFrom_ID = "";
                    row.new_StoreFromCode = "";
                    row.new_StoreFromIsLogistic = false;
                    break;
                case R.id.pnStoreTo:
                    row.new_StoreTo_ID = "";
                    row.new_StoreToCode = "";
                    row.new_StoreToIsLogistic = false;
                    break;
                case R.id.pnStoreCard:
                    row.new_StoreCard_ID = "";
                    row.new_StoreCardCode = "";
                    row.new_StoreCardName = "";
                    break;
                case R.id.pnPositionFrom:
                    row.new_StorePositionFrom_ID = "";
                    row.new_StorePositionFromCode = "";
                    break;
                case R.id.pnPositionTo:
                    row.new_StorePositionTo_ID = "";
                    row.new_StorePositionToCode = "";
                    break;
                case R.id.pnBatch:
                    row.new_StoreBatch_ID = "";
                    row.new_StoreBatchName = "";
                    break;
            }
            updateVisuals();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
    }

    /**
     * Copies the working fields into the labels and sets which panels are shown. Position panels
     * appear only for logistic stores, the batch panel only for batch-kept cards, and the serial
     * panel only for serial-number cards.
     */
    protected void updateVisuals() {
        lblStoreCardCodeValue.setText(row.new_StoreCardCode);
        lblStoreCardNameValue.setText(row.new_StoreCardName);
        lblStoreFromValue.setText(row.new_StoreFromCode);
        lblStoreToValue.setText(row.new_StoreToCode);
        lblPositionFromValue.setText(row.new_StorePositionFromCode);
        if (row.new_StoreFromIsLogistic)
            pnPositionFrom.setVisibility(View.VISIBLE);
        else
            pnPositionFrom.setVisibility(View.GONE);

        lblPositionToValue.setText(row.new_StorePositionToCode);
        if (row.new_StoreToIsLogistic)
            pnPositionTo.setVisibility(View.VISIBLE);
        else
            pnPositionTo.setVisibility(View.GONE);

        lblBatchValue.setText(row.new_StoreBatchName);
        // category 2: store card kept in batches
        if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches)
            pnBatch.setVisibility(View.VISIBLE);
        else
            pnBatch.setVisibility(View.GONE);

        // Shows the picked serial count against the integer part of the quantity. For example, 3
        // picked with quantity 5.7 passes 3 and 5, because intValue truncates.
        if (lblSerNumsPick != null)
            lblSerNumsPick.setText(String.format(Locale.getDefault(),
                    getString(R.string.sernums_pick),
                    row.sernums.size(),
                    row.new_UnitQuantity.intValue()));
        if (pnSerNums != null) {
            // category 1: store card with serial numbers
            if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers)
                pnSerNums.setVisibility(View.VISIBLE);
            else
                pnSerNums.setVisibility(View.GONE);
        }

        lblUnit.setText(row.new_UnitCode);

        // Reformats the quantity with the overridable format string. This setText fires the text
        // watcher, which parses the formatted text back into the row.
        edQuantity.setText(String.format(Locale.getDefault(), getNumberFormatString(), row.new_UnitQuantity));
    }

    /**
     * Hook, true by default. When false, OK rejects a card already present on another row of the
     * same header.
     */
    protected Boolean isDuplicateRowOfSameStoreCardAllowed() {
        return true;
    }

    /**
     * Hook, false by default, so a quantity of zero is rejected. When true, only negative
     * quantities are rejected.
     */
    protected Boolean isZeroQuantityAllowed() {
        return false;
    }

    /**
     * Both the request and its callback come from overridable factories, so a subclass can change
     * what is checked and how the answer is handled.
     */
    private void callAvailableQuantity() {
        showProgress(true);
        Call<AvailableQuantity> call = getWithoutDocRowCheckAvailabilityResponseCall(row);
        call.enqueue(getAvailableQuantityCallbackObject());
    }

    protected String getNumberFormatString() {
        return getString(R.string.quantity_format);
    }

    /**
     * Runs the checks in a fixed order. The first failure shows a toast and moves focus, and only
     * when every check passes is the server asked about availability. The source store is required
     * only while its panel is shown. Transfers also need a target store that differs from the
     * source and, for a logistic target, a target position.
     */
    protected void validateWhenOKClicked() {
        if (row.new_StoreFrom_ID.isEmpty()
                && pnStoreFrom.getVisibility() == View.VISIBLE) {
            toast(R.string.error_store_from_not_entered);
            edBarcode.requestFocus();
        }
        else if (getDocumentType() == DocumentType.dtTransfer
                && row.new_StoreTo_ID.isEmpty()) {
            toast(R.string.error_store_to_not_entered);
            edBarcode.requestFocus();
        }
        else if (getDocumentType() == DocumentType.dtTransfer
                && row.new_StoreTo_ID.equals(row.new_StoreFrom_ID)) {
            toast(R.string.error_store_from_store_to_equal);
            edBarcode.requestFocus();
        }
        else if (enterPosition()
                && row.new_StoreFromIsLogistic
                && row.new_StorePositionFrom_ID.isEmpty()) {
            toast(R.string.error_position_from_not_entered);
            edBarcode.requestFocus();
        }
        else if (getDocumentType() == DocumentType.dtTransfer
                && row.new_StoreToIsLogistic
                && row.new_StorePositionTo_ID.isEmpty()) {
            toast(R.string.error_position_to_not_entered);
            edBarcode.requestFocus();
        }
        else if (row.new_StoreCard_ID.isEmpty()) {
            toast(R.string.error_storecard_not_entered);
            edBarcode.requestFocus();
        }
        else {
            // Compares the saved card ID (StoreCard_ID) of the other rows with this row's new
            // card. The identity test skips the row itself when it is already in the list.
            if (!isDuplicateRowOfSameStoreCardAllowed()) {
                for (DocDetailRow item : row.header.rows) {
                    if (item != row && item.StoreCard_ID.equals(row.new_StoreCard_ID)) {
                        toast(R.string.error_multiple_rows_with_same_storecard);
                        edBarcode.requestFocus();
                        return;
                    }
                }
            }

            // batchConfirm is true when batches are in use, the card is batch-kept and no batch is
            // chosen. It then blocks OK if a batch is required, blocks it if the card has no batch
            // structure, and otherwise triggers a confirmation dialog.
            boolean batchConfirm = (enterBatchAndSerNumber() && row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches
                    && row.new_StoreBatch_ID.isEmpty());

            if (batchConfirm && requireStoreBatchEntering()) {
                toast(R.string.error_batch_not_entered);
                focusBarcode();
            }
            else if (batchConfirm && !row.new_HasStoreBatchStructure) {
                toast(R.string.error_no_storebatch_structure);
                focusBarcode();
            }
            else {
                // With the defaults, a quantity of 0 gives error_quantity_zero_or_negative. With
                // zero allowed, 0 passes and only a value such as -1 fails.
                if (isZeroQuantityAllowed()) {
                    if (row.new_UnitQuantity.signum() < 0) {
                        toast(R.string.error_quantity_negative);
                        edQuantity.requestFocus();
                        return;
                    }
                }
                else {
                    if (row.new_UnitQuantity.signum() <= 0) {
                        toast(R.string.error_quantity_zero_or_negative);
                        edQuantity.requestFocus();
                        return;
                    }
                }

                // A missing batch that is allowed still needs an explicit "yes" before
                // availability is checked. "No" leaves the screen unchanged.
                if (batchConfirm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(R.string.title_alert_no_storebatch);
                    builder.setMessage(R.string.message_alert_no_storebatch);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callAvailableQuantity();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                } else {
                    callAvailableQuantity();
                }
            }
        }
    }

    /**
     * Asks the Globals helpers what kind of identifier the scan holds and uses the first non-empty
     * one, in the order store, card, position, batch. Position and batch are considered only when
     * their hooks allow it. Anything unrecognised is sent as a raw code to the store card lookup
     * with "false", meaning it is not an ID.
     */
    private void process1DBarcode(String theBarcode) {
        String theStoreID = Globals.getStoreIDFromBarcode(theBarcode);
        String theStoreCardID = Globals.getStoreCardIDFromBarcode(theBarcode);
        String thePositionID = Globals.getStorePositionIDFromBarcode(theBarcode);
        String theBatchID = Globals.getStoreBatchIDFromBarcode(theBarcode);

        // A scanned store leaves mStoreTarget empty, so StoreInfoCallback picks the side from the
        // document type and the stores already filled.
        if (!theStoreID.isEmpty())
            getStoreInfo(theStoreID);
        else if (!theStoreCardID.isEmpty())
            getStoreCardInfo(theStoreCardID, "true");
        else if (enterPosition() && !thePositionID.isEmpty())
            getStorePositionInfo(thePositionID);
        else if (enterBatchAndSerNumber() && !theBatchID.isEmpty()) {
            getStoreBatchInfo(theBatchID);
        }
        else
            getStoreCardInfo(theBarcode, "false");
    }

    /**
     * Splits the scan on ';' and requires at least four parts. Parts beyond the fourth are
     * ignored. Each part yields its value only when ':' splits it into exactly two pieces,
     * otherwise an empty string. For example, "SC_EAN:X1;b:L7;u:PCS;q:2.5" gives card X1, batch
     * L7, unit PCS and quantity 2.5, while a value that itself contains ':' is read as empty.
     */
    private void process2DBarcode(String theBarcode) {
        // SC_EAN:<store card code>;<batch>;<unit>;<quantity>, each part as key:value
        String[] theArr = theBarcode.split(";");
        if (theArr.length < 4) {
            // The message shows how many parts were found and the four expected. Nothing is looked
            // up in this case.
            toast(String.format(Locale.getDefault(), getString(R.string.error_wrong_code_parts_count), theArr.length, 4), false);
        }
        else {
            String theStoreCardCode = "";
            if (theArr[0].split(":").length == 2) theStoreCardCode = theArr[0].split(":")[1].trim();

            String theBatchName = "";
            if (theArr[1].split(":").length == 2) theBatchName = theArr[1].split(":")[1].trim();

            String theUnitCode = "";
            if (theArr[2].split(":").length == 2) theUnitCode = theArr[2].split(":")[1].trim();

            BigDecimal theQuantity;
            try {
                // An unparsable or missing quantity becomes zero rather than aborting the scan.
                // BigDecimal.valueOf goes through Double.toString, so 2.5 stays 2.5.
                theQuantity = theArr[3].split(":").length == 2 ? BigDecimal.valueOf(Double.parseDouble(theArr[3].split(":")[1])) : BigDecimal.ZERO;
            } catch (NumberFormatException e) {
                theQuantity = BigDecimal.ZERO;
            }
            getStoreCardInfo2DBarcode(theStoreCardCode, theBatchName, theUnitCode, theQuantity);
        }
    }

    /**
     * Looks up a store by ID. Which side it fills depends on mStoreTarget and the document type,
     * handled in StoreInfoCallback.
     */
    private void getStoreInfo(String storeId) {
        showProgress(true);

        Call<StoreInfoHeader> call = RESTConnection.getService().storeInfo(storeId);
        call.enqueue(new StoreInfoCallback());
    }

    /**
     * Protected, and its callback comes from getStorePositionInfoCallback, so a subclass can
     * replace how a position response is applied.
     */
    protected void getStorePositionInfo(String thePositionID) {
        showProgress(true);

        Call<StorePositionInfoHeader> call = RESTConnection.getService().storePositionInfo(thePositionID, "false");
        call.enqueue(getStorePositionInfoCallback());
    }

    protected StorePositionInfoCallback getStorePositionInfoCallback() {
        return new StorePositionInfoCallback();
    }

    /**
     * The code is percent-encoded with URLEncoder before being sent, so for example "A/B 1"
     * becomes "A%2FB+1". isStoreCardId is "true" for IDs from the selection screen and "false" for
     * raw scanned codes.
     */
    private void getStoreCardInfo(String theBarcode, String isStoreCardId) {
        showProgress(true);
        Call<StoreCardInfoHeader> call = null;
        try {
            call = RESTConnection.getService().storeCardInfo(getModuleID(),
                    URLEncoder.encode(theBarcode, StandardCharsets.UTF_8.name()),
                    isStoreCardId,
                    "false");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        call.enqueue(new StoreCardInfoCallback());
    }

    /**
     * Looks up the card by the code from a 2D scan. The callback keeps the scan's batch, unit and
     * quantity until the card and its units are known.
     */
    private void getStoreCardInfo2DBarcode(String theStoreCardCode,
                                           String theBatchName,
                                           String theUnitCode,
                                           BigDecimal theQuantity) {
        showProgress(true);
        Call<StoreCardInfoHeader> call;
        try {
            call = RESTConnection.getService().storeCardInfo(getModuleID(),
                    URLEncoder.encode(theStoreCardCode, StandardCharsets.UTF_8.name()),
                    "false", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            call = null;
        }
        call.enqueue(new StoreCardInfo2DBarcodeCallback(theBatchName, theUnitCode, theQuantity));
    }

    /**
     * Looks up a batch by name within one card, the form used by 2D scans. Only '/' is escaped, so
     * "L/01" is sent as "L%2F01".
     */
    protected void getStoreBatchInfo(String theBatchName, String theStoreCardID) {
        showProgress(true);

        Call<StoreBatchInfoHeader> call = RESTConnection.getService()
                .storeBatchInfo(theBatchName.replaceAll("/", "%2F"), theStoreCardID);
        call.enqueue(new StoreBatchInfoCallback());
    }

    /**
     * Looks up a batch by ID, from a 1D scan or a selection result. The response also sets the
     * card.
     */
    private void getStoreBatchInfo(String theBatchID) {
        showProgress(true);

        Call<StoreBatchInfoHeader> call = RESTConnection.getService().storeBatchInfo(theBatchID);
        call.enqueue(new StoreBatchInfoCallback());
    }

    /**
     * Walks the fields in this order: source store, target store, card, batch, source position,
     * target position. Focus stays on the barcode field while any shown field in that chain is
     * empty, and moves to the quantity field once all are set. For example, with the source store
     * set, the target panel hidden and the card panel shown but empty, the barcode field keeps
     * focus. The keyboard is hidden either way.
     */
    private void focusBarcode() {
        if (!row.new_StoreFrom_ID.isEmpty() || pnStoreFrom.getVisibility() != View.VISIBLE) {
            if (pnStoreTo.getVisibility() != View.VISIBLE || !row.new_StoreTo_ID.isEmpty()) {
                if (!row.new_StoreCard_ID.isEmpty() || pnStoreCard.getVisibility() != View.VISIBLE) {
                    if (!(row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches && row.new_StoreBatch_ID.isEmpty() && pnBatch.getVisibility() == View.VISIBLE)) {
                        if (pnPositionFrom.getVisibility() == View.VISIBLE && row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) edBarcode.requestFocus();
                        else {
                            if (pnPositionTo.getVisibility() == View.VISIBLE && row.new_StoreToIsLogistic && row.new_StorePositionTo_ID.isEmpty()) edBarcode.requestFocus();
                            else
                                edQuantity.requestFocus();
                        }
                    } else
                        edBarcode.requestFocus();
                } else
                    edBarcode.requestFocus();
            } else
                edBarcode.requestFocus();
        } else
            edBarcode.requestFocus();
        hideKeyboard();
    }

    /**
     * Converts a quantity given in another unit into the row's main unit. new_StoreCardUnits is a
     * ';'-separated list of "unit:rate" entries, and the unit must appear in it as ";unit:". An
     * unknown unit only produces an alert and a refocus.
     */
    private void setQuantityInNewUnit(String theUnitCode, BigDecimal theQuantity) {
        if (!row.new_StoreCardUnits.contains(";" + theUnitCode + ":")) {
            showAlert(String.format(Locale.getDefault(), getString(R.string.error_article_doesnt_have_this_unit),
                    row.new_StoreCardName,
                    theUnitCode), getString(R.string.error), false);
            focusBarcode();
        }
        else {
            if (!row.new_UnitCode.equals(theUnitCode)) // not in main unit
            {
                for (String unitWithRate : row.new_StoreCardUnits.split(";")) {
                    String unitName = unitWithRate.split(":").length == 2 ? unitWithRate.split(":")[0] : "";
                    if (!unitName.isEmpty() && unitName.equals(theUnitCode)) {
                        try {
                            BigDecimal unitRate = BigDecimal.valueOf(Double.parseDouble(unitWithRate.split(":")[1]));

                            // The result is quantity × unit rate ÷ main-unit rate, rounded up to
                            // three decimals. For example, 2 in a unit of rate 12 with main rate 1
                            // gives 24.000, and 1 in a unit of rate 1 with main rate 3 gives
                            // 0.333… rounded up to 0.334. If the rate cannot be parsed, an alert
                            // appears and the quantity is left unchanged.
                            row.new_UnitQuantity = theQuantity
                                    .multiply(unitRate)
                                    .divide(row.new_UnitRate, 3, RoundingMode.CEILING);
                        } catch (NumberFormatException e) {
                            showAlert(getString(R.string.error_cannot_calculate_new_quantity),
                                    getString(R.string.error), false);
                        }
                        break;
                    }
                }
            }
            else // in main unit
                row.new_UnitQuantity = theQuantity;
            updateVisuals();
            focusBarcode();
        }
    }

    /**
     * Applies a store lookup to the row. The explicit target wins first, but a bill of delivery
     * always fills the source and a receipt card the target. Within a transfer, a second scanned
     * store goes to the target once the source is set. For example, scanning two store codes on a
     * transfer fills the source first and then the target.
     */
    private class StoreInfoCallback implements Callback<StoreInfoHeader> {
        @Override
        public void onFailure(Call<StoreInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<StoreInfoHeader> call, Response<StoreInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    StoreInfoHeader resp = response.body();
                    if (resp != null) {
                        if (mStoreTarget.equals("STF") || getDocumentType() == DocumentType.dtBillOfDelivery)
                            iFillStoreFrom(resp);
                        else if (mStoreTarget.equals("STT") || getDocumentType() == DocumentType.dtReceiptCard)
                            iFillStoreTo(resp);
                        else if (!row.new_StoreFrom_ID.isEmpty() && getDocumentType() == DocumentType.dtTransfer)
                            iFillStoreTo(resp);
                        else
                            iFillStoreFrom(resp);
                        // The target is cleared only after a response with a body, so a failed
                        // lookup keeps it for the next store result.
                        mStoreTarget = "";
                        updateVisuals();
                    }
                } else {
                    // The server's error body is shown as the alert text.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
            focusBarcode();
        }

        /**
         * A new source store invalidates the old source position, so both position fields are
         * emptied.
         */
        private void iFillStoreFrom(StoreInfoHeader resp) {
            row.new_StoreFrom_ID = resp.Store_ID;
            row.new_StoreFromCode = resp.StoreCode;
            row.new_StoreFromIsLogistic = resp.IsLogistic;
            // vynulovat pozice
            row.new_StorePositionFrom_ID = "";
            row.new_StorePositionFromCode = "";
        }

        private void iFillStoreTo(StoreInfoHeader resp) {
            row.new_StoreTo_ID = resp.Store_ID;
            row.new_StoreToCode = resp.StoreCode;
            row.new_StoreToIsLogistic = resp.IsLogistic;
            // vynulovat pozice
            row.new_StorePositionTo_ID = "";
            row.new_StorePositionToCode = "";
        }
    }

    /**
     * Public, with a protected constructor, so subclasses can extend it and hand it out through
     * getStorePositionInfoCallback. It chooses the side the same way as StoreInfoCallback, but
     * uses mPositionTarget and whether a source position is already set.
     */
    public class StorePositionInfoCallback implements Callback<StorePositionInfoHeader> {
        protected StorePositionInfoCallback() {

        }

        @Override
        public void onFailure(Call<StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<StorePositionInfoHeader> call, Response<StorePositionInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    StorePositionInfoHeader resp = response.body();
                    if (resp != null) {
                        if (mPositionTarget.equals("SPF") || getDocumentType() == DocumentType.dtBillOfDelivery)
                            iFillStorePositionFrom(resp);
                        else if (mPositionTarget.equals("SPT") || getDocumentType() == DocumentType.dtReceiptCard)
                            iFillStorePositionTo(resp);
                        else if (!row.new_StorePositionFrom_ID.isEmpty() && getDocumentType() == DocumentType.dtTransfer)
                            iFillStorePositionTo(resp);
                        else
                            iFillStorePositionFrom(resp);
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

        /**
         * Protected so a subclass can change how a source position is applied. If no source store
         * is set, the position's store and its logistic flag are adopted. If a different store is
         * set, the position is refused with an alert and nothing is written.
         */
        protected void iFillStorePositionFrom(StorePositionInfoHeader resp) {
            if (row.new_StoreFrom_ID.isEmpty()) {
                // dopsat sklad i logistiku
                row.new_StoreFrom_ID = resp.Store_ID;
                row.new_StoreFromCode = resp.StoreCode;
                row.new_StoreFromIsLogistic = resp.StoreIsLogistic;
            }
            // kontrola shody skladu
            else if (!resp.Store_ID.equals(row.new_StoreFrom_ID)) {
                showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
                return;
            }

            row.new_StorePositionFrom_ID = resp.StorePosition_ID;
            row.new_StorePositionFromCode = resp.StorePositionCode;
        }

        /**
         * Target-side twin of iFillStorePositionFrom: adopts the position's store when none is
         * set, and refuses a position from another store.
         */
        private void iFillStorePositionTo(StorePositionInfoHeader resp) {
            if (row.new_StoreTo_ID.isEmpty()) {
                // dopsat sklad i logistiku
                row.new_StoreTo_ID = resp.Store_ID;
                row.new_StoreToCode = resp.StoreCode;
                row.new_StoreToIsLogistic = resp.StoreIsLogistic;
            }
            // kontrola shody skladu
            else if (!resp.Store_ID.equals(row.new_StoreTo_ID)) {
                showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
                return;
            }

            row.new_StorePositionTo_ID = resp.StorePosition_ID;
            row.new_StorePositionToCode = resp.StorePositionCode;
        }
    }

    /**
     * Fills the card, category, batch-structure flag and main unit from a lookup by ID or raw
     * code. Any batch already chosen is cleared because it belonged to the previous card.
     */
    private class StoreCardInfoCallback implements Callback<StoreCardInfoHeader> {
           @Override
           public void onFailure(Call<StoreCardInfoHeader> call, Throwable t) {
               onRESTFailure(call, t, false);
               focusBarcode();
           }

           @Override
           public void onResponse(Call<StoreCardInfoHeader> call, Response<StoreCardInfoHeader> response) {
               showProgress(false);

               try {
                   if (response.isSuccessful()) {
                       StoreCardInfoHeader resp = response.body();
                       if (resp != null) {
                           row.new_StoreCard_ID = resp.StoreCard_ID;
                           row.new_StoreCardCode = resp.StoreCardCode;
                           row.new_StoreCardName = resp.StoreCardName;
                           row.new_StoreCardCategory = resp.StoreCardCategory;
                           row.new_HasStoreBatchStructure = resp.HasStoreBatchStructure;
                           row.new_UnitCode = resp.MainUnitCode;

                           row.new_StoreBatch_ID = "";
                           row.new_StoreBatchName = "";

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
     * Handles the card lookup for a 2D scan. Unlike the plain callback, it also stores the unit
     * list and main-unit rate, which setQuantityInNewUnit needs to convert the scanned quantity.
     */
    private class StoreCardInfo2DBarcodeCallback implements Callback<StoreCardInfoHeader> {
        String storeBatchName;
        String unit;
        BigDecimal quantity;

        StoreCardInfo2DBarcodeCallback(String theStoreBatchName, String theUnit, BigDecimal theQuantity) {
            storeBatchName = theStoreBatchName;
            unit = theUnit;
            quantity = theQuantity;
        }

        @Override
        public void onFailure(Call<StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<StoreCardInfoHeader> call, Response<StoreCardInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    StoreCardInfoHeader resp = response.body();
                    if (resp != null) {
                        row.new_StoreCard_ID = resp.StoreCard_ID;
                        row.new_StoreCardCode = resp.StoreCardCode;
                        row.new_StoreCardName = resp.StoreCardName;
                        row.new_StoreCardCategory = resp.StoreCardCategory;
                        row.new_StoreCardIsStockType = resp.StoreCardIsStockType;
                        row.new_StoreCardUnits = resp.StoreCardUnits;
                        row.new_UnitCode = resp.MainUnitCode;
                        row.new_UnitRate = resp.MainUnitRate;
                        row.new_HasStoreBatchStructure = resp.HasStoreBatchStructure;
                        // The batch of the previous card is cleared; the code's own batch follows.
                        row.new_StoreBatch_ID = "";
                        row.new_StoreBatchName = "";

                        // načtu šarži, pokud existuje
                        if (storeBatchName != null && !storeBatchName.isEmpty()) {
                            // getStoreBatchInfo je asynchronní, je potřeba dát setQuantityInNewUnit až do ní
                            getStoreBatchInfo(storeBatchName, row.new_StoreCard_ID);
                        }

                        // načtu zadané množství v nové jednotce
                        setQuantityInNewUnit(unit, quantity);

                        // Focus is moved once more after the quantity conversion has redrawn the
                        // screen.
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
     * Applies a batch lookup. The response also carries its store card, so scanning a batch alone
     * sets both the card and the batch.
     */
    private class StoreBatchInfoCallback implements Callback<StoreBatchInfoHeader> {
        @Override
        public void onFailure(Call<StoreBatchInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
            focusBarcode();
        }

        @Override
        public void onResponse(Call<StoreBatchInfoHeader> call, Response<StoreBatchInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    StoreBatchInfoHeader resp = response.body();
                    if (resp != null) {
                        row.new_StoreCard_ID = resp.StoreCard_ID;
                        row.new_StoreCardCode = resp.StoreCardCode;
                        row.new_StoreCardName = resp.StoreCardName;
                        row.new_StoreCardCategory = resp.StoreCardCategory;

                        row.new_StoreBatch_ID = resp.StoreBatch_ID;
                        row.new_StoreBatchName = resp.StoreBatchName;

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
     * Public, with a protected constructor, so subclasses can supply their own through
     * getAvailableQuantityCallbackObject. A body that passes isQuantityAvailable leads to
     * appendRow, and any other body goes to handleQuantityAvailableError. backupRow keeps a clone
     * so a failed upload can be undone.
     */
    public class AvailableQuantityCallback implements Callback<AvailableQuantity> {
        DocDetailRow backupRow;

        protected AvailableQuantityCallback() {

        }

        @Override
        public void onFailure(Call<AvailableQuantity> call, Throwable t) {
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<AvailableQuantity> call, Response<AvailableQuantity> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    AvailableQuantity resp = response.body();
                    if (resp != null) {
                        if (!isQuantityAvailable(resp)) {
                            handleQuantityAvailableError(resp);
                        }
                        else {
                            // upload item to TemporaryStorage
                            appendRow();
                        }
                    }
                }
                else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }
            catch (Throwable e) {
                onRESTFailure(call, e, false);
            }
        }

        /**
         * Protected so a subclass can react differently. The default shows the overridable message
         * and returns focus to the quantity field.
         */
        protected void handleQuantityAvailableError(AvailableQuantity resp) {
            showAlert(getQuantityAvailableErrorMessage(resp), getString(R.string.error), false);
            edQuantity.requestFocus();
        }

        /**
         * The row is cloned before helpFieldsToMainFields, so revertChanges can restore the state
         * from before the copy. A new row is added to the header's list, then the whole header is
         * uploaded. Success closes the screen with RESULT_OK. Every failure path calls
         * revertChanges before reporting the error.
         */
        protected void appendRow() {
            backupRow = row.clone();

            row.helpFieldsToMainFields();
            if (row.IsNew) row.header.rows.add(row);

            showProgress(true);
            TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
                @Override
                public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                    revertChanges();
                    onRESTFailure(call, t, false);
                }

                @Override
                public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                    showProgress(false);

                    try {
                        if (response.isSuccessful()) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            revertChanges();
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                    } catch (Throwable e) {
                        revertChanges();
                        onRESTFailure(call, e, false);
                    }
                }
            });
        }

        /**
         * Puts the backup where the row sits in the header's list and makes the backup the current
         * row. For a new row, the backup is then removed from the list again.
         */
        private void revertChanges() {
            int index = row.header.rows.indexOf(row);
            row.header.rows.set(index, backupRow);
            row = backupRow;
            if (row.IsNew) row.header.rows.remove(row);
        }
    }

    /**
     * Requires the available amount to be at least the requested quantity. compareTo ignores
     * scale, so available 5.0 against 5.000 passes, while 5 against 5.01 gives -1 and fails.
     */
    protected boolean isQuantityAvailable(AvailableQuantity resp) {
        return resp.Available.compareTo(row.new_UnitQuantity) > -1;
    }

    /**
     * The available amount is formatted as a double into the error text.
     */
    protected String getQuantityAvailableErrorMessage(AvailableQuantity model) {
        return getString(R.string.error_quantity_not_available, model.Available.doubleValue());
    }

    protected AvailableQuantityCallback getAvailableQuantityCallbackObject() {
        return new AvailableQuantityCallback();
    }

    /**
     * Builds the availability request from the row passed in rather than the field. Empty IDs for
     * the second document, batch and source position are sent as Globals.nullOID. The fifth
     * argument is the sign of the change from UnitQuantityOrig: original 4 and new 6 gives 1, new
     * 3 gives -1, and an unchanged quantity gives 0.
     */
    protected Call<Models.AvailableQuantity> getWithoutDocRowCheckAvailabilityResponseCall(DocDetailRow row) {
        return RESTConnection.getService().availableQuantity(
                row.new_StoreFrom_ID,
                row.new_StoreCard_ID,
                row.StoreDocument2_ID.isEmpty() ? Globals.nullOID : row.StoreDocument2_ID,
                row.new_UnitQuantity,
                row.new_UnitQuantity.subtract(row.UnitQuantityOrig).signum(),
                row.new_StoreBatch_ID.isEmpty() ? Globals.nullOID : row.new_StoreBatch_ID,
                row.new_StorePositionFrom_ID.isEmpty() ? Globals.nullOID : row.new_StorePositionFrom_ID);
    }
}
