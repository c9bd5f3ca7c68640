/*
 * Walks a dispatch-pickup document row by row. The start button resumes a document held in
 * temporary storage under the module ID, or asks the server to start a new one with the chosen
 * ration and path. Each unprocessed row then opens in the row activity, and once no unprocessed
 * row is left the whole header is sent to be stopped and saved. Before a row from a kardex group
 * opens, one batch request covers every row of that group. The header and lastRow fields are
 * shared by these steps, and a null header means no document is in progress.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.whygraphics.multilineradiogroup.MultiLineRadioGroup;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base for the e-shop, HS8 and IP variants, which override the menu text, the module ID and, in
 * HS8, the start call; the views are protected so subclasses can hide them after onCreate.
 */
public class DobrovskyDispatchPickupActivity extends BaseModuleActivity {
    private Button btnStart;
    protected MultiLineRadioGroup rgBeginningOfPath;

    /**
     * One flag per kardex group, at index group minus one. True means that group's batch request
     * has already succeeded, so later rows of the group skip it. The array is replaced from the
     * saved state when the activity is recreated.
     */
    private boolean[] kardexGroupCalled = new boolean[DobrovskyCommon.KardexGroupCount];
    protected RadioGroup rgRation;
    protected TextView tvBeginningOfPath;
    protected TextView tvRation;

    /**
     * Null until a document is resumed or started; the Processed flags on its rows decide which
     * row opens next and when the document is saved.
     */
    private Models.DocDetail header = null;
    /**
     * Row just before the one last opened; the first search pass in openNextRowOrSave skips every
     * index up to and including this row's index.
     */
    private Models.DocDetailRow lastRow = null;

    /**
     * A group above zero sends one batch before the row opens; group zero, or a group already
     * flagged, opens the row at once. On an error response the row stays closed and the flag stays
     * false, so the next attempt sends the batch again.
     */
    private void openNextRow(final Models.DocDetailRow row) {
        final int kardexGroup = DobrovskyCommon.getKardexGroup(row.StorePositionFromCode);
        if (kardexGroup > 0 && !kardexGroupCalled[kardexGroup - 1]) {

            Models.KARDEXPositionList req = new Models.KARDEXPositionList();
            // The batch holds every row of the header in the same group, processed or not, and not
            // only the row being opened.
            for (Models.DocDetailRow docRow : header.rows) {
                if (DobrovskyCommon.getKardexGroup(docRow.StorePositionFromCode) == kardexGroup) {
                    Models.KARDEXPositionListRow item = new Models.KARDEXPositionListRow();
                    item.LogStoreDocument2_ID = docRow.LogStoreDocument2_ID;
                    item.PositionCode = docRow.StorePositionFromCode;
                    req.rows.add(item);
                }
            }

            showProgress(true);
            RESTConnection.getService().dobrovskyCallKARDEXBatch(req).enqueue(new Callback<Models.PlainResponse>() {
                @Override
                public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                    showProgress(false);
                    try {
                        if (response.isSuccessful()) {
                            // The flag is set only here, after a successful response and before
                            // the row opens.
                            kardexGroupCalled[kardexGroup - 1] = true;
                            openNextRowInternal(row);
                        } else {
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                    } catch (Throwable t) {
                        onRESTFailure(call, t, false);
                    }
                }

                @Override
                public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }
            });
        }
        else
            openNextRowInternal(row);
    }

    /**
     * Prefills the row's target position and passes the row through Globals.IntentParams, which is
     * cleared first so values from the previous row are not passed on.
     */
    private void openNextRowInternal(final Models.DocDetailRow row) {
        Intent intent = new Intent(this, DobrovskyDispatchPickupRowActivity.class);
        Globals.IntentParams.clear();

        // The editable quantity starts at the row's full unit quantity.
        row.new_UnitQuantity = row.UnitQuantity;

        for (Models.DocDetailRow docRow : header.rows) {
            // The first processed row of the same store document with a confirmed target lends its
            // target, so later rows of one document default to the same destination; break keeps
            // that first match.
            if (docRow.StoreDocument_ID.equals(row.StoreDocument_ID) && docRow.Processed && docRow.StorePositionToOK) {
                row.StorePositionTo_ID = docRow.StorePositionTo_ID;
                row.StorePositionToCode = docRow.StorePositionToCode;
                // For outgoing transfers the borrowed target also counts as confirmed on this row.
                if (row.StoreDocumentType.equals(Globals.cStoreDocumentType_OutgoingTransfer))
                    row.StorePositionToOK = true;
                break;
            }
        }

        // With no target ID, the code field holds the "choose" placeholder text instead of an
        // empty code.
        if (row.StorePositionTo_ID.isEmpty())
            row.StorePositionToCode = getString(R.string.choose_empty);

        // The new_ fields are the copies the row activity works on; they start equal to the
        // prefilled values.
        row.new_StorePositionTo_ID = row.StorePositionTo_ID;
        row.new_StorePositionToCode = row.StorePositionToCode;

        Globals.IntentParams.put("row", row);
        startActivityForResult(intent, Globals.REQUEST_ITEM);
    }

    /**
     * Opens the next unprocessed row, searching first after the current position and then from the
     * start; when none is found it sends the header to be stopped and saved.
     */
    private void openNextRowOrSave() {
        boolean nextRowOpened = false;
        // The label is reset before the search and set again after it, to "save" only when no row
        // was opened.
        setButtonText(false);

        for (int i = 0; i < header.rows.size(); i++) {
            Models.DocDetailRow row = header.rows.get(i);
            // With lastRow still null, indexOf returns -1, so no index is skipped. Example: with
            // three rows, the first pass opens row 0 and sets lastRow to row 2.
            if (i <= header.rows.indexOf(lastRow) || row.Processed)
                continue;

            // Row 0 has no previous row, so lastRow becomes the last row. The next first pass then
            // skips everything and the second pass takes the first unprocessed row. For i greater
            // than 0, lastRow is row i-1, so the next search starts again at i.
            if (i == 0)
                lastRow = header.rows.get(header.rows.size() - 1);
            else
                lastRow = header.rows.get(i - 1);

            openNextRow(row);

            nextRowOpened = true;
            break;
        }

        // Second pass from index 0 picks up unprocessed rows that lie before lastRow.
        if (!nextRowOpened) {
            for (int i = 0; i < header.rows.size(); i++) {
                Models.DocDetailRow row = header.rows.get(i);
                if (!row.Processed) {
                    if (i == 0)
                        lastRow = header.rows.get(header.rows.size() - 1);
                    else
                        lastRow = header.rows.get(i - 1);

                    openNextRow(row);

                    nextRowOpened = true;
                    break;
                }
            }
        }

        setButtonText(!nextRowOpened);

        // Every row is processed, so the whole header goes to the stop call, with the long
        // timeout.
        if (!nextRowOpened) {
            showProgress(true);
            RESTConnection.getService(RESTConnection.TimeoutLength.tlLong)
                    .dobrovskyDispatchPickupStop(header.ID, header).enqueue(new Callback<Models.PlainResponse>() {
                @Override
                public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                    showProgress(false);
                    try {
                        if (response.isSuccessful()) {
                            Models.PlainResponse res = response.body();
                            // A successful response with an empty message closes the screen; a
                            // non-empty message is shown as an error and the activity stays open.
                            if (res.message.isEmpty()) {
                                toast(R.string.message_doc_saved, true);
                                finish();
                            } else
                                showAlert(res.message, getString(R.string.error), false);
                        } else {
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                    } catch (Throwable t) {
                        onRESTFailure(call, t, false);
                    }
                }

                @Override
                public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }
            });
        }
    }

    /**
     * No document gives "start", a document with nothing left gives "save", otherwise "continue".
     */
    private void setButtonText(boolean canSave) {
        if (header == null)
            btnStart.setText(R.string.action_start);
        else if (canSave)
            btnStart.setText(R.string.action_save);
        else
            btnStart.setText(R.string.action_continue);
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        if (DobrovskyCommon.isDobrovskyShop())
            return context.getString(R.string.action_dobr_dispatchpickupshop);
        else
            return context.getString(R.string.action_dobr_dispatchpickup);
    }

    /**
     * Ration and path come from the radio groups; HS8 overrides this with fixed values.
     */
    protected Call<Models.DocDetail> getStartResponseCall(final int ration, final int path) {
        return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong)
                .dobrovskyDispatchPickupStart(ration, path, Globals.UserStore_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the row activity. A cancelled row does not advance the flow. Without a header
        // the activity was recreated: the reload from onCreate goes on once the saved rows arrive.
        if ((requestCode == Globals.REQUEST_ITEM) && (resultCode == Activity.RESULT_OK) && (header != null))
            openNextRowOrSave();
    }

    /**
     * Back is refused while a document is in progress, so it can only be left by saving.
     */
    @Override
    public void onBackPressed() {
        if (header == null)
            super.onBackPressed();
        else
            toast(R.string.warning_back_not_allowed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DobrovskyCommon.isDobrovskyShop())
            setTitle(R.string.title_activity_dobrovsky_dispatch_pickup_shop);

        tvRation = (TextView) findViewById(R.id.tvRation);
        rgRation = (RadioGroup) findViewById(R.id.rgRation);
        // The full ration is preselected, so the ration group always has a checked button on first
        // use.
        rgRation.check(R.id.rbFull);

        tvBeginningOfPath = (TextView) findViewById(R.id.tvBeginningOfPath);
        rgBeginningOfPath = (MultiLineRadioGroup) findViewById(R.id.rgBeginningOfPath);

        // The shop build hides the path choice and the transfers ration option.
        if (DobrovskyCommon.isDobrovskyShop()) {
            tvBeginningOfPath.setVisibility(View.GONE);
            rgBeginningOfPath.setVisibility(View.GONE);
            findViewById(R.id.rbTransfers).setVisibility(View.GONE);
        }

        // Only the kardex flags come from the bundle; the header itself is reloaded from temporary
        // storage below.
        if (savedInstanceState != null)
            kardexGroupCalled = savedInstanceState.getBooleanArray(Globals.SAVEINSTANCE_PARAM_KARDEX_GROUP_CALLED);

        btnStart = (Button)findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Temporary storage is checked again on press, so a stored document is resumed
                // instead of starting a new one.
                if (header == null) {
                    showProgress(true);
                    TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
                        @Override
                        public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                            showProgress(false);
                            try {
                                TemporaryStorage res = response.body();
                                if (response.isSuccessful() && (res != null) && (res.data != null) && !res.data.isEmpty()) {
                                    header = TemporaryStorage.Deserialize(res, Models.DocDetail.class);
                                    // tempID links the resumed header to its storage record.
                                    header.tempID = res.id;
                                    header.connectRows();
                                    openNextRowOrSave();
                                } else {
                                    // The ration sent is the checked button's position among the
                                    // group's children, not its view ID, so the order in the
                                    // layout decides the value.
                                    int ration = rgRation.indexOfChild(findViewById(rgRation.getCheckedRadioButtonId()));
                                    // Path is sent one-based: the first button gives 1.
                                    int path = rgBeginningOfPath.getCheckedRadioButtonIndex() + 1;
                                    showProgress(true);
                                    getStartResponseCall(ration, path).enqueue(new Callback<Models.DocDetail>() {
                                        @Override
                                        public void onResponse(Call<Models.DocDetail> call, Response<Models.DocDetail> response) {
                                            showProgress(false);
                                            try {
                                                if (response.isSuccessful()) {
                                                    header = response.body();
                                                    header.connectRows();
                                                    // A fresh ID is made only for a newly started
                                                    // document; a resumed one keeps the ID it was stored
                                                    // with.
                                                    header.saveRequestID = Globals.getRandomUniqueID();
                                                    openNextRowOrSave();
                                                } else {
                                                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                                                }
                                            } catch (Exception e) {
                                                onRESTFailure(call, e, false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Models.DocDetail> call, Throwable t) {
                                            onRESTFailure(call, t, false);
                                        }
                                    });
                                }
                            } catch (Throwable t) {
                                onRESTFailure(call, t, false);
                            }
                        }

                        @Override
                        public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                            onRESTFailure(call, t, false);
                        }
                    });
                } else
                    openNextRowOrSave();
            }
        });

        // On creation a stored document resumes straight away; with nothing stored the screen
        // waits for the start button. Errors here are reported with the flag true, unlike the
        // button path.
        showProgress(true);
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    TemporaryStorage res = response.body();
                    if (response.isSuccessful() && (res != null) && (res.data != null) && !res.data.isEmpty()) {
                        header = TemporaryStorage.Deserialize(res, Models.DocDetail.class);
                        header.tempID = res.id;
                        header.connectRows();
                        openNextRowOrSave();
                    }
                } catch (Throwable t) {
                    onRESTFailure(call, t, true);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flags keeps a recreated activity from repeating batch requests that already
        // succeeded.
        outState.putBooleanArray(Globals.SAVEINSTANCE_PARAM_KARDEX_GROUP_CALLED, kardexGroupCalled);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_dispatch_pickup;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_DispatchPickup;
    }
}
