/*
 * Edits the source location of one transfer row taken from Globals.IntentParams under "row",
 * keeping the new value in the row's new_ fields until OK. The location comes from a scanned code,
 * from the location picker, or is emptied through a context menu, and each value is resolved by
 * getLocationInfo. On OK the location must be set and must not match any other row in the same
 * header. The row is then committed and the whole header is sent to TemporaryStorage. If that
 * store fails, the row and the header's row list are restored from a clone taken just before the
 * commit.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyTransferBetweenLocationsRowActivity extends BaseScreenActivity
{
    /**
     * The shared row object, so edits show up in the header's list; revertChanges replaces it with
     * backupRow when storing fails.
     */
    protected Models.DocDetailRow row;
    /**
     * Clone of the row taken just before the commit; revertChanges uses it to restore the row's
     * pre-commit state.
     */
    Models.DocDetailRow backupRow;

    protected EditText edBarcode;
    protected TextView lblLocationValue;
    protected View pnLocation;

    protected Button btnOK;
    protected Button btnCancel;

    private Models.RollSelectionInfo rollSelectionInfo = null;

    /**
     * Id of the view whose context menu was last opened; onContextItemSelected uses it because the
     * item id alone does not say which field to clear.
     */
    private int contextMenuViewId;

    @Override
    protected int getContentAreaLayoutId() { return R.layout.dobrovsky_content_transfer_between_locations_row;  }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        row = (Models.DocDetailRow) Globals.IntentParams.get("row");
        // Without a row in IntentParams there is nothing to edit, so the screen closes before any
        // view is set up.
        if (row == null)
        {
            finish();
            return;
        }

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                super.onEditorAction(v, actionId, event);

                // Scanned text is sent as given for a location lookup, and the field is emptied at
                // once, while the reply is still pending.
                if (isEnter && !text.isEmpty())
                {
                    getLocationInfo(text);
                    v.setText("");
                }

                return true;
            }
        });

        lblLocationValue = (TextView) findViewById(R.id.lblLocationValue);
        pnLocation = findViewById(R.id.pnLocation);
        pnLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh holder with an empty ID is sent each time, so a cancelled picker cannot
                // reuse an earlier choice.
                rollSelectionInfo = new Models.RollSelectionInfo("", null, "");

                Intent intent = new Intent(DobrovskyTransferBetweenLocationsRowActivity.this, DobrovskyLocationSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                startActivityForResult(intent, Globals.REQUEST_LOCATION);
            }
        });

        registerForContextMenu(pnLocation);

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validateWhenOKClicked();
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(DobrovskyTransferBetweenLocationsRowActivity.this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.title_alert_close_no_save)
                        .setMessage(R.string.message_alert_close_item_no_save)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel resets the row through initHelpFields before closing
                                // without setting a result.
                                row.initHelpFields();
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
            }
        });

        updateVisuals();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Added with item id Menu.NONE (0), which is the id onContextItemSelected checks for.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.clear);

        contextMenuViewId = v.getId();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == Menu.NONE)
        {
            if (contextMenuViewId == R.id.pnLocation)
            {
                // Clearing changes only the pending new_ values; the row's committed position
                // stays as it is until OK.
                row.new_StorePositionFrom_ID = "";
                row.new_StorePositionFromCode = "";
            }

            updateVisuals();
        }

        return true;
    }

    @Override
    public void showProgress(boolean show)
    {
        super.showProgress(show);
        if (!show)
        {
            // An empty pending location sends focus to the barcode field for a scan, and a set
            // location moves it to OK for confirmation.
            if (row.new_StorePositionFrom_ID.isEmpty())
                edBarcode.requestFocus();
            else
                btnOK.requestFocus();
        }
    }

    protected void updateVisuals()
    {
        lblLocationValue.setText(row.new_StorePositionFromCode);
    }

    protected void validateWhenOKClicked()
    {
        if (row.new_StorePositionFrom_ID.isEmpty())
        {
            toast(R.string.error_location_not_entered);

            edBarcode.requestFocus();
        }
        else
        {
            // The pending location is compared with the committed position of every other row in
            // the header, compared by reference so the row does not match itself. For example, if
            // another row already uses position P1, choosing P1 here is refused.
            for (Models.DocDetailRow r : row.header.rows)
            {
                if (r != row && r.StorePositionFrom_ID.equals(row.new_StorePositionFrom_ID))
                {
                    toast(R.string.error_multiple_rows_with_same_location);
                    edBarcode.requestFocus();
                    return;
                }
            }

            appendRow();
        }
    }

    /**
     * Commits first and stores afterwards: the clone captures the state before
     * helpFieldsToMainFields runs, and a new row joins header.rows before the whole header is
     * written through TemporaryStorage.Update under header.tempID. The screen finishes with
     * RESULT_OK only when that write succeeds, and every failure path calls revertChanges once.
     */
    protected void appendRow()
    {
        backupRow = row.clone();
        row.helpFieldsToMainFields();

        if (row.IsNew)
            row.header.rows.add(row);

        showProgress(true);
        TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>()
        {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response)
            {
                showProgress(false);

                try
                {
                    if (response.isSuccessful())
                    {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    else
                    {
                        // The error body is read first: if reading throws, the catch reverts once.
                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                        revertChanges();
                    }
                }
                catch (Throwable t)
                {
                    revertChanges();
                    onRESTFailure(call, t, false);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t)
            {
                revertChanges();
                onRESTFailure(call, t, false);
            }
        });
    }

    /**
     * Expects the row to be in header.rows, which appendRow ensures for a new row. The backup
     * takes the row's slot and becomes the current row; if it is marked new, it is then removed,
     * so the list ends as it was before appendRow.
     */
    private void revertChanges()
    {
        int index = row.header.rows.indexOf(row);
        row.header.rows.set(index, backupRow);
        row = backupRow;

        if (row.IsNew)
            row.header.rows.remove(row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            // After a recreation the holder is gone; an empty ID means nothing was chosen.
            if (requestCode == Globals.REQUEST_LOCATION && rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty())
                getLocationInfo(rollSelectionInfo.ID);
        }

        // Cleared whatever the result code, so a cancelled picker also leaves no holder behind.
        rollSelectionInfo = null;
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation and closes through the normal back handling only if the user
        // says yes.
        new AlertDialog.Builder(DobrovskyTransferBetweenLocationsRowActivity.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.title_alert_close_no_save)
                .setMessage(R.string.message_alert_close_item_no_save)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DobrovskyTransferBetweenLocationsRowActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Applies a location lookup: a non-empty successful reply becomes the row's pending location,
     * and an error reply is shown while focus goes back to the barcode field.
     */
    private class LocationInfoCallback implements Callback<Models.LocationInfoHeader>
    {
        @Override
        public void onResponse(Call<Models.LocationInfoHeader> call, Response<Models.LocationInfoHeader> response)
        {
            // Hiding progress first sets focus from the old pending location; the lines below then
            // move focus to OK once the new location is set.
            showProgress(false);

            try
            {
                if (response.isSuccessful())
                {
                    Models.LocationInfoHeader foundData = response.body();

                    if (foundData != null)
                    {
                        row.new_StorePositionFrom_ID = foundData.Location_ID;
                        row.new_StorePositionFromCode = foundData.LocationCode;

                        updateVisuals();

                        btnOK.requestFocus();
                    }
                }
                else
                {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                    edBarcode.requestFocus();
                }
            }
            catch (Throwable t)
            {
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(Call<Models.LocationInfoHeader> call, Throwable t)
        {
            onRESTFailure(call, t, false);
        }
    }
    /**
     * Starts an asynchronous lookup by the scanned text or picked ID, and shows progress until
     * LocationInfoCallback hides it.
     */
    private void getLocationInfo(String id)
    {
        showProgress(true);

        Call<Models.LocationInfoHeader> call = RESTConnection.getService().locationInfo(id);
        call.enqueue(new LocationInfoCallback());
    }
}
