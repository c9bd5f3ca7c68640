/*
 * Runs the header screen for moving one store card between locations: it picks a store card and
 * saves a list of the card's storage positions as rows. A store card is chosen by scanning a
 * barcode, by opening the store card picker, or from a store card ID passed in through
 * Globals.IntentParams. Every way ends in getStoreCardInfo, whose callback replaces the header's
 * card fields and rebuilds all rows from the server's list of positions. Rows are opened only
 * through the row screen, and saving goes through the base class using the long-timeout call
 * defined here.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyTransferBetweenLocationsDetailActivity extends BaseWithoutDocDetailActivity
{
    private EditText lblDescriptionValue;
    private TextView lblStoreCardCode;
    private TextView lblStoreCardName;
    private TextView lblDivisionValue;

    private EditText edBarcode;

    /**
     * Holder shared with the store card picker through Globals.IntentParams; onActivityResult
     * reads its ID after the picker returns, and it is null while no picker is open.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    @Override
    protected String getModuleID() { return Globals.MODULECODE_DOBR_TransferBetweenLocations; }

    @Override
    protected String getMainMenuButtonText(Context context) { return context.getString(R.string.action_dobr_transfer_between_locations); }

    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtTransfer; }

    @Override
    protected int getHeaderAreaLayoutId() { return R.layout.dobrovsky_header_transfer_between_locations_detail; }

    @Override
    protected String getQuantityFormat() { return getString(R.string.quantity_format_nodecimals); }

    @Override
    protected int getRowItemLayoutId()
    {
        return R.layout.standard_listview_row_doc_detail;
    }

    /**
     * Saving with an empty row list is accepted, but validateBeforeSave still requires a store
     * card.
     */
    @Override
    protected boolean allowNoRowsWhenSaving()
    {
        return true;
    }

    /**
     * Rows are not edited in place, and no empty row is opened on its own, so rows come only from
     * the store card lookup or from the row screen.
     */
    @Override
    protected boolean getCanEditItem()
    {
        return false;
    }

    @Override
    protected boolean getAutoNewItem()
    {
        return false;
    }

    @Override
    protected Class<?> getRowActivityType()
    {
        return DobrovskyTransferBetweenLocationsRowActivity.class;
    }

    @Override
    protected void setRowActivityParams(Intent intent)
    {
        super.setRowActivityParams(intent);
        intent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_dobrovsky_transfer_between_locations_row));
    }

    /**
     * Every hide of the progress indicator, including after failed lookups, returns focus to the
     * barcode field so the next scan can follow at once.
     */
    @Override
    public void showProgress(boolean show)
    {
        super.showProgress(show);
        if (!show)
            focusBarcode();
    }

    @Override
    protected void updateVisuals()
    {
        // Setting the description text also fires the watcher set up in onCreate, which writes the
        // same value back into header.Description.
        super.updateVisuals();

        lblStoreCardCode.setText(header.StoreCardCode);
        lblStoreCardName.setText(header.StoreCardName);
        lblDivisionValue.setText(Globals.UserDivisionCode);
        lblDescriptionValue.setText(header.Description);
    }

    /**
     * Rows belong to a store card, so adding one is refused until a lookup has filled
     * header.StoreCard_ID.
     */
    @Override
    protected boolean validateBeforeAddItem()
    {
        boolean saveOK = super.validateBeforeAddItem();

        if (saveOK)
        {
            if (header.StoreCard_ID.isEmpty())
            {
                toast(R.string.message_alert_storecard_not_entered);
                saveOK = false;
            }
        }

        return saveOK;
    }

    @Override
    protected boolean validateBeforeSave()
    {
        boolean saveOK = super.validateBeforeSave();

        if (saveOK)
        {
            if (header.StoreCard_ID.isEmpty())
            {
                toast(R.string.message_alert_storecard_not_entered);
                saveOK = false;
            }
        }

        return saveOK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        lblStoreCardCode = (TextView) findViewById(R.id.lblStoreCardCode);
        lblStoreCardName = (TextView) findViewById(R.id.lblStoreCardName);
        lblDivisionValue = (TextView) findViewById(R.id.lblDivisionValue);
        lblDescriptionValue = (EditText) findViewById(R.id.lblDescriptionValue);

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        // On Enter with text, a barcode that yields a store card ID is looked up by that ID with
        // flag "true", and any other text is sent as typed with flag "false". The field is then
        // emptied, so a repeated scan is not appended to the old text.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty())
                {
                    String id = Globals.getStoreCardIDFromBarcode(text);
                    if (!id.isEmpty())
                        getStoreCardInfo(id, "true");
                    else
                        getStoreCardInfo(text, "false");

                    v.setText("");

                    focusBarcode();
                }

                // Returning true consumes every editor action, including an Enter with empty text.
                return true;
            }
        });

        findViewById(R.id.pnStoreCardSelect).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh holder with an empty ID goes out on each open, so a cancelled picker
                // cannot reuse an earlier choice.
                rollSelectionInfo = new Models.RollSelectionInfo("", null, "");

                Intent intent = new Intent(DobrovskyTransferBetweenLocationsDetailActivity.this, StoreCardSelectionActivity.class);
                // The shared IntentParams map is cleared before the holder is put in, so no stale
                // entries reach the picker.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                startActivityForResult(intent, Globals.REQUEST_STORECARD);
            }
        });

        // Keeps header.Description in step with what the user types, so the value saved is the one
        // on screen.
        lblDescriptionValue.addTextChangedListener(new Globals.MyTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                header.Description = s.toString();
            }
        });
    }

    /**
     * The store is set before the optional lookup because getStoreCardInfo sends header.Store_ID
     * with the request.
     */
    protected void prefillHeader()
    {
        super.prefillHeader();
        header.Store_ID = Globals.UserStore_ID;
        header.StoreCode = Globals.UserStoreCode;

        // A store card ID handed in through IntentParams starts a lookup at once, with the same
        // "true" flag used for scanned or picked IDs.
        String sapid = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STORECARD_ID);
        if (sapid != null)
            getStoreCardInfo(sapid, "true");
    }

    protected void prefillRow(Models.DocDetailRow row)
    {
        super.prefillRow(row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The holder is reset only when the result is OK; any other result leaves it in place
        // until the next picker open replaces it.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == Globals.REQUEST_STORECARD)
            {
                // An empty ID in the holder means nothing was picked, so no lookup is made.
                if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty())
                    getStoreCardInfo(rollSelectionInfo.ID, "true");
            }

            rollSelectionInfo = null;
        }
    }

    /**
     * Applies a store card lookup: a successful, non-empty reply overwrites the card fields and
     * description and replaces all rows. Each returned position becomes a new row with that
     * position as its source, so positions 'A' and 'B' give exactly two rows. A successful reply
     * with no body changes nothing.
     */
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoPositionsHeader>
    {
        @Override
        public void onResponse(Call<Models.StoreCardInfoPositionsHeader> call, Response<Models.StoreCardInfoPositionsHeader> response)
        {
            // Hidden first, so focus goes back to the barcode field whether or not the reply is
            // usable.
            showProgress(false);

            try
            {
                if (response.isSuccessful())
                {
                    Models.StoreCardInfoPositionsHeader foundData = response.body();

                    if (foundData != null)
                    {
                        header.StoreCard_ID = foundData.StoreCard_ID;
                        header.StoreCardCode = foundData.StoreCardCode;
                        header.StoreCardName = foundData.StoreCardName;
                        header.Description = foundData.Description;

                        // Earlier rows are dropped, not merged, so a new lookup always discards
                        // rows built for the previous card.
                        header.rows.clear();
                        for (Models.StoreCardInfoPositionsRow foundRow : foundData.rows)
                        {
                            Models.DocDetailRow newRow = new Models.DocDetailRow(header);
                            newRow.StorePositionFrom_ID = foundRow.StorePosition_ID;
                            newRow.StorePositionFromCode = foundRow.StorePositionCode;
                            header.rows.add(newRow);
                        }

                        // Labels and list are refreshed only after the header and rows are fully
                        // rebuilt.
                        updateVisuals();
                        refreshListAdapter();
                    }
                }
                else
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
            }
            catch (Throwable t)
            {
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(Call<Models.StoreCardInfoPositionsHeader> call, Throwable t)
        {
            onRESTFailure(call, t, false);
        }
    }
    /**
     * Starts an asynchronous lookup scoped to the header's store and shows progress until
     * StoreCardInfoCallback hides it.
     */
    private void getStoreCardInfo(String nameOrSAP, String findNameOrSAPOnly)
    {
        showProgress(true);
        Call<Models.StoreCardInfoPositionsHeader> call = RESTConnection.getService().storeCardInfoLocations(nameOrSAP, findNameOrSAPOnly, header.Store_ID);
        call.enqueue(new StoreCardInfoCallback());
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail data)
    {
        // Saving uses the long-timeout service, since the whole header with all its rows goes in
        // one request.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putDobrovskyTransferBetweenLocations(data);
    }

    private class AdapterDobrovskyTransferBetweenLocationsDetailRow extends AdapterWithoutDocDetailRow
    {
        AdapterDobrovskyTransferBetweenLocationsDetailRow(Context context)
        {
            super(context);
        }

        /**
         * Each row shows only its first line, and the source position code goes into the label
         * that usually holds the store card name.
         */
        @Override
        protected void adjustRowItemLayout(View row)
        {
            super.adjustRowItemLayout(row);

            row.findViewById(R.id.pnLine2).setVisibility(View.GONE);
            row.findViewById(R.id.pnLine3).setVisibility(View.GONE);
            row.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }

        @Override
        protected void adjustRowItemLayoutData(ViewHolder holder, Models.DocDetailRow dataItem)
        {
            setTextToLabel(holder.lblStoreCardName, dataItem.StorePositionFromCode);
        }
    }

    @Override
    protected BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow getListViewAdapter()
    {
        return new AdapterDobrovskyTransferBetweenLocationsDetailRow(this);
    }
}
