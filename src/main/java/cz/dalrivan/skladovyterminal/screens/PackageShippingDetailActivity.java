/*
 * Runs the package-shipping screen: the user picks a post provider, then scans package barcodes,
 * and each barcode is checked against the server and added as a row of the shared header. A scan
 * first passes local checks, then a packageInfo request, and the new row is then written to
 * TemporaryStorage and removed again if that write fails. A provider must be chosen before any
 * scan, and it cannot be changed once the list has a row, so every row belongs to the header's
 * provider. Saving goes through the base class, which this class supplies with the put call and an
 * extra provider check.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseWithoutDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.PostProviderSelectionActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackageShippingDetailActivity extends BaseWithoutDocDetailActivity {

    @Override
    protected String getModuleID() { return Globals.MODULECODE_STD_PackageShipping; }
    @Override
    protected Globals.DocumentType getDocumentType() { return Globals.DocumentType.dtShippingList; }
    @Override
    protected int getHeaderAreaLayoutId() {
        return R.layout.standard_header_package_shipping_detail;
    }
    @Override
    protected int getRowItemLayoutId() { return R.layout.standard_listview_row_doc_detail; }
    @Override
    protected boolean isFloatingActionButtonVisible() { return false; }
    @Override
    protected BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow getListViewAdapter() { return new AdapterPackageShippingDetailRow(this); }
    @Override
    protected Class<?> getRowActivityType() { return null; }
    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_package_shipping);
    }
    @Override
    protected Call<Models.PlainResponse> getWithoutDocDetailSaveCall(Models.DocDetail header) {
        // Saving sends the whole header, with its package rows and provider, to putPackageShipping
        // on the long-timeout service.
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putPackageShipping(header);
    }

    private EditText edBarcode;
    private TextView lblPostProviderValue;

    /**
     * Trims the standard document-row layout to its first line and uses that line for the
     * package's post number instead of a store card name.
     */
    private class AdapterPackageShippingDetailRow extends BaseWithoutDocDetailActivity.AdapterWithoutDocDetailRow {

        AdapterPackageShippingDetailRow(Context context) {
            super(context);
        }

        @Override
        protected void adjustRowItemLayout(View view) {
            super.adjustRowItemLayout(view);
            view.findViewById(R.id.pnLine2).setVisibility(View.GONE);
            view.findViewById(R.id.pnLine3).setVisibility(View.GONE);
            view.findViewById(R.id.pnLine4).setVisibility(View.GONE);
        }

        @Override
        protected void adjustRowItemLayoutData(ViewHolder viewHolder, Models.DocDetailRow docDetailRow) {
            super.adjustRowItemLayoutData(viewHolder, docDetailRow);
            // The store card name label is reused for the package post number and overwrites
            // whatever the base method put there.
            setTextToLabel(viewHolder.lblStoreCardName, docDetailRow.PackagePostNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lblPostProviderValue = (TextView) findViewById(R.id.lblPostProviderValue);
        edBarcode = (EditText) findViewById(R.id.edBarcode);

        // Pressing Enter in the barcode field runs the whole scan flow; the handler returns true
        // in every case, so the key event is always consumed.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The base listener call sets isEnter and text, which the code below reads.
                super.onEditorAction(v, actionId, event);

                if (isEnter) {
                    // An empty scan is ignored: the field is not cleared and the server is not
                    // contacted.
                    if (text.isEmpty()) {
                        return true;
                    }

                    // This first check compares post numbers only with rows already added; a scan
                    // still waiting for its server reply is not in the list yet, which is why the
                    // reply is checked again by Package_ID.
                    boolean existsInList = false;
                    for (Models.DocDetailRow row : header.rows) {
                        if (row.PackagePostNumber.equals(text)) {
                            existsInList = true;
                            break;
                        }
                    }

                    // A missing provider is reported before a duplicate, because packageInfo is
                    // looked up by provider ID.
                    if (header.PostProvider_ID.isEmpty()) {
                        showAlert(getString(R.string.message_alert_postprovider_not_entered), getString(R.string.error), false, true);
                    } else if (existsInList) {
                        showAlert(getString(R.string.message_alert_package_barcode_already_in_list), getString(R.string.error), false, true);
                    } else {
                        // The progress indicator stays on until the reply arrives;
                        // showProgress(false) also moves focus back to the barcode field.
                        showProgress(true);

                        RESTConnection.getService().packageInfo(header.PostProvider_ID, text).enqueue(new Callback<Models.PackageInfoHeader>() {
                            @Override
                            public void onResponse(Call<Models.PackageInfoHeader> call, Response<Models.PackageInfoHeader> response) {
                                showProgress(false);
                                try {
                                    if (response.isSuccessful()) {
                                        final Models.PackageInfoHeader packageInfoHeader = response.body();

                                        // A successful reply with no body adds nothing and shows
                                        // no message.
                                        if (packageInfoHeader != null) {
                                            // A package is refused if the server reports another
                                            // provider or a non-empty Closing_ID, or if an earlier
                                            // scan of it was answered first.
                                            boolean addedMeanwhile = false;
                                            for (Models.DocDetailRow row : header.rows)
                                                addedMeanwhile |= row.Package_ID.equals(packageInfoHeader.Package_ID);

                                            if (addedMeanwhile) {
                                                showAlert(getString(R.string.message_alert_package_barcode_already_in_list), getString(R.string.error), false, true);
                                            } else if (!header.PostProvider_ID.equals(packageInfoHeader.PostProvider_ID)) {
                                                showAlert(getString(R.string.message_alert_package_for_other_postprovider), getString(R.string.error), false, true);
                                            } else if (!packageInfoHeader.Closing_ID.isEmpty()) {
                                                showAlert(getString(R.string.message_alert_package_already_closed), getString(R.string.error), false, true);
                                            } else {
                                                // The row is linked to the header, and only the
                                                // package ID and post number from the server are set
                                                // on it.
                                                final Models.DocDetailRow row = new Models.DocDetailRow(header);
                                                row.Package_ID = packageInfoHeader.Package_ID;
                                                row.PackagePostNumber = packageInfoHeader.PostNumber;

                                                // The row is added before the storage write so that
                                                // the saved header already contains it; each failure
                                                // branch below removes it again, which keeps the
                                                // list equal to the stored copy.
                                                header.rows.add(row);

                                                showProgress(true);

                                                // The header is stored under its tempID; for
                                                // example, with two rows already listed, a failed
                                                // write leaves those two rows and drops the new
                                                // third one.
                                                TemporaryStorage.Update(
                                                        row.header,
                                                        row.header.tempID,
                                                        new Callback<TemporaryStorage>() {
                                                            @Override
                                                            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                                                                showProgress(false);
                                                                try {
                                                                    // An unsuccessful reply shows the server's error
                                                                    // body; a thrown error, including one from reading
                                                                    // that body, goes to onRESTFailure.
                                                                    if (!response.isSuccessful()) {
                                                                        header.rows.remove(row);
                                                                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                                                                    }
                                                                } catch (Throwable ex) {
                                                                    header.rows.remove(row);
                                                                    onRESTFailure(call, ex, false);
                                                                }

                                                                // The list is refreshed after success and failure
                                                                // alike, so it matches header.rows after any
                                                                // removal.
                                                                refreshListAdapter();
                                                                focusBarcode();
                                                            }

                                                            @Override
                                                            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                                                                header.rows.remove(row);
                                                                onRESTFailure(call, t, false);

                                                                refreshListAdapter();
                                                                focusBarcode();
                                                            }
                                                        });
                                            }
                                        }
                                    } else {
                                        // A non-success status shows the server's error text; if
                                        // reading that text throws, the catch below reports the
                                        // failure instead.
                                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                                    }
                                } catch (Throwable ex) {
                                    onRESTFailure(call, ex, false);
                                }
                            }

                            @Override
                            public void onFailure(Call<Models.PackageInfoHeader> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }
                        });
                    }

                    // The field is cleared as soon as the request is sent or an alert is shown,
                    // ready for the next scan, whatever the server answers later.
                    v.setText("");
                }
                return true;
            }
        });

        View pnPostProvider = findViewById(R.id.pnPostProvider);
        pnPostProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider can be changed only while the list is empty; every listed package
                // was checked against the current provider, so a change is refused with a toast.
                if (header.rows.size() == 0) {
                    // A fresh selection object is kept in a field and passed through
                    // Globals.IntentParams, so onActivityResult can read the choice from it later.
                    rollSelectionInfo = new Models.RollSelectionInfo("", null, "");

                    Intent intent = new Intent(PackageShippingDetailActivity.this, PostProviderSelectionActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                    startActivityForResult(intent, Globals.REQUEST_POSTPROVIDER);
                } else {
                    toast(R.string.message_alert_cannot_change_postprovider);
                }
            }
        });
    }

    @Override
    protected void updateVisuals() {
        super.updateVisuals();
        // Shows the provider name held in the header, which the provider lookup sets.
        lblPostProviderValue.setText(header.PostProviderName);
    }

    @Override
    protected boolean validateBeforeSave() {
        // The base checks run first, and their failure ends validation; after that, a header
        // without a provider is refused.
        if (!super.validateBeforeSave()) return false;

        if (header.PostProvider_ID.isEmpty()) {
            toast(R.string.message_alert_postprovider_not_entered);
            return false;
        }

        return true;
    }

    @Override
    public void showProgress(boolean show) {
        // Each time progress is hidden, focus returns to the barcode field so the next scan can
        // follow at once.
        super.showProgress(show);
        if (!show) {
            focusBarcode();
        }
    }

    /**
     * Holds the selection object from the moment the provider picker opens until its result
     * arrives; it is cleared after an OK result.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the provider picker is handled; any other result keeps the
        // current provider and leaves rollSelectionInfo set.
        if (requestCode == Globals.REQUEST_POSTPROVIDER) {
            if (resultCode == RESULT_OK) {
                if (rollSelectionInfo != null) {
                    // An empty ID means no provider was picked, so no lookup is made.
                    if (!rollSelectionInfo.ID.isEmpty()) {
                        getPostProviderInfo(rollSelectionInfo.ID);
                    }
                }

                rollSelectionInfo = null;
            }
        }
    }

    /**
     * Looks up the chosen provider asynchronously; the callback copies its ID and name into the
     * header.
     */
    private void getPostProviderInfo(String postProviderID) {
        showProgress(true);
        Call<Models.PostProviderInfoHeader> call = RESTConnection.getService().postProviderInfo(postProviderID);
        call.enqueue(new PostProviderInfoCallback());
    }

    private class PostProviderInfoCallback implements Callback<Models.PostProviderInfoHeader> {

        @Override
        public void onResponse(Call<Models.PostProviderInfoHeader> call, Response<Models.PostProviderInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    final Models.PostProviderInfoHeader postProviderInfoHeader = response.body();

                    if (postProviderInfoHeader != null) {
                        // The ID and name are copied together, so the label matches the ID that
                        // scans are checked against.
                        header.PostProvider_ID = postProviderInfoHeader.PostProvider_ID;
                        header.PostProviderName = postProviderInfoHeader.PostProviderName;
                        updateVisuals();
                        // Focus moves to the barcode field so scanning can start right after the
                        // provider is set.
                        edBarcode.requestFocus();
                    }
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            } catch (Throwable ex) {
                onRESTFailure(call, ex, false);
            }
        }

        @Override
        public void onFailure(Call<Models.PostProviderInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }
}
