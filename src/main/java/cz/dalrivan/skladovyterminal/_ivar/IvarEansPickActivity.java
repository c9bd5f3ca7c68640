/*
 * Edits the EAN codes of one product unit passed in Globals.IntentParams. The screen works on a
 * separate list of clones of the unit's EANs. Each scanned code is checked for duplicates in that
 * list, then checked by the server and put at the top; entries can be deleted from the list's
 * context menu. OK writes the edited list back into unit.eans and returns RESULT_OK, while Cancel
 * and Back ask first and then close without touching the unit.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.content.DialogInterface;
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
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarEansPickActivity extends BaseScreenActivity {
    protected Models.RollSelectionInfo rollSelectionInfo = null;
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblUnitValue;
    protected ArrayList<Models.IvarProductInformationEan> eans;
    protected Models.IvarProductInformationUnit unit;
    protected Button btnOK;
    protected Button btnCancel;
    protected EditText edBarcode;
    private AdapterEans lvEansAdapter;
    private String tempText;

    /**
     * Refills the adapter from eans in the same order, so list positions match indexes into eans,
     * which the delete action relies on.
     */
    private void refreshListAdapter() {
        lvEansAdapter.clear();
        lvEansAdapter.addAll(eans);
        lvEansAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be dismissed without a choice: Yes closes without writing back, No keeps
     * editing.
     */
    protected void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_item_no_save);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        builder.setNegativeButton(R.string.no, null);

        builder.show();
    }

    /**
     * Keeps scanner input going to the barcode field and hides the soft keyboard.
     */
    protected void focusBarcode() {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Item 0 is the Delete entry added in onCreateContextMenu; info.position indexes eans
        // directly because the adapter mirrors its order.
        if (item.getItemId() == 0) {
            eans.remove(info.position);
            updateVisuals();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a unit there is nothing to edit, so the screen closes at once; the return skips
        // the view setup that reads unit.
        unit = (Models.IvarProductInformationUnit) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_UNIT);
        if (unit == null) {
            finish();
            return;
        }

        // A new list of clones, so insertions and removals here leave unit.eans as it was until
        // saveAndClose.
        eans = new ArrayList<>();
        for (Models.IvarProductInformationEan ea : unit.eans) {
            eans.add(ea.clone());
        }

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            // New codes go to index 0, so the latest scan is listed first.
            private void addEan(String value) {
                Models.IvarProductInformationEan eTemp = new Models.IvarProductInformationEan();
                eTemp.EANEx = value;
                eans.add(0, eTemp);
                updateVisuals();
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The base listener's onEditorAction runs first; isEnter and text are inherited
                // fields read right after it.
                super.onEditorAction(v, actionId, event);

                if (isEnter && !text.isEmpty()) {
                    boolean anyDuplicity = false;
                    // Exact, case-sensitive match against every code in the list, including ones
                    // added on this screen.
                    for (Models.IvarProductInformationEan checkItem : eans) {
                        if (checkItem.EANEx.equals(text)) {
                            anyDuplicity = true;
                            break;
                        }
                    }
                    if (anyDuplicity)
                        showAlert(getString(R.string.message_alert_duplicate_ean),
                                getString(R.string.title_alert_duplicate_ean), false, true);
                    else {
                        IvarEansPickActivity.this.showProgress(true);
                        // Only a successful server answer adds the code; an error answer shows its
                        // body as an alert and the code is dropped.
                        RESTConnection.getService().gerIvarCheckEan(text)
                                .enqueue(new Callback<Models.PlainResponse>() {
                                    @Override
                                    public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                                        onRESTFailure(call, t, false);
                                    }

                                    @Override
                                    public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                                        showProgress(false);
                                        try {
                                            if (response.isSuccessful()) {
                                                addEan(text);
                                            } else
                                                showAlert(response.errorBody().string(), getString(R.string.error), false);
                                        } catch (Throwable t) {
                                            onRESTFailure(call, t, false);
                                        }
                                    }
                                });
                    }
                }

                // The field is cleared at once on every editor action, before any server check
                // answers.
                v.setText("");

                return true;
            }
        });

        lblStoreCardCodeValue = (TextView) findViewById(R.id.lblStoreCardCodeValue);
        lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
        lblUnitValue = (TextView) findViewById(R.id.lblUnitValue);

        ListView lvEans = (ListView) findViewById(R.id.lvEans);

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        // Lets the list take part in nested scrolling inside its parent.
        ViewCompat.setNestedScrollingEnabled(lvEans, true);
        lvEansAdapter = new AdapterEans(this);
        lvEans.setAdapter(lvEansAdapter);
        registerForContextMenu(lvEans);

        updateVisuals();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvEans)
            menu.add(0, 0, 0, R.string.delete);
    }

    protected void saveAndClose() {
        // The edited list replaces unit.eans, so the change lands in the unit object taken from
        // Globals.IntentParams.
        unit.eans = eans;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Redraws labels and list from unit and eans after each change, then gives focus back to the
     * barcode field.
     */
    protected void updateVisuals() {
        lblStoreCardCodeValue.setText(unit.header.StoreCardCode);
        lblStoreCardNameValue.setText(unit.header.StoreCardName);
        lblUnitValue.setText(unit.StoreUnitCode);
        refreshListAdapter();

        focusBarcode();
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_eans_pick;
    }

    /**
     * Reuses the serial-number row layout; its aux text label is hidden in getView.
     */
    protected int getRowItemLayout () {
        return R.layout.standard_listview_row_sernum;
    }

    protected class AdapterEans extends ArrayAdapter<Models.IvarProductInformationEan> {
        AdapterEans(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Models.IvarProductInformationEan item = getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflates the layout only for a new view and caches both labels in the tag;
                // recycled views reuse them.
                convertView = LayoutInflater.from(getContext()).inflate(getRowItemLayout(), parent, false);
                holder.lblSerNumName = (TextView) convertView.findViewById(R.id.lblSerNumName);
                holder.lblAuxText = (TextView) convertView.findViewById(R.id.lblAuxText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setTextToLabel(holder.lblSerNumName, item.EANEx);
            holder.lblAuxText.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Skips a label missing from the inflated layout instead of failing.
         */
        protected void setTextToLabel(TextView label, String text) {
            if (label != null)
                label.setText(text);
        }

        protected class ViewHolder {
            TextView lblSerNumName;
            TextView lblAuxText;
        }

    }
}
