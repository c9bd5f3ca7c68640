/*
 * Sets up the shared without-document detail screen for receipt-card input. It supplies the module
 * code, document type, layouts, row activity and adapter, and adds a purchase-type radio group, a
 * firm label and a description field to the header area. The description field writes into
 * header.Description as the user types, and updateVisuals copies the header values back into the
 * views. Saving needs a non-empty Firm_ID, then sends the index of the checked purchase type and
 * the header to the server using the long timeout.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.Locale;

import retrofit2.Call;

public class DobrovskyInputWithoutDocDetailActivity extends BaseWithoutDocDetailActivity {

    private RadioGroup rgPurchaseType;
    private TextView lblFirmValue;
    private EditText edDescription;

    @Override protected String getModuleID() { return Globals.MODULECODE_DOBR_InputWithoutDoc; }
    @Override protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtReceiptCard; }
    @Override protected int getRowItemLayoutId() { return R.layout.dobrovsky_listview_row_queue_doc_detail_in; }
    @Override protected int getHeaderAreaLayoutId() { return R.layout.dobrovsky_header_input_without_doc_detail; }
    @Override protected Class<?> getRowActivityType() { return DobrovskyInputQueueDocRowActivity.class; }
    @Override protected AdapterWithoutDocDetailRow getListViewAdapter() { return new AdapterDobrovskyWithoutDocDetailRow(this); }
    @Override protected String getMainMenuButtonText(Context context) { return context.getString(R.string.action_input_without_doc); }
    @Override protected boolean getAutoNewItem() { return true; }
    @Override protected String getQuantityFormat() { return getString(R.string.quantity_format_nodecimals); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rgPurchaseType = findViewById(R.id.rgPurchaseType);
        // The fixed purchase type is preselected so a checked button id is normally present when
        // the save call looks up its index.
        rgPurchaseType.check(R.id.rbPurchaseTypeFixed);
        lblFirmValue = findViewById(R.id.lblFirmValue);
        edDescription = findViewById(R.id.edDescription);

        edDescription.addTextChangedListener(new Globals.MyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The header can be null if text changes before the base class has one; those
                // edits are dropped instead of throwing.
                if (header != null)
                    header.Description = s.toString();
            }
        });
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        lblFirmValue.setText(header.FirmName);
        // Setting the text fires the watcher registered in onCreate, which writes the same value
        // back into header.Description.
        edDescription.setText(header.Description);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setRowActivityParams(Intent intent) {
        super.setRowActivityParams(intent);
        // The base class fills in the other row parameters first, then the module-specific title
        // for the row screen is added.
        intent.putExtra(Globals.INTENT_PARAM_ACTIVITY_TITLE, getString(R.string.title_activity_dobrovsky_input_without_doc_row));
    }

    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header) {
        RESTConnection.REST_SkladTerm_API api = RESTConnection.getService(RESTConnection.TimeoutLength.tlLong);
        // purchase type is sent as the index of the checked radio button
        int position = rgPurchaseType.indexOfChild(findViewById(rgPurchaseType.getCheckedRadioButtonId()));

        return api.putDobrovskyInputWithoutDocStopPicking(position, header);
    }

    private class AdapterDobrovskyWithoutDocDetailRow extends AdapterWithoutDocDetailRow {

        AdapterDobrovskyWithoutDocDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayoutData(ViewHolder holder, Models.DocDetailRow item) {
            super.adjustRowItemLayoutData(holder, item);

            // The unit label combines the unit code with the rate truncated by intValue. For
            // example, a rate of 2.5 is shown as 2 in the unit-with-rate format.
            setTextToLabel(holder.lblUnit, String.format(Locale.getDefault(), DobrovskyInputWithoutDocDetailActivity.this.getString(R.string.unit_with_rate_format), item.UnitCode, item.UnitRate.intValue()));
        }
    }

    @Override
    protected boolean validateBeforeSave() {
        // The supplier check runs only when the base validation has passed, so its alert never
        // stacks on a base failure.
        boolean valid = super.validateBeforeSave();

        if (valid) {
            // An empty supplier id stops the save and shows an alert instead of sending the
            // header.
            if (header.Firm_ID.isEmpty()) {
                showAlert(getString(R.string.message_alert_supplier_not_entered), getString(R.string.error), false);
                valid = false;
            }
        }

        return valid;
    }
}
