/*
 * Edits a single document detail row of the input queue, taken from Globals.IntentParams under
 * "row", and saves it to temporary storage on the server. The user picks a store card by scanning
 * a barcode or from a selection screen, then enters a quantity and an ERR quantity. Pressing Enter
 * in the quantity field fetches a recommended position. Every widget writes into the row's new_*
 * fields, and updateVisuals redraws the screen from them. OK validates the row, checks the
 * available quantity for documents that have an ID, and commits the row into its header; if the
 * server rejects it, a clone restores the previous state.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import android.support.v7.app.AlertDialog;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen is bound to the one row held in the row field; the listeners, the callbacks and
 * updateVisuals all read and change that same object.
 */
public class DobrovskyInputQueueDocRowActivity extends BaseScreenActivity
{
    protected EditText edBarcode;
    protected EditText edQuantity;
    protected EditText edQuantityERR;

    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblRecommendedPositionValue;
    protected TextView lblUnit;
    protected TextView lblUnitERR;

    protected Button btnOK;
    protected Button btnCancel;

    //Parametr předaný z volající aktivity, obsahuje položku k editaci
    protected Models.DocDetailRow row;

    /**
     * Holds the id of the view whose context menu was opened last, because onContextItemSelected
     * receives only the menu item and needs this to decide what to clear.
     */
    private int contextMenuViewId;

    //Info předané z výběru ze seznamu
    protected Models.RollSelectionInfo rollSelectionInfo = null;

    /**
     * This module code is the first argument of every storeCardInfo request made by
     * getStoreCardInfo.
     */
    private String getModuleID ()
    {
        return Globals.MODULECODE_DOBR_InputQueue;
    }

    /**
     * Gives BaseScreenActivity the layout it uses for this screen's content area.
     */
    @Override
    protected int getContentAreaLayoutId ()
    {
        return R.layout.dobrovsky_content_input_queue_doc_row;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        //Načte položku k editaci
        row = (Models.DocDetailRow) Globals.IntentParams.get ("row");
        // Without a row there is nothing to edit, so the screen closes before any listener is
        // wired or updateVisuals runs, both of which dereference row.
        if (row == null)
        {
            finish ();
            return;
        }

        //EditText pro čárový kód
        edBarcode = (EditText) findViewById (R.id.edBarcode);
        // On Enter with non-empty text, the scanned text is tried first as an EAN; a non-empty ID
        // from getStoreCardIDFromBarcode is looked up with flag "true", otherwise the raw text is
        // sent with flag "false".
        edBarcode.setOnEditorActionListener (new Globals.TextViewOnEditorActionListenerDoOnEnter ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // The base listener's call fills the isEnter and text fields that are tested next.
                super.onEditorAction (v, actionId, event);
                if (isEnter && !text.isEmpty ())
                {
                    //Primárně zkusíme interpretovat EAN
                    String storeCardID = Globals.getStoreCardIDFromBarcode (text);

                    if (!storeCardID.isEmpty ())
                    {
                        getStoreCardInfo (storeCardID, "true");
                    }
                    else
                    {
                        getStoreCardInfo (text, "false");
                    }

                    //Vyprázdnění pole
                    v.setText ("");
                }
                // Returning true consumes every editor action, including non-Enter actions and
                // empty input, so the default keyboard action never runs here.
                return true;
            }
        });

        //EditTexty pro množství
        edQuantity = (EditText) findViewById (R.id.edQuantity);
        edQuantityERR = (EditText) findViewById (R.id.edQuantityERR);


        //Zobrazení položky pro editaci
        lblStoreCardCodeValue = (TextView) findViewById (R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) findViewById (R.id.lblStoreCardNameValue);
        lblRecommendedPositionValue = (TextView) findViewById (R.id.lblRecommendedPositionValue);
        lblUnit = (TextView) findViewById (R.id.lblUnit);
        lblUnitERR = (TextView) findViewById (R.id.lblUnitERR);

        //Výběr ze seznamu
        View pnStoreCard = findViewById (R.id.pnStoreCard);
        // A fresh RollSelectionInfo aimed at target "SC" is kept in the field and also handed over
        // through IntentParams, which are cleared first so older entries such as "row" are not
        // passed on; onResume inspects this same object when the screen returns.
        pnStoreCard.setOnClickListener (new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                rollSelectionInfo = new Models.RollSelectionInfo ("SC", null, "");

                //Spustíme aktivitu s výběrem skladové karty
                Intent intent = new Intent (DobrovskyInputQueueDocRowActivity.this, StoreCardSelectionActivity.class);
                Globals.IntentParams.clear ();
                Globals.IntentParams.put (Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                startActivity (intent);
            }
        });
        //Registrace kontextového menu
        registerForContextMenu (pnStoreCard);

        //Tlačítko OK
        btnOK = (Button) findViewById (R.id.btnOK);
        btnOK.setOnClickListener (new View.OnClickListener ()
        {
            // These fields carry state from onClick into the asynchronous callbacks: backupRow is
            // the clone taken just before committing, and sumQuantity is the total the
            // availability answer is compared against.
            private Models.DocDetailRow backupRow;
            private BigDecimal sumQuantity;

            private void saveRow ()
            {
                // The clone is taken before any field is changed, so revertChanges can restore
                // exactly the state the user saw before pressing OK.
                backupRow = row.clone ();
                row.Processed = true;
                // The recommended position is worked on in AuxText itself; keep it on commit.
                row.new_AuxText = row.AuxText;
                // This runs after Processed and new_AuxText are set, so the state sent to the
                // server below includes both.
                row.helpFieldsToMainFields ();

                // A new row joins its header's list only at this point; a row that is cancelled or
                // never committed stays out of the header.
                if (row.IsNew)
                {
                    //Přidá položku do hlavičky
                    row.header.rows.add (row);
                }

                //Odeslat na server
                showProgress (true);
                // The whole header is sent under its tempID, not just this row, so the server
                // receives every row together with this change.
                TemporaryStorage.Update (row.header, row.header.tempID, new Callback<TemporaryStorage> ()
                {
                    // The clone replaces the edited row in its list slot and becomes the edited
                    // row again; for a new row the clone is then removed, so the list returns to
                    // its size before saveRow added it.
                    private void revertChanges ()
                    {
                        //Návrat do původního stavu v případě chyby
                        row.header.rows.set (row.header.rows.indexOf (row), backupRow);
                        row = backupRow;

                        if (row.IsNew)
                        {
                            row.header.rows.remove (row);
                        }
                    }

                    @Override
                    public void onResponse (Call< TemporaryStorage > call, Response< TemporaryStorage > response)
                    {
                        showProgress (false);
                        try
                        {
                            // Only a successful response closes the screen with RESULT_OK; on any
                            // error the screen stays open with the restored row so the user can
                            // try again.
                            if (response.isSuccessful ())
                            {
                                //Úspěch, návrat
                                setResult (RESULT_OK);
                                finish ();
                            }
                            else
                            {
                                //Zobrazení chyby uživateli
                                // The error body is read first: if reading throws, the catch
                                // below reverts once.
                                showAlert (response.errorBody ().string (), getString (R.string.error), false);

                                //Chyba, entitu je třeba vrátit do původního stavu
                                revertChanges ();
                            }
                        }
                        catch (Throwable t)
                        {
                            //Chyba, entitu je třeba vrátit do původního stavu
                            revertChanges ();

                            //Řeší i problémy s komunikací
                            onRESTFailure (call, t, false);
                        }
                    }

                    // A transport failure reverts the row in the same way as an error response
                    // before the base class reports the failure.
                    @Override
                    public void onFailure (Call< TemporaryStorage > call, Throwable t)
                    {
                        //Chyba, entitu je třeba vrátit do původního stavu
                        revertChanges ();
                        onRESTFailure (call, t, false);
                    }
                });
            }

            // The checks run in order and stop at the first failure with a toast and focus on the
            // barcode field; for example, quantity 0 with ERR 0 passes both sign checks but fails
            // the sum check.
            @Override
            public void onClick (View v)
            {
                //Kontrola, jestli není prázdná skladová karta
                if (row.new_StoreCard_ID.isEmpty ())
                {
                    toast (R.string.error_storecard_not_entered);
                    focusBarcode ();
                    return;
                }

                //Kontrola, jestli není záporné množství
                if (row.new_UnitQuantity.signum () < 0)
                {
                    toast (R.string.error_quantity_negative);
                    focusBarcode ();
                    return;
                }

                //Kontrola, jestli není záporné množství ERR
                if (row.new_UnitQuantityErr.signum () < 0)
                {
                    toast (R.string.error_quantity_err_negative);
                    focusBarcode ();
                    return;
                }

                //Kontrola, jestli je suma množství ERR a množství nenulová / kladná
                if (row.new_UnitQuantity.add (row.new_UnitQuantityErr).signum () <= 0)
                {
                    toast (R.string.error_sum_quantity_zero_or_negative);
                    focusBarcode ();
                    return;
                }

                //Kontrola překročení disponibilního množství
                {
                    // Adds quantity plus ERR for every header row on the chosen card, removes this
                    // row's stored amounts if it is an existing row still on the same card, then
                    // adds the new amounts; e.g. rows 5+0 and 3+1 on card X, editing the 3+1 row
                    // to 4+1: 9 − 4 + 5 = 10.
                    sumQuantity = BigDecimal.ZERO;
                    for (Models.DocDetailRow r : row.header.rows) {if (r.StoreCard_ID.equals (row.new_StoreCard_ID)) {
                        sumQuantity = sumQuantity.add (r.UnitQuantity).add (r.UnitQuantityErr);
                    }}
                    if (!row.IsNew && row.StoreCard_ID.equals (row.new_StoreCard_ID))
                    {
                        sumQuantity = sumQuantity.subtract (row.UnitQuantity).subtract (row.UnitQuantityErr);
                    }
                    sumQuantity = sumQuantity.add (row.new_UnitQuantity).add (row.new_UnitQuantityErr);
                }
                // With an empty header ID or the null OID the availability query is skipped and
                // the row is saved straight away.
                if (row.header.ID.isEmpty ()  || row.header.ID.equals (Globals.nullOID))
                {
                    saveRow ();
                }
                else
                {
                    showProgress (true);
                    // Asks the server for the quantity available for this card within this
                    // document; the progress indicator is shown until the answer arrives.
                    RESTConnection
                            .getService ()
                            .getSumQuantityForStoreCardAndStoreDocument (row.new_StoreCard_ID, row.header.ID)
                            .enqueue (new Callback< Models.AvailableQuantity > ()
                            {
                                @Override
                                public void onFailure (Call< Models.AvailableQuantity > call, Throwable t)
                                {
                                    onRESTFailure (call, t, false);
                                }

                                @Override
                                public void onResponse (Call< Models.AvailableQuantity> call, final Response< Models.AvailableQuantity > response)
                                {
                                    showProgress (false);
                                    try
                                    {
                                        if (response.isSuccessful ())
                                        {
                                            final Models.AvailableQuantity availableQuantity = response.body ();
                                            // A result above -1 means Available is at least
                                            // sumQuantity; e.g. Available 10 and sum 10 saves at
                                            // once, while a sum of 11 opens the warning.
                                            if (availableQuantity.Available.compareTo (sumQuantity) > -1)
                                            {
                                                saveRow ();
                                            }
                                            else
                                            {
                                                //Zobrazení varování
                                                AlertDialog.Builder builder = new AlertDialog.Builder (DobrovskyInputQueueDocRowActivity.this);
                                                builder.setIcon (R.mipmap.ic_launcher);

                                                builder.setTitle (R.string.warning);
                                                // The warning shows the available quantity and the
                                                // requested total. Yes saves anyway; No closes the
                                                // dialog and leaves the row unchanged and the screen
                                                // open.
                                                builder.setMessage (getString (R.string.message_alert_add_row_greater_quantity, availableQuantity.Available, sumQuantity));

                                                // The dialog cannot be dismissed with Back, so the
                                                // user has to answer Yes or No.
                                                builder.setCancelable (false);

                                                builder.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener ()
                                                {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int which)
                                                    {
                                                        saveRow ();
                                                    }
                                                });
                                                builder.setNegativeButton (R.string.no, null);
                                                builder.show ();
                                            }
                                        }
                                        else
                                        {
                                            //Zobrazení chyby uživateli
                                            showAlert (response.errorBody ().string (), getString (R.string.error), false);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        //Řeší i problémy s komunikací
                                        onRESTFailure(call, e, false);
                                    }
                                }
                            });
                }
            }
        });


        //Tlačítko Cancel
        btnCancel = (Button) findViewById (R.id.btnCancel);
        // Cancel asks for confirmation first; Yes finishes without calling setResult, so the
        // caller gets the default canceled result and the row is not committed.
        btnCancel.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder (DobrovskyInputQueueDocRowActivity.this);
                builder.setIcon (R.mipmap.ic_launcher);

                builder.setTitle (R.string.title_alert_close_no_save);
                builder.setMessage (R.string.message_alert_close_item_no_save);

                builder.setCancelable (false);

                builder.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        //Návrat
                        finish ();
                    }
                });
                builder.setNegativeButton (R.string.no, null);
                builder.show ();
            }
        });


        //Textový watcher na poli pro zadání množství
        edQuantity.addTextChangedListener (new Globals.MyTextWatcher ()
        {
            //Pokud text ve výchozím controlu změníme, je třeba být připraven na Exception.
            @Override
            public void afterTextChanged (Editable s)
            {
                // Each change parses the whole field into new_UnitQuantity; if parsing fails, the
                // previous value stays in the row and only a toast appears.
                try
                {
                    row.new_UnitQuantity = Globals.getBigDecimalFromString (s.toString ());
                }
                catch (ParseException e)
                {
                    toast (R.string.error_wrong_number_format);
                    e.printStackTrace ();
                }
            }
        });

        //Textový watcher na poli Err
        edQuantityERR.addTextChangedListener (new Globals.MyTextWatcher ()
        {
            //Pokud text ve výchozím controlu změníme, je třeba být připraven na Exception.
            @Override
            public void afterTextChanged (Editable s)
            {
                try
                {
                    // The same rule applies to the ERR field: text that cannot be parsed leaves
                    // new_UnitQuantityErr at its last valid value.
                    row.new_UnitQuantityErr = Globals.getBigDecimalFromString (s.toString ());
                }
                catch (ParseException e)
                {
                    toast (R.string.error_wrong_number_format);
                    e.printStackTrace ();
                }
            }
        });

        // Enter with a non-empty quantity requests a recommended position for that quantity; focus
        // moves on to the ERR field only when the callback succeeds.
        edQuantity.setOnEditorActionListener (new Globals.TextViewOnEditorActionListenerDoOnEnter ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                super.onEditorAction (v, actionId, event);
                if (isEnter && !text.isEmpty ())
                {
                    updateRecommendedPosition ();
                }
                return true;
            }
        });
        // Enter in the ERR field only moves focus to OK and hides the keyboard; it does not save
        // the row.
        edQuantityERR.setOnEditorActionListener (new Globals.TextViewOnEditorActionListenerDoOnEnter ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                super.onEditorAction (v, actionId, event);
                if (isEnter && !text.isEmpty ())
                {
                    btnOK.requestFocus ();
                    hideKeyboard ();
                }
                return true;
            }
        });

        //Grafické zobrazení nastavených parametrů
        updateVisuals ();
    }

    //Registrace kontextového menu
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The single menu item uses id 0, which onContextItemSelected tests for, and the
        // long-pressed view's id is recorded because the selection callback does not receive the
        // view.
        menu.add (0, 0, 0, R.string.clear);
        contextMenuViewId = v.getId ();
    }

    //Reakce na volbu položky v kontextovém menu
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int id = item.getItemId ();
        if (id == 0)
        {
            // Clearing the card also clears AuxText, because the recommended position is looked up
            // per card; the quantities are kept.
            if (contextMenuViewId == R.id.pnStoreCard)
            {
                //Vymazání skladové karty
                row.new_StoreCard_ID = "";
                row.new_StoreCardCode = "";
                row.new_StoreCardName = "";
                row.new_UnitCode = "";
                row.new_UnitRate = BigDecimal.ZERO;
                row.AuxText = "";
            }

            // The screen is redrawn for every id-0 selection, even when the recorded view is not
            // the store card panel.
            updateVisuals ();
        }
        // Every menu selection is reported as handled.
        return true;
    }


    @Override
    protected void onResume ()
    {
        super.onResume ();

        // This also runs on the first start, when the field is still null. After the selection
        // screen returns with a non-empty ID for target "SC", the card is looked up by ID with
        // flag "true". An empty ID starts no lookup.
        if (rollSelectionInfo != null)
        {
            if (!rollSelectionInfo.ID.isEmpty ())
            {
                if (rollSelectionInfo.TargetField.equals ("SC"))
                {
                    getStoreCardInfo (rollSelectionInfo.ID, "true");
                }
            }

            // Resetting the field makes sure a later resume, for example after a dialog or
            // switching apps, does not repeat the lookup.
            rollSelectionInfo = null;
        }
    }

    @Override
    public void onBackPressed ()
    {
        // Back asks the same confirmation as Cancel; Yes goes through the outer class's
        // onBackPressed, since a plain super call inside the listener would refer to the listener
        // itself.
        AlertDialog.Builder builder = new AlertDialog.Builder (DobrovskyInputQueueDocRowActivity.this);
        builder.setIcon (R.mipmap.ic_launcher);

        builder.setTitle (R.string.title_alert_close_no_save);
        builder.setMessage (R.string.message_alert_close_item_no_save);

        builder.setCancelable (false);

        builder.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                DobrovskyInputQueueDocRowActivity.super.onBackPressed ();
            }
        });
        builder.setNegativeButton (R.string.no, null);
        builder.show ();
    }

    /**
     * Used after every failed check or failed lookup, so the next scan goes straight into the
     * barcode field.
     */
    private void focusBarcode ()
    {
        edBarcode.requestFocus ();
        hideKeyboard ();
    }

    /**
     * barcodeFlag is passed through as the string "true" or "false", and the fourth argument is
     * always "false"; the answer is handled by StoreCardInfoCallback.
     */
    private void getStoreCardInfo (String code, String barcodeFlag)
    {
        showProgress (true);
        RESTConnection
                .getService ()
                .storeCardInfo (getModuleID (), code, barcodeFlag, "false")
                .enqueue (new StoreCardInfoCallback ());
    }

    /**
     * On success this callback copies the card ID, code, name and main unit with its rate into the
     * row's new_* fields. Any error or failure sends focus back to the barcode field.
     */
    private class StoreCardInfoCallback implements Callback< Models.StoreCardInfoHeader >
    {
        @Override
        public void onResponse (Call< Models.StoreCardInfoHeader > call, Response< Models.StoreCardInfoHeader > response)
        {
            //Byla přijata informace od serveru, ukázat ji uživateli
            showProgress (false);
            try
            {
                if (response.isSuccessful ())
                {
                    //Odpověď serveru
                    Models.StoreCardInfoHeader header = response.body ();
                    // A successful response with no body leaves the row unchanged and only hides
                    // the progress indicator.
                    if (header != null)
                    {
                        row.new_StoreCard_ID = header.StoreCard_ID;
                        row.new_StoreCardCode = header.StoreCardCode;
                        row.new_StoreCardName = header.StoreCardName;
                        row.new_UnitCode = header.MainUnitCode;
                        row.new_UnitRate = header.MainUnitRate;
                        // A newly chosen card discards any recommended position found for the
                        // previous card.
                        row.AuxText = "";

                        updateVisuals ();
                        // Focus moves to the quantity field, the next input, whose Enter key
                        // fetches the recommended position.
                        edQuantity.requestFocus ();
                    }
                }
                else
                {
                    //Chyba
                    //Zobrazení chyby uživateli
                    showAlert (response.errorBody ().string (), getString (R.string.error), false);
                    focusBarcode ();
                }
            }
            catch (Throwable t)
            {
                //Řeší i problémy s komunikací
                onRESTFailure (call, t, false);
                focusBarcode ();
            }
        }

        @Override
        public void onFailure (Call< Models.StoreCardInfoHeader > call, Throwable t)
        {
            onRESTFailure (call, t, false);
            focusBarcode ();
        }
    }

    /**
     * Sends the chosen card, the user's store, the header ID and the quantity; intValue drops the
     * fraction, so 2.7 is sent as 2.
     */
    private void updateRecommendedPosition ()
    {
        showProgress (true);
        RESTConnection.REST_SkladTerm_API api = RESTConnection.getService ();
        Call< Models.PlainResponse > call =
                api.dobrovskyGetRecommendedPosition(row.new_StoreCard_ID, Globals.UserStore_ID, row.header.ID, row.new_UnitQuantity.intValue());

        call.enqueue (new Callback< Models.PlainResponse > ()
        {
            @Override
            public void onFailure (Call< Models.PlainResponse > call, Throwable t)
            {
                onRESTFailure (call, t, false);
            }

            @Override
            public void onResponse (Call< Models.PlainResponse > call, final Response< Models.PlainResponse > response)
            {
                showProgress (false);
                try
                {
                    if (response.isSuccessful ())
                    {
                        // The server's plain message becomes the recommended position; an existing
                        // AuxText is overwritten.
                        row.AuxText = response.body ().message;
                        // For "KA" a number is added to the text. Another row in the header with
                        // the same card passes its text on. Otherwise the header's counter moves on
                        // by one.
                        if (row.AuxText.equals (DobrovskyCommon.RecommendedPositionPrefix_KARDEX)) {
                            //načítá kardexní kód
                            if (row.header.LastUsedKardexNumber == getResources().getStringArray(R.array.kardex_codes).length) {
                                // The header's counter wraps once it reaches the number of
                                // kardex_codes entries; with 4 codes the numbers run 1, 2, 3, 4
                                // and then 1 again. The wrap happens before the search below, even
                                // when a shared text is reused.
                                row.header.LastUsedKardexNumber = 0;
                            }
                            String auxText = "";
                            // The first other row whose committed StoreCard_ID matches the new
                            // card supplies its whole AuxText, prefix and number included; the
                            // identity check skips this row's own list entry.
                            for (int i = 0; i < row.header.rows.size(); i++) {
                                if (row.header.rows.get(i) != row && row.header.rows.get(i).StoreCard_ID.equals(row.new_StoreCard_ID)) {
                                    auxText = row.header.rows.get(i).AuxText;
                                    break;
                                }
                            }
                            // A new number is taken when no other row has this card, or when the
                            // matching row's AuxText is empty.
                            if (auxText.isEmpty()) {
                                row.header.LastUsedKardexNumber++;
                                row.AuxText += String.valueOf(row.header.LastUsedKardexNumber);
                            } else {
                                row.AuxText = auxText;
                            }
                        }
                        updateVisuals ();
                        // After a successful lookup the user continues with the ERR quantity.
                        edQuantityERR.requestFocus ();
                    }
                    else
                    {
                        //Chyba
                        //Zobrazení chyby uživateli
                        showAlert (response.errorBody ().string (), getString (R.string.error), false);
                    }
                }
                catch (Exception e)
                {
                    //Řeší i problémy s komunikací
                    onRESTFailure (call, e, false);
                }
            }
        });
    }

    /**
     * Redraws every label and both quantity fields from the row; the unit rate is shown as a whole
     * number. Setting the quantity fields triggers their watchers, which parse the shown text back
     * into the row.
     */
    private void updateVisuals ()
    {
        lblStoreCardCodeValue.setText (row.new_StoreCardCode);
        lblStoreCardNameValue.setText (row.new_StoreCardName);
        lblUnit.setText (String.format (Locale.getDefault (), getString (R.string.unit_with_rate_format), row.new_UnitCode, row.new_UnitRate.intValue ()));
        lblUnitERR.setText (String.format (Locale.getDefault (), getString (R.string.unit_with_rate_format), row.new_UnitCode, row.new_UnitRate.intValue ()));
        lblRecommendedPositionValue.setText (row.AuxText);
        edQuantity.setText (String.format (Locale.getDefault (), getString (R.string.quantity_format_nodecimals), row.new_UnitQuantity));
        edQuantityERR.setText (String.format (Locale.getDefault (), getString (R.string.quantity_format_nodecimals), row.new_UnitQuantityErr));
    }
}
