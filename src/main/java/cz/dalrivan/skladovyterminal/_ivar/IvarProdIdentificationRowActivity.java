/*
 * Lets the user edit the width, height, depth and weight of one product unit and save them to the
 * server. onCreate takes the unit from Globals.IntentParams under "row" and works on a clone. It
 * binds the views, attaches parsing watchers and fills the fields through updateVisual, so every
 * edit is parsed straight into the clone. Tapping the EAN panel hands the clone to the EAN picker
 * and redraws the screen on return. OK sends the clone with putIvarUnitsSave and, on success, puts
 * it in IntentParams under INTENT_PARAMS_KEY_UNIT with RESULT_OK; cancel and back both ask before
 * closing with RESULT_CANCELED.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.text.ParseException;
import java.util.Locale;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class IvarProdIdentificationRowActivity extends BaseScreenActivity
{
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblUnitValue;
    protected TextView lblEansPick;
    protected View pnEans;
    protected EditText edWidth;
    protected EditText edHeight;
    protected EditText edDepth;
    protected EditText edWeight;
    protected Button btnOk;
    protected Button btnCancel;

    /**
     * Unit as the caller passed it in; edits go to the clone held in unit, not to this object.
     */
    Models.IvarProductInformationUnit originalUnit;
    /**
     * Working copy that the text watchers, the EAN picker and the save request all read and write.
     */
    Models.IvarProductInformationUnit unit;

    @Override protected int getContentAreaLayoutId() { return(R.layout.ivar_content_product_identification_row); }

    /**
     * Installs one watcher per dimension field, and each one parses the text into the matching
     * field of unit on every change. Empty text is skipped, so clearing a field keeps the last
     * parsed value in unit. Text that fails to parse shows a toast and also leaves the value as it
     * was. updateVisual fills these fields with setText, so the watchers fire then too and parse
     * the formatted numbers back in.
     */
    @SuppressWarnings("combine_inequality_checks")
    private void setTextListeners()
    {
        edWidth.addTextChangedListener(new Globals.MyTextWatcher()
        {
        	@Override
			public void afterTextChanged(Editable editable)
			{
                try
                {
				    if (editable != null && !editable.toString().isEmpty()) unit.Width=Globals.getBigDecimalFromString(editable.toString());
                }
                catch (ParseException e)
                {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
			}
        });
        edHeight.addTextChangedListener(new Globals.MyTextWatcher()
        {
        	@Override
			public void afterTextChanged(Editable editable)
			{
                try
                {
				    if (editable != null && !editable.toString().isEmpty()) unit.Height=Globals.getBigDecimalFromString(editable.toString());
                }
                catch (ParseException e)
                {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });
        edDepth.addTextChangedListener(new Globals.MyTextWatcher()
        {
        	@Override
			public void afterTextChanged(Editable editable)
			{
                try
                {
				    if (editable != null && !editable.toString().isEmpty()) unit.Depth=Globals.getBigDecimalFromString(editable.toString());
                }
                catch (ParseException e)
                {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });
        edWeight.addTextChangedListener(new Globals.MyTextWatcher()
        {
        	@Override
			public void afterTextChanged(Editable editable)
			{
                try
                {
				    if (editable != null && !editable.toString().isEmpty()) unit.Weight=Globals.getBigDecimalFromString(editable.toString());
                }
                catch (ParseException e)
                {
                    toast(R.string.error_wrong_number_format);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills every label and field from unit. Weight is disabled for any unit that is not the main
     * unit, and nothing here enables it again. The EAN label passes the size of unit.eans to the
     * eans_pick format string, so a list of 3 entries is shown through that format with the number
     * 3.
     */
    private void updateVisual()
    {
        if (!unit.IsMainUnit) edWeight.setEnabled(false);

	    lblStoreCardCodeValue.setText(unit.header.StoreCardCode);
	    lblStoreCardNameValue.setText(unit.header.StoreCardName);
	    lblUnitValue.setText(unit.StoreUnitCode);

        // The text is built with the device locale and quantity_format, and the watchers then pass
        // it back through getBigDecimalFromString.
        edWidth.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), unit.Width));
        edHeight.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), unit.Height));
        edDepth.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), unit.Depth));
        edWeight.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), unit.Weight));

        lblEansPick.setText(String.format(Locale.getDefault(), getString(R.string.eans_pick), unit.eans.size()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result leads to a redraw; any other result leaves the screen as it is.
        if (resultCode != RESULT_OK) return;
        switch (requestCode)
        {
            // returned from the EAN picker
            case Globals.REQUEST_EANS:
                // The picker was given this same unit object, so the redraw shows the EAN count
                // that unit now holds.
                updateVisual();
                break;
        }
    }

    /**
     * Back asks for confirmation instead of closing. The dialog cannot be cancelled, so the user
     * must answer yes, which closes with RESULT_CANCELED, or no, which stays.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.title_alert_close_no_save);
        builder.setMessage(R.string.message_alert_close_item_no_save);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                IvarProdIdentificationRowActivity.this.setResult(RESULT_CANCELED);
                IvarProdIdentificationRowActivity.this.finish();
            }
        });
        // A null listener only dismisses the dialog, and editing goes on.
        builder.setNegativeButton(R.string.no, null);

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The caller must have stored the unit under "row" before starting this screen. Without it
        // the activity finishes at once, before any view is bound.
        originalUnit = (Models.IvarProductInformationUnit) Globals.IntentParams.get("row");
        if (originalUnit == null)
        {
            IvarProdIdentificationRowActivity.this.finish();
            return;
        }
        // Edits go to a clone so that backing out does not change originalUnit.
        unit = originalUnit.clone();

	    lblStoreCardCodeValue = findViewById(R.id.lblStoreCardCodeValue);
	    lblStoreCardNameValue = findViewById(R.id.lblStoreCardNameValue);
	    lblUnitValue = findViewById(R.id.lblUnitValue);

        lblEansPick = findViewById(R.id.lblEansPick);
        pnEans = findViewById(R.id.pnEans);
        edWidth=findViewById(R.id.edWidth);
        edHeight=findViewById(R.id.edHeight);
        edDepth=findViewById(R.id.edDepth);
        edWeight=findViewById(R.id.edWeight);
        btnOk = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);

        // Watchers are attached after the EditText fields are bound and before updateVisual, so
        // its first setText calls already go through them.
        setTextListeners();

        pnEans.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(IvarProdIdentificationRowActivity.this, IvarEansPickActivity.class);
                // IntentParams is shared state. Clearing it before passing unit to the picker
                // drops every other entry, including the "row" entry read above.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_UNIT, unit);
	            startActivityForResult(intent, Globals.REQUEST_EANS);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Progress stays visible until StoreUnitSaveCallback hides it; the unit is saved
                // under its header's StoreCard_ID.
                showProgress(true);
                RESTConnection.REST_SkladTerm_API service = RESTConnection.getService();
                service.putIvarUnitsSave(unit.header.StoreCard_ID, unit).enqueue(new StoreUnitSaveCallback());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same non-cancellable confirmation as onBackPressed, with the same outcomes.
                AlertDialog.Builder builder = new AlertDialog.Builder(IvarProdIdentificationRowActivity.this);

                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.title_alert_close_no_save);
                builder.setMessage(R.string.message_alert_close_item_no_save);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	            {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        IvarProdIdentificationRowActivity.this.setResult(RESULT_CANCELED);
                        IvarProdIdentificationRowActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.no, null);

                builder.show();
            }
        });

        updateVisual();
    }

    /**
     * Handles the save reply. Success hands the edited unit back and closes the screen, and an
     * error response shows the server's error body. Exceptions, including one thrown while reading
     * that body, and transport failures go to onRESTFailure.
     */
    private class StoreUnitSaveCallback implements Callback<Models.PlainResponse>
    {

        @Override
        public void onResponse(@NonNull Call<Models.PlainResponse> call, @NonNull Response<Models.PlainResponse> response)
        {
            // Progress is hidden first, so it clears whatever the response holds.
            showProgress(false);
            try
            {
                if (response.isSuccessful())
                {
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_UNIT, unit);
                    IvarProdIdentificationRowActivity.this.setResult(RESULT_OK);
                    IvarProdIdentificationRowActivity.this.finish();
                }
                else showAlert(response.errorBody().string(), getString(R.string.error), false);
            }
            catch (Throwable t)
            {
                onRESTFailure(call, t, false);
            }
        }

        @Override
        public void onFailure(@NonNull Call<Models.PlainResponse> call, @NonNull Throwable t)
        {
            onRESTFailure(call, t, false);
        }
    }

}
