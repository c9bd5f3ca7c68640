/*
 * Lets the user identify a product by scanning a barcode or choosing a store card, then lists that
 * card's units and edits them one at a time. A scan goes to the store-card info REST call, whose
 * StoreCard_ID feeds getIvarUnits. A selection from the store-card picker calls getIvarUnits
 * directly. The loaded `header` is shared state: the list shows its units, with the main unit in
 * bold, and the label shows its code. Tapping a unit opens the row activity through
 * Globals.IntentParams. The edited unit returned the same way is merged into the matching unit of
 * `header`.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarProdIdentificationActivity extends BaseModuleActivity {
    protected LinearLayout pnStoreCard;
    protected EditText edBarcode;
    protected TextView lblStoreCardValue;

    private Models.IvarProductInformationHeader header;

    private ArrayList<Models.IvarProductInformationUnit> units;

    protected Models.RollSelectionInfo rollSelectionInfo = null;
    protected ListViewAdapter listViewAdapter;

    protected Button btnSave;                   // zde je neviditelne

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup headerGroup = (ViewGroup) findViewById(R.id.pnHeader);
        // The product header layout is inserted at index 0 of pnHeader before the lookups below,
        // so any of those views it contains are already attached when searched for.
        headerGroup.addView(inflater.inflate(R.layout.ivar_header_product_identification_doc_detail, headerGroup, false), 0);

        //header
        pnStoreCard = (LinearLayout) findViewById(R.id.pnStoreCard);
        edBarcode = (EditText) findViewById(R.id.edBarcode);

        lblStoreCardValue = (TextView)findViewById(R.id.lblStoreCardValue);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setVisibility(View.GONE);

        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                // Only the Enter action is handled; other editor actions are consumed without
                // doing anything.
                if (!isEnter) return true;

                if (text.isEmpty()) return true;

                if (!v.getText().toString().isEmpty())
                {
                    String barcode = v.getText().toString();

                    // The flag tells the server whether the barcode already carries a store card
                    // ID. An empty ID from Globals.getStoreCardIDFromBarcode sends "false".
                    String storeCardID = Globals.getStoreCardIDFromBarcode(barcode);
                    // dotazeni skladove karty
                    getStoreCardInfo(barcode, storeCardID.isEmpty() ? "false" : "true");
                }

                // The field is cleared after every Enter, so the next scan starts empty.
                v.setText("");
                return true;
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        listViewAdapter = new ListViewAdapter(this);
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Models.IvarProductInformationUnit unit = (Models.IvarProductInformationUnit) parent.getItemAtPosition(position);
                runRowActivity(unit);
            }
        });

        registerForContextMenu(listView);

        setOnClickListener(pnStoreCard, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult reads ID from this same field for REQUEST_STORECARD, so the
                // object passed in IntentParams is the one checked afterwards.
                rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");

                Intent intent = new Intent(IvarProdIdentificationActivity.this, StoreCardSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                startActivityForResult(intent, Globals.REQUEST_STORECARD);
            }
        });

        focusBarcode();
    }

    // <editor-fold defaultstate="collapsed" desc="activity_result">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == Globals.REQUEST_STORECARD) {
                // If nothing was chosen (empty ID), no units are requested and the current list
                // stays.
                if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                    getUnits(rollSelectionInfo.ID);
                }
            }
            if (requestCode == Globals.REQUEST_ITEM)
            {
                // The edited unit comes back through the shared IntentParams map and is matched to
                // `header.units` by StoreUnit_ID. Dimensions, weight and the EAN list are copied
                // into the match, and each EAN's ID is set to "X".
                Models.IvarProductInformationUnit unit = (Models.IvarProductInformationUnit) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_UNIT);
                for (Models.IvarProductInformationUnit one : header.units)
                {
                    if (one.StoreUnit_ID.equals(unit.StoreUnit_ID))
                    {
                        one.Width = unit.Width;
                        one.Height= unit.Height;
                        one.Weight = unit.Weight;
                        one.Depth = unit.Depth;
                        one.eans = unit.eans;
                        for (Models.IvarProductInformationEan ean : one.eans)
                        {
                            ean.ID = "X";
                        }
                        refreshListAdapter();
                    }
                }
            }
        }
    }
    // </editor-fold>

    public void refreshListAdapter() {
        // The list is rebuilt from scratch; with no header loaded it ends up empty.
        listViewAdapter.clear();
        if (header != null) listViewAdapter.addAll(header.units);
        listViewAdapter.notifyDataSetChanged();
    }

    protected void runRowActivity(Models.IvarProductInformationUnit row) {
        Intent intent = new Intent(this, IvarProdIdentificationRowActivity.class);
        Globals.IntentParams.clear();
        // The row activity reads the unit under the literal key "row" and the module code under
        // the shared key.
        Globals.IntentParams.put("row", row);
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleID());
        startActivityForResult(intent, Globals.REQUEST_ITEM);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_base_without_doc_detail;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_ProductIdentification;
    }

    @Override
    protected String getMainMenuButtonText(Context ctx) {
        return ctx.getString(R.string.action_ivar_product_identification);
    }

    protected void focusBarcode() {
        if (edBarcode != null) {
            edBarcode.requestFocus();
            hideKeyboard();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="listview">
    protected class ListViewAdapter extends ArrayAdapter<Models.IvarProductInformationUnit> {

        protected ListViewAdapter(Context context) {
            // Resource 0 is passed because getView inflates ivar_listview_row_carton itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Models.IvarProductInformationUnit item = getItem(position);
            // Rows use the view-holder pattern: a new view stores its label in the tag, and
            // recycled views reuse it.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ivar_listview_row_carton, parent, false);
                holder.lblUnitCode = (TextView)convertView.findViewById(R.id.lblCartonName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setTextToLabel(holder.lblUnitCode, item.StoreUnitCode);
            // The typeface is set in both branches, because a recycled view would otherwise keep
            // bold from a previous main unit.
            if (item.IsMainUnit) holder.lblUnitCode.setTypeface(null, Typeface.BOLD); else holder.lblUnitCode.setTypeface(null, Typeface.NORMAL);

            return convertView;
        }

        protected void setTextToLabel(TextView label, String value) {
            if (label != null) {
                label.setText(value);
            }
        }

        public class ViewHolder {
            public TextView lblUnitCode;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="voids">
    private void getStoreCardInfo(String barcode, String barcodeIsStoreCardID) {
        showProgress(true);

        Call<Models.StoreCardInfoHeader> call = null;
        try {
            // The barcode is URL-encoded as UTF-8 before being sent, so characters such as spaces
            // or slashes survive in the request.
            call = RESTConnection.getService().storeCardInfo(
                    getModuleID(),
                    URLEncoder.encode(barcode, StandardCharsets.UTF_8.name()),
                    barcodeIsStoreCardID,
                    "false");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        call.enqueue(new StoreCardInfoCallback());
    }

    private void getUnits(String storeCardID)
    {
        showProgress(true);
        Call<Models.IvarProductInformationHeader> call = RESTConnection.getService().getIvarUnits(storeCardID);

        call.enqueue(new Callback<Models.IvarProductInformationHeader>() {
            @Override
            public void onResponse(Call<Models.IvarProductInformationHeader> call, Response<Models.IvarProductInformationHeader> response) {
                showProgress(false);

                try {
                    if (response.isSuccessful()) {
                        // The header replaces the previous one and connectUnits is called on it
                        // before the label and list are refreshed from it.
                        header = response.body();
                        header.connectUnits();
                        focusBarcode();

                        updateVisuals();
                        refreshListAdapter();
                    } else {
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                    }
                }catch (Exception ex) {
                    onRESTFailure(call, ex, false);
                }
            }

            @Override
            public void onFailure(Call<Models.IvarProductInformationHeader> call, Throwable t) {
                onRESTFailure(call, t, false);
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="callbacks">
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoHeader> {
        @Override
        public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                        Models.StoreCardInfoHeader header = response.body();
                        if (header != null) {
                            // The first lookup only resolves the store card; the units come from a
                            // second call, which shows progress again.
                            getUnits(header.StoreCard_ID);
                        }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }catch (Throwable ex) {
                onRESTFailure(call, ex, false);
            }

        }

        @Override
        public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="common">
    protected boolean setOnClickListener(View element, View.OnClickListener listener) {
        if (element != null) {
            element.setOnClickListener(listener);
            return true;
        }
        return false;
    }

    protected void updateVisuals() {
        // Shows the code of the store card whose units are loaded.
        lblStoreCardValue.setText(header.StoreCardCode);
    }
    // </editor-fold>
}
