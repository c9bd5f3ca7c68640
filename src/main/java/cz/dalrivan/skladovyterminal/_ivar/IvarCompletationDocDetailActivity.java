/*
 * Collects scanned cartons as rows of the header, gives them a pallet, and saves them as a
 * completion with a pallet weight. A code starting with KR is looked up on the server and opens a
 * carton screen for a new or an existing row. A code starting with PL is looked up as a pallet and
 * stamped onto every row. Before a carton screen opens, the aux items of all cartons linked to it
 * through StoreBatch_ID, directly or in chains, are gathered into that row's auxItems2. Saving
 * requires every row to share one pallet and, except for one literal pallet code, a weight typed
 * in a dialog.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarCompletationDocDetailActivity extends BaseWithoutDocDetailActivity {
    /**
     * Carton row being edited; it starts as an empty row and is replaced by the scanned or passed
     * row before each carton screen opens, and that screen receives this same object through
     * Globals.IntentParams.
     */
    Models.DocDetailRow row = new Models.DocDetailRow();

    /**
     * Asks for the pallet weight as a decimal and stores it in header.AuxNum before saving; text
     * that Globals.getBigDecimalFromString rejects only shows a toast, so nothing is saved and the
     * user must press save again.
     */
    private void showWeightDialog() {
        final EditText auxTextEditText = new EditText(this);
        auxTextEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        auxTextEditText.setSingleLine(true);
        auxTextEditText.setSelectAllOnFocus(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.weight_colon);
        builder.setMessage(R.string.message_enter_pallet_weight);
        builder.setView(auxTextEditText);

        builder.setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            header.AuxNum = Globals.getBigDecimalFromString(String.valueOf(auxTextEditText.getText()));
                            doSave();
                        } catch (ParseException e) {
                            toast(R.string.error_wrong_number_format);
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton(R.string.action_cancel, null);

        Dialog alertDialog = builder.create();
        // Cancel is made unfocusable once the dialog is shown, so it cannot take focus away from
        // the weight field.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnNegative = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setFocusable(false);
                btnNegative.setFocusableInTouchMode(false);
            }
        });
        alertDialog.show();
    }

    /**
     * Overwrites the pallet ID, code and info object on every carton row, replacing any pallet set
     * before.
     */
    protected void FillPalletToCartons(Models.IvarCartonPalletInfo palletInfo) {
        for (Models.DocDetailRow row : header.rows) {
            row.StoreCard_ID = palletInfo.CartonPallet_ID;
            row.StoreCardCode = palletInfo.CartonPalletCode;
            row.Pallet = palletInfo;
        }
        updateVisuals();
    }

    @Override
    protected boolean beforeProcessBarcode(final String text) {
        // Only KR and PL codes are handled here; any other prefix returns false at once and is
        // left to the caller.
        if (!(text.startsWith("KR") || text.startsWith("PL")))
            return false;
        else {
            if (text.substring(0, 2).equals("PL")) {
                // A pallet needs at least one carton row to attach to, so the scan is consumed
                // with a toast and no request is sent.
                if (header.rows.isEmpty()) {
                    toast(R.string.error_enter_carton_first);
                    return true;
                }
            }
        }

        // The first row's source code goes along with the lookup; before any carton is scanned an
        // empty string is sent.
        String StoreFromCode = (header.rows.size() > 0) ? header.rows.get(0).StoreFromCode : "";
        showProgress(true);
        RESTConnection.getService().getCartonPalletInfo(text, StoreFromCode)
                .enqueue(new Callback<Models.IvarCartonPalletInfo>() {
                    @Override
                    public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                        onRESTFailure(call, t, false);
                    }

                    @Override
                    public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                        showProgress(false);
                        try {
                            if (response.isSuccessful()) {
                                Models.IvarCartonPalletInfo palletInfo = response.body();
                                if (palletInfo != null) {
                                    if (text.substring(0, 2).equals("KR")) {
                                        // Reuses the row whose StoreFrom_ID matches the returned
                                        // ID, so scanning the same carton again edits it instead
                                        // of making a second row; otherwise a new row built from
                                        // the info is tied to the header, and this method does not
                                        // add it to header.rows.
                                        boolean found = false;
                                        for (Models.DocDetailRow curRow : header.rows) {
                                            if (curRow.StoreFrom_ID.equals(palletInfo.CartonPallet_ID)) {
                                                row = curRow;
                                                row.IsNew = false;
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            row = new Models.DocDetailRow(palletInfo);
                                            row.header = header;
                                            row.IsNew = true;
                                        }
                                        runRowActivity(row);
                                    } else {
                                        FillPalletToCartons(palletInfo);
                                    }
                                    updateVisuals();
                                }
                            } else {
                                // An error response shows its body as an alert; the row and pallet
                                // state stay as they were.
                                showAlert(response.errorBody().string(), getString(R.string.error), false);
                            }
                        } catch (Throwable t) {
                            onRESTFailure(call, t, false);
                        }

                        // Runs after every response, success or error, so the next scan lands in
                        // the barcode field.
                        focusBarcode();
                    }
                });

        // The scan counts as handled as soon as the request is queued; its outcome is applied
        // later in the callback.
        return true;
    }

    /**
     * Walks the links breadth-first from the current row: each pass finds rows whose StoreBatch_ID
     * equals an ID from the previous pass and queues their StoreFrom_ID for the next. Example: if
     * B points to A and C points to B, pass one from A finds B, pass two finds C, pass three finds
     * nothing and stops, leaving allLinked as {B, C}.
     */
    protected void fillItemsFromEntered() {
        Set<String> allLinked = new HashSet<>();
        Set<String> check = new HashSet<>();
        check.add(row.StoreFrom_ID);

        boolean toBeProcessed = true;
        // Caps the walk at 101 passes; links that loop back, such as A to B to A, keep refilling
        // check and would never end otherwise.
        int safe = 0;
        while (toBeProcessed) {
            Object[] checkLocalArray = check.toArray();
            check.clear();
            toBeProcessed = false;
            for (Object linkedID : checkLocalArray) {
                for (Models.DocDetailRow curRow : header.rows) {
                    if (curRow.StoreBatch_ID.equals(linkedID)) {
                        allLinked.add(curRow.StoreFrom_ID);
                        check.add(curRow.StoreFrom_ID);
                        toBeProcessed = true;
                    }
                }
            }

            if (++safe > 100) {
                //something went wrong  -  looping should not be over 100
                break;
            }
        }

        // Copies Text1 to Text3 and Num1 of each linked row's aux items into new objects, so edits
        // to auxItems2 entries leave the source rows' entries alone; several rows sharing one
        // StoreFrom_ID each add their items.
        ArrayList<Models.DocDetailRowAuxItem> items = new ArrayList<>();
        for (String StoreFromID : allLinked) {
            for (Models.DocDetailRow curRow : header.rows) {
                if (curRow.StoreFrom_ID.equals(StoreFromID)) {
                    for (Models.DocDetailRowAuxItem item : curRow.auxItems) {
                        Models.DocDetailRowAuxItem newItem = new Models.DocDetailRowAuxItem();
                        newItem.Text1 = item.Text1;
                        newItem.Text2 = item.Text2;
                        newItem.Text3 = item.Text3;
                        newItem.Num1 = item.Num1;
                        items.add(newItem);
                    }
                }
            }
        }
        // auxItems2 is replaced, not appended to, so repeated calls for the same row do not
        // duplicate items. Example: 2 own items plus linked rows with 3 and 1 items give
        // StorePositionFromOrder 6.
        row.auxItems2.clear();
        row.auxItems2.addAll(items);

        // total count of own and linked aux items
        row.StorePositionFromOrder = row.auxItems.size() + row.auxItems2.size();
    }

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtUndefined;
    }

    @Override
    protected BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow getListViewAdapter() {
        return new AdapterIvarCompletationDocDetailRow(this);
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_ivar_completation);
    }

    @Override
    protected Class<?> getRowActivityType() {
        return IvarMacroProdQueueDocRowActivity.class;
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail docDetail) {
        // Saving uses the long-timeout service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putSaveCompletation(docDetail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the firm panel and the floating action button; rows on this screen come from
        // scans.
        pnFirm.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        edBarcode.setHint(R.string.prompt_ivar_cartonpallet_info_barcode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list each time the screen comes back, for example after the carton screen
        // closes.
        refreshListAdapter();
    }

    @Override
    protected void onSaveClick() {
        if (validateBeforeSave()) {
            // Only the first row's pallet code is read, as validateBeforeSave has already made
            // every StoreCard_ID match. If it equals the literal PLXXXXXXXXXX the save runs with
            // no weight; any other code asks for the weight first.
            String cartonPalletCode = header.rows.get(0).StoreCardCode;
            if (cartonPalletCode.equals("PLXXXXXXXXXX"))
                doSave();
            else
                showWeightDialog();
        }
    }

    @Override
    protected void runRowActivity(Models.DocDetailRow row) {
        // The carton screen gets its row through Globals.IntentParams rather than intent extras;
        // the map is cleared first so entries left by an earlier screen are not read.
        Intent intent = new Intent(this, IvarRemovalListsCartonInfoActivity.class);

        // A null argument keeps the previous row, so the screen reopens on the last carton.
        if (row != null)
            this.row = row;

        // Linked items must be gathered before initHelpFields and before the row is handed over,
        // so the screen sees the current auxItems2 and StorePositionFromOrder.
        fillItemsFromEntered();

        this.row.initHelpFields();

        Globals.IntentParams.clear();
        Globals.IntentParams.put("row", this.row);
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_OPENEDFROM, getModuleID());
        // The module ID is passed under both the opened-from key and the module-code key.
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleID());

        startActivityForResult(intent, Globals.REQUEST_CARTONS);
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        refreshListAdapter();
    }

    @Override
    protected boolean validateBeforeSave() {
        // Beyond the base checks, every row must carry one pallet. The first non-empty
        // StoreCard_ID becomes the reference: empty IDs before it pass, but an empty one after it
        // fails, e.g. "", P1, "" stops at the third row.
        if (!super.validateBeforeSave())
            return false;

        String StoreCardID = "";
        for (Models.DocDetailRow row : header.rows) {
            if (StoreCardID.isEmpty())
                StoreCardID = row.StoreCard_ID;
            if (!StoreCardID.equals(row.StoreCard_ID)) {
                toast(R.string.error_different_pallets);
                return false;
            }
        }

        return true;
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }

    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_base_without_doc_detail;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_Completation;
    }

    @Override
    protected int getRowItemLayoutId() {
        return R.layout.ivar_listview_completation_row_doc_detail;
    }

    /**
     * Shows each row's carton code, StoreBatchName in the superior-carton label, and pallet code.
     */
    protected class AdapterIvarCompletationDocDetailRow extends BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow {
        protected AdapterIvarCompletationDocDetailRow(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Models.DocDetailRow row = getItem(position);
            ViewHolder holder;

            // Inflates the layout and looks up the three labels only for a new view; recycled
            // views take them from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(IvarCompletationDocDetailActivity.this.getRowItemLayoutId(), parent, false);
                holder.lblCarton = (TextView) convertView.findViewById(R.id.lblCarton);
                holder.lblSuperiorCarton = (TextView) convertView.findViewById(R.id.lblSuperiorCarton);
                holder.lblPallet = (TextView) convertView.findViewById(R.id.lblPallet);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setTextToLabel(holder.lblCarton, row.StoreFromCode);
            setTextToLabel(holder.lblSuperiorCarton, row.StoreBatchName);
            setTextToLabel(holder.lblPallet, row.StoreCardCode);

            return convertView;

        }

        public class ViewHolder {
            public TextView lblCarton;
            public TextView lblSuperiorCarton;
            public TextView lblPallet;
        }
    }
}
