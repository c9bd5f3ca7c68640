/*
 * Receipt cards detail screen that also handles scanned codes starting with "LH". Such a code is
 * sent to getStoreBatchesByEAN with the progress indicator shown. Each returned message holds a
 * StoreBatch_ID, and every row with that batch is marked Processed before the list is refreshed.
 * Any other barcode goes to the inherited processing.
 */
package cz.dalrivan.skladovyterminal._abra;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.screens.ReceiptCardsQueueDocRowActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Processing a Racking cards document based
 * Processing by scanning was extended by processing the scanned EAN number.
 * Uses item scanning method beforeProcessBarcode and calling the web service getStoreBatchesByEAN.
 */
public class ReceiptCardsQueueEANDocDetailActivity extends ReceiptCardsQueueDocDetailActivity {

    // ---------------------------------------------------------------------------------------------
    // Nested class for GetStoreBatchesByEAN callback functionality
    // ---------------------------------------------------------------------------------------------
    private class GetStoreBatchesByEANCallback implements Callback<ArrayList<Models.PlainResponse>> {
        @Override
        public void onFailure(Call<ArrayList<Models.PlainResponse>> call, Throwable t) {
            // Network failures go to the shared REST failure handler without hiding the progress
            // indicator here.
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<ArrayList<Models.PlainResponse>> call, Response<ArrayList<Models.PlainResponse>> response) {
            // stop progressBar progress
            showProgress(false);

            // Any exception while handling the response, including reading the error body, is
            // passed to onRESTFailure.
            try {
                if (response.isSuccessful()) {
                    ArrayList<Models.PlainResponse> responseList = response.body();

                    // A null body and an empty list are treated the same way and show the
                    // no-row-processed warning.
                    if ((responseList != null) && !responseList.isEmpty()) {
                        // We procesed some rows => set field processed.
                        for (Models.PlainResponse responseRow : responseList) {

                            // Search row based on StoreBatch_ID
                            for (Models.DocDetailRow dr : header.rows) {
                                // Each returned message is compared with every row, so all rows
                                // sharing a batch are marked and unmatched messages are ignored.
                                // For example, messages "B1" and "B3" against rows B1, B2 and B3
                                // mark the first and third rows. A row with a null StoreBatch_ID
                                // would throw here.
                                if (dr.StoreBatch_ID.equals(responseRow.message)) {
                                    dr.Processed = true;
                                }
                            }
                        }

                        // refresh adapter
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        // Nothing was processed
                        showAlert(getString(R.string.warning_no_row_was_processed), getString(R.string.error), false);
                    }
                } else {
                    // For a failed HTTP status the error body text is shown as the alert. A null
                    // error body throws and is caught below.
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }catch (Throwable t) {
                onRESTFailure(call, t, false);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean beforeProcessBarcode(String barcode) {

        // Process only codes starting with "LH" ================
        if (!barcode.startsWith("LH")) return false;
        // =======================================================

        // start progressBar progress
        showProgress(true);

        // The full barcode, including its "LH" prefix, is sent with the default timeout.
        Call<ArrayList<Models.PlainResponse>> call = RESTConnection.getService().getStoreBatchesByEAN(barcode);
        call.enqueue(new GetStoreBatchesByEANCallback());

        // Returns true as soon as the request is queued. Rows are marked later, in the callback.
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected Class<?> getRowActivityType() {
        // Rows open in the common receipt-card row screen, not in an EAN-specific one.
        return ReceiptCardsQueueDocRowActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected String getModuleID() {
        // Uses the same module code as the EAN queue screen.
        return Globals.MODULECODE_ABRA_ReceiptCardEANQueue;
    }

}
