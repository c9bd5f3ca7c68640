/*
 * Runs the row screen for one line of a macrocard production job order, built on
 * BaseQueueDocRowActivity. The operator must confirm the store card and scan the source position.
 * OK is refused unless the scanned position equals the position the row requests. Zero quantity is
 * allowed and the available-quantity check is off. The "another position" button asks for
 * confirmation and then asks the server to move the line. The rows the server returns replace the
 * current row in the header's list, placed by position order, and the first of them becomes the
 * row being edited.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocRowActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarMacroProdQueueDocRowActivity extends BaseQueueDocRowActivity {
    
    protected TextView lblStoreCardShortNameValue;
    protected TextView lblPositionFromRequestedValue;

    /**
     * Sent with each change-position request. It is set in onCreate and renewed only after a
     * successful response, so retrying after a failure sends the same ID again.
     */
    protected String changeRequestID;

    @Override
    protected Globals.DocumentType getDocumentType() {
        return Globals.DocumentType.dtJobOrder;
    }
    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_macrocard_production_doc_row;
    }
    @Override
    protected boolean isZeroQuantityAllowed() {
        return true;
    }
    @Override
    protected boolean isAvailableQuantityCheckActive() {
        return false;
    }
    @Override
    protected boolean requireStoreCardConfirmation() {
        return true;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no row there is nothing to show, so no labels are looked up and no listeners are
        // attached.
        if (row == null) return;

        lblStoreCardShortNameValue = (TextView)findViewById(R.id.lblStoreCardShortNameValue);
        lblPositionFromRequestedValue = (TextView)findViewById(R.id.lblPositionFromRequestedValue);

        // The store card icon is made visible, and tapping the panel opens stock availability for
        // the row's store card.
        ivStoreCard.setVisibility(View.VISIBLE);
        if (pnStoreCard != null) {
            pnStoreCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IvarMacroProdQueueDocRowActivity.this, AvailableInStockActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.StoreCard_ID);
                    startActivity(intent);
                }
            });
        }

        Button button = (Button)findViewById(R.id.btnAnotherPosition);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IvarMacroProdQueueDocRowActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_change_position);
                builder.setMessage(R.string.message_alert_change_position);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {

                        showProgress(true);
                        // Sends the line's document ID, its unit quantity, its current requested
                        // source position and the request ID.
                        RESTConnection.getService().putIvarChangePosition(row.StoreDocument2_ID, row.UnitQuantity, row.StorePositionFrom_ID, changeRequestID).enqueue(new Callback<Models.DocDetail>() {
                            @Override
                            public void onFailure(Call<Models.DocDetail> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }
                            @Override
                            public void onResponse(Call<Models.DocDetail> call, Response<Models.DocDetail> response) {
                                showProgress(false);
                                try {
                                    if (response.isSuccessful()) {
                                        Models.DocDetail headerResponse = response.body();
                                        if (headerResponse != null) {
                                            Models.DocDetail currentHeader = row.header;
                                            // The current row is removed before the returned rows
                                            // go in, so it is replaced rather than duplicated.
                                            currentHeader.rows.remove(row);

                                            // An ID containing "--" triggers the no-position
                                            // alert, but any rows returned are still inserted
                                            // below.
                                            if (headerResponse.ID.contains("--")) {
                                                showAlert(getString(R.string.message_alert_no_position_found), getString(R.string.error), true);
                                            }

                                            // insert the returned rows ordered by store position order
                                            for (int i = 0; i < headerResponse.rows.size(); i++) {
                                                Models.DocDetailRow responseRow = headerResponse.rows.get(i);
                                                // Walks back from the end of the list while the new
                                                // row's order is smaller, so it lands after all rows
                                                // with equal or smaller order. For example, with
                                                // orders [1,3,5] and a new row of order 4: k=2 gives
                                                // 4<5, so index=2; k=1 gives 4<3 false, so the walk
                                                // stops. The row is inserted at 2, giving [1,3,4,5].
                                                // This assumes the list is already sorted.
                                                int index = currentHeader.rows.size();
                                                for (int k = currentHeader.rows.size() - 1; k >= 0; k--) {
                                                    Models.DocDetailRow thisRow = currentHeader.rows.get(k);
                                                    if (responseRow.StorePositionFromOrder < thisRow.StorePositionFromOrder)
                                                        index = k;
                                                    else
                                                        break;
                                                }
                                                currentHeader.rows.add(index, responseRow);

                                                // The first returned row becomes the row being
                                                // edited. Its help fields are set up and its scanned
                                                // source position is cleared, so the operator has to
                                                // scan again.
                                                if (i == 0) {
                                                    row = responseRow;
                                                    row.initHelpFields();
                                                    row.new_StorePositionFrom_ID = "";
                                                    row.new_StorePositionFromCode = "";
                                                }
                                            }
                                            // Rows are reconnected once, after every insertion,
                                            // and then the screen is redrawn from the new row.
                                            currentHeader.connectRows();
                                            updateVisuals();
                                            // A new ID marks the next change as a separate
                                            // request.
                                            changeRequestID = Globals.getRandomUniqueID();
                                        }
                                    } else
                                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                                } catch (Throwable e) {
                                    onRESTFailure(call, e, false);
                                }
                            }
                        });
                    }
                });
                // Choosing No closes the dialog without sending anything.
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });

        // The first request ID is created here, before any change can be sent.
        changeRequestID = Globals.getRandomUniqueID();
        updateVisuals();
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();

        if (lblStoreCardShortNameValue != null)
            lblStoreCardShortNameValue.setText(row.StoreCardShortName);
        if (lblPositionFromRequestedValue != null)
            lblPositionFromRequestedValue.setText(row.StorePositionFromCode);
    }

    @Override
    protected boolean onValidateWhenOKClicked() {
        
        // The two IDs must match exactly. On a mismatch the scanned value and code are cleared and
        // focus returns to the barcode input. The base checks are skipped and OK is refused.
        if (!row.new_StorePositionFrom_ID.equals(row.StorePositionFrom_ID)) {
            toast(R.string.error_position_from_not_equals_requested_position);
            row.new_StorePositionFrom_ID = "";
            row.new_StorePositionFromCode = "";
            focusBarcode();
            return false;
        }
        
        return super.onValidateWhenOKClicked();
    }
}
