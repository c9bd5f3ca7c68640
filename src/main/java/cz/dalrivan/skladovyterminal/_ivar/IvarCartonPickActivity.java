/*
 * Lets the operator assemble the list of cartons picked for one document row, with the row and the
 * starting carton list read from the shared Globals.IntentParams map. Scanned codes starting with
 * "KR" are looked up over REST, enriched with pallet and superior-carton data from the document
 * header, and given a quantity. Tapping a carton packs its contents and all nested sub-cartons
 * into a reused DocDetailRow and opens the carton info screen, whose result is written back into
 * that list entry. Edits stay in a working list until OK, when saveAndClose copies them into the
 * list object that was passed in and returns RESULT_OK. updateVisuals redraws the labels and the
 * list after each change.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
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
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarCartonPickActivity extends BaseScreenActivity {

    /**
     * Row passed in under "row"; supplies the store document ID for lookups, the target quantity
     * new_UnitQuantity, the labels, and header.cartons / header.rows used to enrich and expand
     * cartons.
     */
    protected Models.DocDetailRow row;
    /**
     * List object handed in by the caller; only saveAndClose writes to it, so cancelling leaves
     * its contents as they were.
     */
    protected ArrayList<Models.IvarCartonPalletInfo> cartonsBackup;

    protected EditText edBarcode;
    protected View pnSernumLookup;
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblStoreFromValue;
    protected TextView lblStorePositionFromValue;
    protected TextView lblCartonsQuantityValue;
    protected Button btnOK;
    protected Button btnCancel;
    protected ListView lvCartons;

    /**
     * Working list that the adapter, the quantity sum and the context menu all index; its order
     * matches the list view because refreshListAdapter adds every entry in order.
     */
    protected ArrayList<Models.IvarCartonPalletInfo> cartons;
    private AdapterCartons lvCartonAdapter;
    private String moduleId = "";
    /**
     * Single instance reused for every tap. Its DocDetailRow fields carry carton data to the child
     * screen and back, and StoreCardCategory holds the tapped list position so onActivityResult
     * can find the entry again.
     */
    private Models.DocDetailRow cartonRow = new Models.DocDetailRow();

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_carton_pick;
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edBarcode = findViewById(R.id.edBarcode);
        pnSernumLookup = findViewById(R.id.pnSernumLookup);
        lblStoreCardCodeValue = findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = findViewById(R.id.lblStoreCardNameValue);
        lblStoreFromValue = findViewById(R.id.lblStoreFromValue);
        lblStorePositionFromValue = findViewById(R.id.lblStorePositionFromValue);
        lblCartonsQuantityValue = findViewById(R.id.lblCartonsQuantityValue);
        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        lvCartons = findViewById(R.id.lvCartons);

        // A missing module code becomes "" so it can still be forwarded to the child screen.
        moduleId = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_MODULE_CODE);
        if (moduleId == null) {
            moduleId = "";
        }

        // Without a row, or without a carton list below, nothing can be shown; returning right
        // after finish() skips the setup that would dereference null.
        row = (Models.DocDetailRow) Globals.IntentParams.get("row");
        if (row == null) {
            finish();
            return;
        }

        cartonsBackup = (ArrayList<Models.IvarCartonPalletInfo>) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_CARTONPALLET);
        if (cartonsBackup == null) {
            finish();
            return;
        }
        // The working list is built from clone() results, so additions and removals stay here
        // until saveAndClose copies them back.
        cartons = new ArrayList<>();
        for (Models.IvarCartonPalletInfo carton : cartonsBackup) {
            cartons.add(carton.clone());
        }

        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The superclass call fills isEnter and text, which the checks below rely on.
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty()) {

                    // Only codes starting with "KR" are looked up. For example, "KR0042" goes to
                    // the server, while any other scan is just cleared.
                    if (text.startsWith("KR")) {

                        // Exact code match; scanning a carton already in the list shows an alert
                        // and makes no REST call.
                        boolean exists = false;
                        for (Models.IvarCartonPalletInfo carton : cartons) {
                            if (carton.CartonPalletCode.equals(text)) {
                                exists = true;
                                break;
                            }
                        }

                        if (exists) {
                            showAlert(getString(R.string.message_alert_duplicate_carton), getString(R.string.title_alert_duplicate_carton), false, true);
                        } else {

                            // The lookup is asynchronous; the progress indicator stays on until
                            // onResponse or onFailure.
                            showProgress(true);
                            RESTConnection.getService().getCartonPalletInfo(text, row.StoreDocument_ID, "").enqueue(new Callback<Models.IvarCartonPalletInfo>() {
                                @Override
                                public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                                    showProgress(false);

                                    try {
                                        if (response.isSuccessful()) {

                                            final Models.IvarCartonPalletInfo info = response.body();
                                            if (info != null) {

                                                // A freshly scanned carton starts with zero weight;
                                                // a weight is only set through the carton info
                                                // screen.
                                                info.Weight = new BigDecimal(0);

                                                // Pallet and superior carton are taken from the
                                                // header carton with the same ID; if none matches,
                                                // the values from the server response are kept.
                                                for (Models.IvarCartonPalletInfo c : row.header.cartons) {

                                                    if (c.CartonPallet_ID.equals(info.CartonPallet_ID)) {
                                                        info.Pallet_ID = c.Pallet_ID;
                                                        info.PalletCode = c.PalletCode;
                                                        info.SuperiorCarton_ID = c.SuperiorCarton_ID;
                                                        info.SuperiorCartonCode = c.SuperiorCartonCode;
                                                        break;
                                                    }

                                                }

                                                // The first carton asks for a quantity and is added
                                                // only when that dialog's OK parses. Later cartons
                                                // copy the last entry's quantity: if the first got
                                                // 12, each further scan is added with 12.
                                                if (cartons.isEmpty()) {
                                                    showQuantityDialog(info, true);
                                                } else {
                                                    info.Quantity = cartons.get(cartons.size() - 1).Quantity;
                                                    cartons.add(info);
                                                    focusBarcode();
                                                    updateVisuals();
                                                }

                                            }

                                        } else {
                                            // A non-success response shows the server's error body
                                            // text.
                                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                                        }
                                    } catch (Throwable t) {
                                        // Exceptions thrown while handling the response, such as
                                        // reading the error body, go to the same failure handler
                                        // as network errors.
                                        onRESTFailure(call, t, false);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                                    onRESTFailure(call, t, false);
                                }
                            });

                        }

                    }

                    // The field is cleared on every non-empty Enter, including duplicates and
                    // non-KR codes, before the lookup returns, so the next scan starts empty.
                    v.setText("");

                }

                // Always consumes the editor action.
                return true;
            }
        });

        // The source position panel is shown only when the source store is logistic.
        if (!row.new_StoreFromIsLogistic) {
            findViewById(R.id.pnStorePositionFrom).setVisibility(View.GONE);
        }


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateWhenOKClicked();
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });


        ViewCompat.setNestedScrollingEnabled(lvCartons, true);
        // The adapter starts empty; updateVisuals at the end of onCreate fills it.
        lvCartonAdapter = new AdapterCartons(this);
        lvCartons.setAdapter(lvCartonAdapter);


        lvCartons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Models.IvarCartonPalletInfo carton = (Models.IvarCartonPalletInfo) parent.getItemAtPosition(position);

                Intent intent = new Intent(IvarCartonPickActivity.this, IvarRemovalListsCartonInfoActivity.class);

                // DocDetailRow fields are reused as carriers: StoreFrom holds the carton,
                // StoreCard and Pallet the pallet, StoreBatch the superior carton, UnitQuantity
                // the weight, and StoreCardCategory the list position.
                cartonRow.StoreFrom_ID = carton.CartonPallet_ID;
                cartonRow.StoreFromCode = carton.CartonPalletCode;
                cartonRow.StoreCard_ID = carton.Pallet_ID;
                cartonRow.StoreCardCode = carton.PalletCode;
                cartonRow.Pallet.CartonPallet_ID = carton.Pallet_ID;
                cartonRow.Pallet.CartonPalletCode = carton.PalletCode;
                cartonRow.StoreBatch_ID = carton.SuperiorCarton_ID;
                cartonRow.StoreBatchName = carton.SuperiorCartonCode;
                cartonRow.UnitQuantity = carton.Weight;
                cartonRow.StoreCardCategory = position;
                cartonRow.StoreDocument_ID = row.StoreDocument_ID;

                // cartonRow is reused, so the header, help fields and aux items are reset to keep
                // items from an earlier tap out of this one.
                cartonRow.header = new Models.DocDetail();
                cartonRow.initHelpFields();
                cartonRow.auxItems.clear();

                // Each item listed on the carton itself becomes one aux item.
                for (Models.IvarCartonPalletInfoItem item : carton.items) {
                    Models.DocDetailRowAuxItem auxitem = new Models.DocDetailRowAuxItem();
                    auxitem.Text3 = item.QUnit;
                    auxitem.Text1 = item.StoreCardCode;
                    auxitem.Text2 = item.StoreCardName;
                    auxitem.Num1 = item.UnitQuantity;
                    cartonRow.auxItems.add(auxitem);
                }

                // Breadth-first walk: batchcartons gathers every carton found, tmpcartons holds
                // the current level. For example, if B's superior is tapped A and C's superior is
                // B, pass one finds B, pass two finds C, pass three finds nothing, leaving {A, B,
                // C}.
                Set<String> batchcartons = new HashSet<>();
                Set<String> tmpcartons = new HashSet<>();
                boolean found = true;
                int i = 0;

                batchcartons.add(cartonRow.StoreFrom_ID);
                tmpcartons.add(cartonRow.StoreFrom_ID);

                // collect all nested sub-cartons, level by level (at most 100 levels)
                while (found) {
                    // The current level is copied to an array before clearing because the loop
                    // below adds the next level into the same set.
                    Object[] currentcartons = tmpcartons.toArray();
                    tmpcartons.clear();
                    found = false;
                    for (Object tmpcarton : currentcartons) {

                        for (Models.IvarCartonPalletInfo headerCarton : row.header.cartons) {
                            if (headerCarton.SuperiorCarton_ID.equals(tmpcarton)) {
                                batchcartons.add(headerCarton.CartonPallet_ID);
                                tmpcartons.add(headerCarton.CartonPallet_ID);
                                found = true;
                            }
                        }
                    }
                    i++;
                    // The counter stops the walk after 101 passes even if superior links keep
                    // producing matches, so the loop cannot run forever.
                    if (i > 100) break;
                }

                // For each collected carton ID, every document row whose carton list has that ID
                // adds one aux item with that row's card, unit and the carton's quantity.
                for (String cartonId : batchcartons) {
                    for (Models.DocDetailRow docdetrow : row.header.rows) {
                        for (Models.IvarCartonMinInfo cartonitem : docdetrow.cartons) {

                            if (cartonitem.ID.equals(cartonId)) {
                                Models.DocDetailRowAuxItem auxitem = new Models.DocDetailRowAuxItem();
                                auxitem.Text1 = docdetrow.new_StoreCardCode;
                                auxitem.Text2 = docdetrow.new_StoreCardName;
                                auxitem.Text3 = docdetrow.new_UnitCode;
                                auxitem.Num1 = cartonitem.Quantity;

                                cartonRow.auxItems.add(auxitem);
                            }

                        }
                    }

                }

                // StorePositionFromOrder carries the total aux item count to the child screen.
                cartonRow.StorePositionFromOrder = cartonRow.auxItems.size();

                // The shared map is cleared first, so only the row and module code reach the
                // child; this activity keeps its own values in fields.
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", cartonRow);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, moduleId);
                startActivityForResult(intent, Globals.REQUEST_CARTONS);

            }
        });


        registerForContextMenu(lvCartons);

        updateVisuals();

    }

    /**
     * Replaces the adapter's contents with the working list, keeping positions equal to indices in
     * cartons.
     */
    private void refreshListAdapter() {
        lvCartonAdapter.clear();
        lvCartonAdapter.addAll(cartons);
        lvCartonAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Globals.REQUEST_CARTONS) {
            if (resultCode == Activity.RESULT_OK) {

                // getItemAtPosition returns the same object held in cartons, since addAll stored
                // the references, so the assignments below update the working list directly.
                Models.IvarCartonPalletInfo carton = (Models.IvarCartonPalletInfo) lvCartons.getItemAtPosition(cartonRow.StoreCardCategory);
                carton.CartonPallet_ID = cartonRow.StoreFrom_ID;
                carton.CartonPalletCode = cartonRow.StoreFromCode;
                carton.Pallet_ID = cartonRow.StoreCard_ID;
                carton.PalletCode = cartonRow.StoreCardCode;
                carton.Weight = cartonRow.UnitQuantity;
                carton.SuperiorCarton_ID = cartonRow.StoreBatch_ID;
                carton.SuperiorCartonCode = cartonRow.StoreBatchName;

                // Every other carton in the list takes the edited carton's pallet, so the picked
                // cartons end up sharing one pallet; entries with the same carton ID are skipped.
                for (Models.IvarCartonPalletInfo tmpcarton : cartons) {
                    if (tmpcarton.CartonPallet_ID.equals(carton.CartonPallet_ID)) {
                        continue;
                    }
                    tmpcarton.Pallet_ID = carton.Pallet_ID;
                    tmpcarton.PalletCode = carton.PalletCode;
                }

            }
        }

        // Runs for every result, including cancelled ones, so the screen is redrawn either way.
        updateVisuals();

    }

    protected int getRowItemLayout() {
        return R.layout.ivar_listview_row_carton;
    }

    /**
     * Constructed with resource 0 because getView inflates its own row layout from
     * getRowItemLayout.
     */
    protected class AdapterCartons extends ArrayAdapter<Models.IvarCartonPalletInfo> {

        protected class ViewHolder {
            public TextView lblCartonName;
            public TextView lblCartonQuantity;
        }

        protected AdapterCartons(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Get the data item for this position
            Models.IvarCartonPalletInfo item = getItem(position);

            final ViewHolder holder;
            final View view;

            // The holder is created once per inflated row and reused through the view tag when the
            // row is recycled.
            if (convertView == null) {

                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(getRowItemLayout(), parent, false);

                holder.lblCartonName = convertView.findViewById(R.id.lblCartonName);
                holder.lblCartonQuantity = convertView.findViewById(R.id.lblCartonQuantity);

                convertView.setTag(holder);
                view = convertView;

            } else {

                holder = (ViewHolder) convertView.getTag();
                view = convertView;

            }

            setTextToLabel(holder.lblCartonName, item.CartonPalletCode);
            // Quantity is formatted in the default locale using the no-decimals format string.
            holder.lblCartonQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), item.Quantity));

            return view;

        }

        protected void setTextToLabel(TextView label, String text) {
            if (label != null) label.setText(text);
        }

    }

    /**
     * Menu ids 0 and 1 are matched in onContextItemSelected to delete and change quantity.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
            case R.id.lvCartons:
                menu.add(0, 0, 0, R.string.delete);
                menu.add(0, 1, 1, R.string.change_quantity);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is used directly as an index into cartons, which holds because the adapter
        // mirrors that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == 0) {
            // Removal is local only; it reaches the caller's list only through saveAndClose.
            cartons.remove(info.position);
            updateVisuals();
        } else if (item.getItemId() == 1) {
            Models.IvarCartonPalletInfo carton = cartons.get(info.position);
            showQuantityDialog(carton, false);
        }
        return true;
    }

    /**
     * With newCarton true the field starts empty and the carton is appended only after a
     * successful parse, so cancelling drops the scanned carton; with false the field is prefilled
     * and the existing entry is edited in place.
     */
    private void showQuantityDialog(final Models.IvarCartonPalletInfo carton, final boolean newCarton) {

        final EditText auxTextEditText = new EditText(this);

        auxTextEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        auxTextEditText.setSingleLine(true);
        auxTextEditText.setSelectAllOnFocus(true);
        if (!newCarton) {
            auxTextEditText.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), carton.Quantity));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(IvarCartonPickActivity.this);
        builder.setTitle(R.string.title_alert_enter_carton_quantity);
        builder.setMessage(R.string.message_alert_enter_carton_quantity);
        builder.setView(auxTextEditText);

        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // On a ParseException a toast is shown and the carton is neither changed nor
                    // added, while the dialog still closes.
                    carton.Quantity = Globals.getBigDecimalFromString(String.valueOf(auxTextEditText.getText()));
                    if (newCarton)
                        cartons.add(carton);
                    focusBarcode();
                    updateVisuals();
                } catch (ParseException e) {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(R.string.action_cancel, null);

        AlertDialog dialog = builder.create();

        // The Cancel button is made non-focusable so it cannot take focus; focus stays with the
        // input and OK.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negative = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
                negative.setFocusable(false);
                negative.setFocusableInTouchMode(false);
            }
        });

        dialog.show();
    }

    /**
     * Choosing yes finishes without touching cartonsBackup or setting a result.
     */
    protected void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IvarCartonPickActivity.this);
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

    /**
     * When the scanned total reaches the target, focus moves to OK, otherwise back to the barcode
     * field. Both sides are compared as doubles, so a sum of 10.00 matches a target of 10.
     */
    protected void focusBarcode() {
        if (getCartonsQuantitySum() == row.new_UnitQuantity.doubleValue()) {
            btnOK.requestFocus();
        } else {
            edBarcode.requestFocus();
        }
        hideKeyboard();
    }

    /**
     * Summed as BigDecimal and converted to double at the end; an empty list gives 0.0.
     */
    protected double getCartonsQuantitySum() {
        BigDecimal number = BigDecimal.ZERO;
        for (Models.IvarCartonPalletInfo carton : cartons) {
            number = number.add(carton.Quantity);
        }
        return number.doubleValue();
    }

    /**
     * Back goes through the same confirmation as the Cancel button.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    /**
     * The caller's list object is refilled rather than replaced, so anyone still holding that
     * reference sees the result.
     */
    protected void saveAndClose() {
        cartonsBackup.clear();
        cartonsBackup.addAll(cartons);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The quantity label shows the current sum against the row's target, then the list is rebuilt.
     */
    protected void updateVisuals() {
        lblStoreCardCodeValue.setText(row.new_StoreCardCode);
        lblStoreCardNameValue.setText(row.new_StoreCardName);
        lblStoreFromValue.setText(row.new_StoreFromCode);
        lblStorePositionFromValue.setText(row.new_StorePositionFromCode);
        lblCartonsQuantityValue.setText(String.format(Locale.getDefault(), getString(R.string.count_x_from_y_double), getCartonsQuantitySum(), row.new_UnitQuantity.doubleValue()));
        refreshListAdapter();
    }

    /**
     * A mismatch only asks for confirmation; yes still saves. For example, with a target of 20 and
     * 18 scanned, the dialog appears and yes closes with 18.
     */
    protected void validateWhenOKClicked() {
        if (getCartonsQuantitySum() != row.new_UnitQuantity.doubleValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IvarCartonPickActivity.this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_alert_close_carton_wrong_count);
            builder.setMessage(R.string.message_alert_close_carton_wrong_count);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClose();
                }
            });

            builder.setNegativeButton(R.string.no, null);
            builder.show();
        } else {
            saveAndClose();
        }
    }
}
