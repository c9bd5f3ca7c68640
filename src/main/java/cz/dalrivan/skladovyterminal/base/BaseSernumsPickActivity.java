/*
 * Lets the user collect the serial numbers or store batches for one document row and writes them
 * back to that row only when the user saves. onCreate reads the row and document type from
 * Globals.IntentParams and works on a separate list of cloned entries. For receipt cards and free
 * inventorization, a scanned code becomes an entry directly, optionally with aux text from a
 * dialog. For other types the code is resolved on the server through storeBatchInfo, as is a batch
 * picked in StoreBatchSelectionActivity. Every change to the list ends in updateVisuals, which
 * refreshes the labels and rebuilds the list adapter.
 */
package cz.dalrivan.skladovyterminal.base;

import android.support.v4.view.ViewCompat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchSelectionActivity;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseSernumsPickActivity extends BaseScreenActivity {

    /**
     * Document row being edited, taken from IntentParams; its sernums field is replaced only in
     * saveAndClose, so cancelling leaves it as it was.
     */
    protected Models.DocDetailRow row;

    /**
     * Working list that the screen edits; new entries go in at index 0, so the newest shows first
     * and list positions match adapter positions.
     */
    protected ArrayList<Models.DocDetailRowSerNum> sernums;
    /**
     * Null until the lookup panel is clicked; it is then shared with StoreBatchSelectionActivity
     * through IntentParams, and its ID is read back in onActivityResult.
     */
    protected Models.RollSelectionInfo rollSelectionInfo = null;

    // Controls
    protected EditText edBarcode;
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblStoreFromValue;
    protected TextView lblStorePositionFromValue;
    protected TextView lblSerNumsCountValue;
    protected Button btnOK;
    protected Button btnCancel;

    /**
     * Filled only from sernums by refreshListAdapter, never edited directly.
     */
    private AdapterSerNums lvSerNumsAdapter;
    private Globals.DocumentType documentType;

    /**
     * Keeps the scanned code for the aux-text dialog's OK handler, which runs after the editor
     * action has returned and the field has been cleared.
     */
    private String tempText;

    protected boolean hasToolbarScrolling() {
        return false;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_sernums_pick;
    }

    protected int getRowItemLayout() {
        return R.layout.standard_listview_row_sernum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below dereferences row, so the screen closes at once and returns early when
        // no row was passed.
        row = (Models.DocDetailRow)Globals.IntentParams.get("row");
        if (row == null) {
            this.finish();
            return;
        }

        // If no type was passed this is null, every type comparison below is false, and scans take
        // the server lookup path.
        documentType = (Globals.DocumentType)Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_DOCUMENTTYPE);

        // A new list of clones: adding or removing entries here never touches row.sernums until
        // saveAndClose assigns the list.
        sernums = new ArrayList<>();
        for (Models.DocDetailRowSerNum serNum: row.sernums) {
            Models.DocDetailRowSerNum newSerNum = serNum.clone();
            sernums.add(newSerNum);
        }

        edBarcode = (EditText) this.findViewById(R.id.edBarcode);
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                // isEnter and text are read after the superclass call; other editor actions and an
                // empty field are ignored.
                if (isEnter && !text.isEmpty()) {
                    // Receipt cards and free inventorization create entries from the scanned text;
                    // every other type resolves the code on the server.
                    if (documentType == Globals.DocumentType.dtReceiptCard || documentType == Globals.DocumentType.dtInventorizationFree) {
                        boolean foundDuplicate = false;
                        // Duplicates are matched by exact, case-sensitive SerNumName, and the
                        // first match stops the scan.
                        for (Models.DocDetailRowSerNum serNum : sernums)
                            if (serNum.SerNumName.equals(text)) {
                                foundDuplicate = true;
                                break;
                            }

                        if (foundDuplicate) {
                            showAlert(getString(R.string.message_alert_duplicate_sernum), getString(R.string.title_alert_duplicate_sernum), false, true);
                        } else if (row.new_StoreCardAuxInfoForSerNum) {
                            tempText = text;
                            final EditText auxTextEditText = new EditText(BaseSernumsPickActivity.this);
                            auxTextEditText.setSingleLine(true);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseSernumsPickActivity.this);
                            alertDialogBuilder.setTitle(R.string.title_alert_enter_auxtext);
                            alertDialogBuilder.setMessage(R.string.message_alert_enter_auxtext);
                            alertDialogBuilder.setView(auxTextEditText);
                            alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String auxText = String.valueOf(auxTextEditText.getText());

                                    Models.DocDetailRowSerNum serNum = new Models.DocDetailRowSerNum();
                                    // Locally created entries get an empty SerNum_ID; only server
                                    // lookups fill in a real ID.
                                    serNum.SerNum_ID = "";
                                    serNum.SerNumName = tempText;
                                    serNum.AuxText = auxText;

                                    sernums.add(0, serNum);
                                    updateVisuals();

                                }
                            });
                            alertDialogBuilder.setNegativeButton(R.string.action_cancel, null);
                            Dialog alertDialog = alertDialogBuilder.create();
                            // Takes the Cancel button out of keyboard focus, so focus and Enter
                            // keys in the dialog stay on the text field and OK.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button neg = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    neg.setFocusable(false);
                                    neg.setFocusableInTouchMode(false);
                                }
                            });
                            alertDialog.show();
                        } else {
                            Models.DocDetailRowSerNum serNum = new Models.DocDetailRowSerNum();
                            serNum.SerNum_ID = "";
                            serNum.SerNumName = text;
                            serNum.AuxText = "";

                            sernums.add(0, serNum);
                            updateVisuals();
                        }
                    } else {
                        // The scanned code is checked against the row's store card; the result
                        // arrives in StoreBatchInfoCallback.
                        getStoreBatchInfo(text, row.new_StoreCard_ID);
                    }
                    // The field is cleared after every Enter, including duplicates, open dialogs
                    // and pending lookups.
                    v.setText("");
                }
                // Returns true for every action, so the listener consumes all editor actions, not
                // only Enter.
                return true;
            }
        });
        // Transfer-in has no scanning; focusBarcode also skips the field for this type.
        if (documentType == Globals.DocumentType.dtTransferIn) edBarcode.setVisibility(View.GONE);

        lblStoreCardCodeValue = (TextView) this.findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) this.findViewById(R.id.lblStoreCardNameValue);

        lblStoreFromValue = (TextView) this.findViewById(R.id.lblStoreFromValue);
        lblStorePositionFromValue = (TextView) this.findViewById(R.id.lblStorePositionFromValue);
        lblSerNumsCountValue = (TextView) this.findViewById(R.id.lblSerNumsCountValue);

        // The store-position panel is shown only when the source store is logistic.
        if (!row.new_StoreFromIsLogistic) this.findViewById(R.id.pnStorePositionFrom).setVisibility(View.GONE);

        // For receipts the same labels describe the target store and position instead of the
        // source.
        if (documentType == Globals.DocumentType.dtReceiptCard) {
            ((TextView) this.findViewById(R.id.lblStoreFrom)).setText(R.string.store_to_colon);
            ((TextView) this.findViewById(R.id.lblStorePositionFrom)).setText(R.string.position_to_colon);
        }

        View pnSerNumLookup = this.findViewById(R.id.pnSernumLookup);
        // The lookup panel is hidden for receipts and transfer-in; its click listener is still
        // attached below.
        if (documentType == Globals.DocumentType.dtReceiptCard || documentType == Globals.DocumentType.dtTransferIn) pnSerNumLookup.setVisibility(View.GONE);
        pnSerNumLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollSelectionInfo = new Models.RollSelectionInfo("SB", null, "");

                Intent intent = new Intent(BaseSernumsPickActivity.this, StoreBatchSelectionActivity.class);
                // Clearing drops the row and document type that onCreate read; they are already
                // held in fields.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.new_StorePositionFrom_ID);
                // The result comes back in onActivityResult under REQUEST_STOREBATCH.
                startActivityForResult(intent, Globals.REQUEST_STOREBATCH);
            }
        });

        btnOK = (Button) this.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateWhenOKClicked();
            }
        });
        btnCancel = (Button) this.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        ListView lvSerNums = (ListView) findViewById(R.id.lvSerNums);
        ViewCompat.setNestedScrollingEnabled(lvSerNums, true);

        lvSerNumsAdapter = new AdapterSerNums(this);
        lvSerNums.setAdapter(lvSerNumsAdapter);
        // Enables the long-press delete menu built in onCreateContextMenu.
        registerForContextMenu(lvSerNums);

        updateVisuals();
    }

    /**
     * Focuses the barcode field while the count still differs from the row's unit quantity, for
     * example 2 entries of 3. Otherwise, or for transfer-in, it focuses OK; the keyboard is hidden
     * in both cases.
     */
    protected void focusBarcode() {
        if (sernums.size() != row.new_UnitQuantity.intValue() && documentType != Globals.DocumentType.dtTransferIn) {
            edBarcode.requestFocus();
        } else {
            btnOK.requestFocus();
        }
        hideKeyboard();
    }

    /**
     * Any count mismatch, too few or too many, asks for confirmation. Yes saves anyway and No
     * keeps the screen open; a matching count saves at once.
     */
    protected void validateWhenOKClicked() {
        if (sernums.size() != row.new_UnitQuantity.intValue()) {
            AlertDialog.Builder popup = new AlertDialog.Builder(BaseSernumsPickActivity.this);
            popup.setIcon(R.mipmap.ic_launcher);
            popup.setTitle(R.string.title_alert_close_sernum_wrong_count);
            popup.setMessage(R.string.message_alert_close_sernum_wrong_count);
            popup.setCancelable(false);
            popup.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClose();
                }
            });
            popup.setNegativeButton(R.string.no, null);
            popup.show();
        } else {
            saveAndClose();
        }
    }

    /**
     * The dialog can't be dismissed by touching outside it. Yes finishes without setting a result,
     * so the row keeps its original list.
     */
    protected void confirmCancel() {
        AlertDialog.Builder popup = new AlertDialog.Builder(this);
        popup.setIcon(R.mipmap.ic_launcher);
        popup.setTitle(R.string.title_alert_close_no_save);
        popup.setMessage(R.string.message_alert_close_item_no_save);
        popup.setCancelable(false);
        popup.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        popup.setNegativeButton(R.string.no, null);
        popup.show();
    }

    /**
     * Hands the working list to the row and reports RESULT_OK to the caller.
     */
    protected void saveAndClose() {
        row.sernums = sernums;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Back goes through the same discard confirmation as the Cancel button.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the serial number list gets a menu, with a single Delete item whose id is 0.
        switch (v.getId()) {
            case R.id.lvSerNums:
                menu.add(0, 0, 0, R.string.delete);
                break;
        }
    }

    /**
     * ami.position indexes sernums directly, because refreshListAdapter fills the adapter in the
     * same order; the event is consumed for every item.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (menuItem.getItemId() == 0) {
            sernums.remove(ami.position);
            updateVisuals();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection is ignored. A chosen batch is looked up by its ID with
        // Globals.nullOID instead of the row's card, so the store-card check in onResponse decides
        // whether it fits.
        if (resultCode == RESULT_OK) {
            if (requestCode == Globals.REQUEST_STOREBATCH) {
                getStoreBatchInfo(rollSelectionInfo.ID, Globals.nullOID);
            }
        }
    }

    /**
     * Called after every change to sernums, so the count label, the header labels and the list
     * stay in sync.
     */
    protected void updateVisuals() {
        lblStoreCardCodeValue.setText(row.new_StoreCardCode);
        lblStoreCardNameValue.setText(row.new_StoreCardName);

        lblStoreFromValue.setText(row.new_StoreFromCode);
        lblStorePositionFromValue.setText(row.new_StorePositionFromCode);
        // Fills count_x_from_y with the current entry count and the row's integer unit quantity.
        lblSerNumsCountValue.setText(String.format(Locale.getDefault(), getString(R.string.count_x_from_y), sernums.size(), row.new_UnitQuantity.intValue()));

        refreshListAdapter();
    }

    /**
     * Rebuilds the adapter from scratch instead of applying single inserts or removals.
     */
    private void refreshListAdapter() {
        lvSerNumsAdapter.clear();
        lvSerNumsAdapter.addAll(sernums);
        lvSerNumsAdapter.notifyDataSetChanged();
    }

    /**
     * The progress indicator stays on until one of the callback methods turns it off; every '/' in
     * the code is replaced by %2F before the call.
     */
    private void getStoreBatchInfo(String storeBatchCode, String storeCardID) {
        showProgress(true);
        RESTConnection.getService().storeBatchInfo(storeBatchCode.replaceAll("/", "%2F"), storeCardID).enqueue(new StoreBatchInfoCallback());
    }

    private class StoreBatchInfoCallback implements Callback<Models.StoreBatchInfoHeader> {

        @Override
        public void onResponse(Call<Models.StoreBatchInfoHeader> call, Response<Models.StoreBatchInfoHeader> response) {
            showProgress(false);
            try {
                // A successful response with a null body adds nothing and only moves focus.
                if (response.isSuccessful()) {
                    Models.StoreBatchInfoHeader storeBatchInfo = response.body();
                    if (storeBatchInfo != null) {
                        // A batch from another store card is rejected; focusBarcode is called here
                        // because the early return skips the call at the end.
                        if (!storeBatchInfo.StoreCard_ID.equals(row.new_StoreCard_ID)) {
                            showAlert(getString(R.string.error_storebatch_storecard_mismatch), getString(R.string.error), false, true);
                            focusBarcode();
                            return;
                        } else {
                            boolean foundDuplicate = false;
                            for (Models.DocDetailRowSerNum serNum : sernums)
                                if (serNum.SerNum_ID.equals(storeBatchInfo.StoreBatch_ID)) {
                                    foundDuplicate = true;
                                    break;
                                }

                            if (foundDuplicate) {
                                showAlert(getString(R.string.message_alert_duplicate_sernum), getString(R.string.title_alert_duplicate_sernum), false, true);
                            } else {
                                // Server-resolved entries get no AuxText.
                                Models.DocDetailRowSerNum serNum = new Models.DocDetailRowSerNum();
                                serNum.SerNum_ID = storeBatchInfo.StoreBatch_ID;
                                serNum.SerNumName = storeBatchInfo.StoreBatchName;

                                sernums.add(0, serNum);
                                updateVisuals();
                            }
                        }
                    }
                } else {
                    // The raw error body text is shown; an exception while reading it falls into
                    // the catch below.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable t) {
                // Any exception while handling the response is reported the same way as a network
                // failure.
                onRESTFailure(call, t, false);
            }
            focusBarcode();
        }

        @Override
        public void onFailure(Call<Models.StoreBatchInfoHeader> call, Throwable t) {
            // Network or conversion failure; focus is moved just as after a response.
            onRESTFailure(call, t, false);
            focusBarcode();
        }
    }

    /**
     * Row views use the view-holder pattern; resource 0 is passed to super because getView
     * inflates getRowItemLayout itself.
     */
    protected class AdapterSerNums extends ArrayAdapter<Models.DocDetailRowSerNum> {

        protected class ViewHolder {
            public TextView lblSerNumName;
            public TextView lblAuxText;
        }

        protected AdapterSerNums(Context context)
        {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This local row shadows the activity's row field; adjustRowItemLayout reads the
            // activity's row, not this entry.
            final Models.DocDetailRowSerNum row = getItem(position);

            ViewHolder viewHolder;
            View view = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(getRowItemLayout(), parent, false);

                viewHolder.lblSerNumName = (TextView) view.findViewById(R.id.lblSerNumName);
                viewHolder.lblAuxText = (TextView) view.findViewById(R.id.lblAuxText);

                // Aux text visibility is set once per inflated view, so recycled views keep it;
                // this works because the document type and row flag don't change while the screen
                // is open.
                adjustRowItemLayout(view);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            setTextToLabel(viewHolder.lblSerNumName, row.SerNumName);
            setTextToLabel(viewHolder.lblAuxText, row.AuxText);

            adjustRowItemLayoutData(viewHolder, row);

            return view;
        }

        /**
         * The null check lets a row layout leave out either label.
         */
        protected void setTextToLabel(TextView label, String text) {
            if (label != null)
                label.setText(text);
        }

        /**
         * Shows the aux text line only for the two locally entered types, and only when the row
         * collects aux info.
         */
        protected void adjustRowItemLayout(View v) {
            View lblAuxText = v.findViewById(R.id.lblAuxText);
            if (documentType == Globals.DocumentType.dtReceiptCard || documentType == Globals.DocumentType.dtInventorizationFree) {
                if (row.new_StoreCardAuxInfoForSerNum) lblAuxText.setVisibility(View.VISIBLE);
                else lblAuxText.setVisibility(View.GONE);
            } else {
                lblAuxText.setVisibility(View.GONE);
            }
        }

        /**
         * Empty hook for subclasses to style a row from its entry; it runs for every bound view.
         */
        protected void adjustRowItemLayoutData(ViewHolder viewHolder, final Models.DocDetailRowSerNum row) {}
    }

}
