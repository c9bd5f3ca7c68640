/*
 * Edits a carton or pallet row of a document, building on the packing row screen. onCreate reads
 * which module opened it and treats the row as a pallet when its source code starts with PL.
 * Pallet rows hide barcode entry and show weight in place of quantity. Scanned KR or PL codes are
 * looked up on the server and written into the row's new_ fields. On OK, a row opened from
 * completion is saved through TemporaryStorage and rolled back if that fails; any other row is
 * finished in memory and returned with RESULT_OK.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("Registered")
public class IvarRemovalListsCartonInfoActivity extends IvarPackingQueueDocRowActivity
{

	protected LinearLayout pnPallet;
	protected LinearLayout pnSuperiorCarton;
	protected ImageView ivPallet;
	protected TextView lblSuperiorCartonValue;
	protected TextView lblCarton;
	protected TextView lblQuantity;
	protected LinearLayout pnRows;
	protected TextView lblRowsValue;

	/**
	 * True when the row's StoreFromCode starts with PL; set once in onCreate.
	 */
	protected boolean isPallet;
	/**
	 * Module code the caller stored in IntentParams. It is empty when none was given, and then the
	 * non-completion paths run.
	 */
	protected String openedFrom = "";

	@Override
	protected int getContentAreaLayoutId()
	{
		return(R.layout.ivar_content_packing_doc_row);
	}

	/**
	 * Only codes starting with KR or PL are handled here; for any other barcode the method returns
	 * false. A code equal to the row's own StoreFromCode is rejected with an alert. Otherwise the
	 * lookup runs asynchronously and true is returned at once, before any reply arrives.
	 */
	@Override
	protected boolean beforeProcessBarcode(final String barcode)
	{
		if (!barcode.startsWith("KR") && !barcode.startsWith("PL")) return false;
		if (barcode.equals(row.StoreFromCode))
		{
			showAlert(getString(R.string.error_superior_carton_cannot_be_the_same), getString(R.string.error), false);
			return true;
		}
		showProgress(true);
		getCartonPalletInfoCall(barcode).enqueue(new Callback<Models.IvarCartonPalletInfo>()
		{
			@Override
			public void onResponse(@NonNull Call<Models.IvarCartonPalletInfo> call, @NonNull Response<Models.IvarCartonPalletInfo> response)
			{
				showProgress(false);
				try
				{
					if (response.isSuccessful())
					{
						Models.IvarCartonPalletInfo value = response.body();
						if (value != null)
						{
							// The prefix picks the target. A KR code fills new_StoreBatch_ID and
							// new_StoreBatchName, which hold the superior carton. A PL code fills
							// new_StoreCard_ID and new_StoreCardCode, and in completion mode the
							// returned info also becomes pallet.
							if (barcode.substring(0, 2).equals("KR"))
							{
								row.new_StoreBatch_ID = value.CartonPallet_ID;
								row.new_StoreBatchName = value.CartonPalletCode;
							}
							else
							{
								row.new_StoreCard_ID = value.CartonPallet_ID;
								row.new_StoreCardCode = value.CartonPalletCode;
								if (openedFrom.equals(Globals.MODULECODE_IVAR_Completation)) pallet = value;
							}
							updateVisuals();
						}
					}
					else showAlert(response.errorBody().string(), getString(R.string.error), false);
				}
				catch (Throwable t)
				{
					onRESTFailure(call, t, false);
				}
				// Focus is restored after every response, error ones included.
				focusBarcode();
			}

			@Override
			public void onFailure(@NonNull Call<Models.IvarCartonPalletInfo> call, @NonNull Throwable t)
			{
				onRESTFailure(call, t, false);
			}
		});
		return true;
	}

	/**
	 * Pallet rows have the barcode field hidden, so focus goes to the quantity field, labelled
	 * weight for pallets, with its text selected so typing replaces it.
	 */
	@Override
	protected void focusBarcode()
	{
		if (isPallet)
		{
			edQuantity.requestFocus();
			edQuantity.selectAll();
		}
		else super.focusBarcode();
	}

	/**
	 * Picks the lookup by getModuleId(), where null counts as empty. Completion mode queries by
	 * the row's StoreFromCode. Every other module queries by the document ID, with an empty third
	 * argument.
	 */
	protected Call<Models.IvarCartonPalletInfo> getCartonPalletInfoCall(String barcode)
	{
		String moduleId = getModuleId();
		if (moduleId == null) moduleId = "";
		if (moduleId.equals(Globals.MODULECODE_IVAR_Completation)) return RESTConnection.getService().getCartonPalletInfo(barcode, row.StoreFromCode);
		else return RESTConnection.getService().getCartonPalletInfo(barcode, row.StoreDocument_ID, "");
	}

	/**
	 * Runs the base handling first. For item 0 in completion mode it then clears the superior
	 * carton, if the menu was opened on pnSuperiorCarton, and redraws. It always returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		if (item.getItemId() == 0)
		{
			if (openedFrom.equals(Globals.MODULECODE_IVAR_Completation))
			{
				if (contextMenuViewId == R.id.pnSuperiorCarton)
				{
					row.new_StoreBatch_ID = "";
					row.new_StoreBatchName = "";
				}
				updateVisuals();
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no row there is nothing to set up, so the rest of onCreate is skipped.
		if (row == null) return;
		pnPallet = findViewById(R.id.pnPallet);
		pnSuperiorCarton = findViewById(R.id.pnSuperiorCarton);
		lblCarton = findViewById(R.id.lblCarton);
		lblQuantity = findViewById(R.id.lblQuantity);
		ivPallet = findViewById(R.id.ivPallet);

		// The pallet panel is left with no click handler, no context menu and no icon.
		pnPallet.setOnClickListener(null);
		unregisterForContextMenu(pnPallet);
		ivPallet.setVisibility(View.GONE);

		// Cancel closes without a confirmation dialog and without setting a result.
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IvarRemovalListsCartonInfoActivity.this.finish();
			}
		});

		openedFrom = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_OPENEDFROM);
		if (openedFrom == null) openedFrom = "";

		// Pallet mode depends on StoreFromCode, which must not be null at this point.
		isPallet = row.StoreFromCode.startsWith("PL");
		registerForContextMenu(pnSuperiorCarton);

		if (isPallet)
		{
			edBarcode.setVisibility(View.GONE);
			pnPallet.setVisibility(View.GONE);
			pnSuperiorCarton.setVisibility(View.GONE);
			lblCarton.setText(R.string.pallet_colon);
			lblQuantity.setText(R.string.weight_colon);
		}
		focusBarcode();
	}

	/**
	 * Completion mode saves through TemporaryStorage and finishes only if that succeeds. Other
	 * modes copy pallet into the row, move the help fields into the main fields and return
	 * RESULT_OK at once.
	 */
	@Override
	protected void validateWhenOKClicked()
	{
		if (openedFrom.equals(Globals.MODULECODE_IVAR_Completation)) saveToTemporaryStorage();
		else
		{
			row.fillPallets(pallet);
			row.Pallet = pallet;
			row.helpFieldsToMainFields();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Applies the edits to row and its header, then uploads the header under header.tempID. A new
	 * row is marked processed, is no longer new and is appended to header.rows; an existing row
	 * gets fillPallets(pallet) instead. After an error response, an exception or a transport
	 * failure, row is set back to the clone taken first. If that clone was new, remove is called
	 * on its header's rows, and then the error is shown while the screen stays open.
	 */
	private void saveToTemporaryStorage()
	{
		// restored if saving fails
		final Models.DocDetailRow backupRow = row.clone();
		if (row.IsNew)
		{
			row.Processed = true;
			row.IsNew = false;
			row.header.rows.add(row);
		}
		else row.fillPallets(pallet);
		row.helpFieldsToMainFields();
		showProgress(true);
		TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>()
		{
			@Override
			public void onResponse(@NonNull Call<TemporaryStorage> call, @NonNull Response<TemporaryStorage> response)
			{
				showProgress(false);
				try
				{
					if (response.isSuccessful())
					{
						IvarRemovalListsCartonInfoActivity.this.setResult(RESULT_OK);
						IvarRemovalListsCartonInfoActivity.this.finish();
					}
					else
					{
						row = backupRow;
						if (row.IsNew) row.header.rows.remove(row);
						showAlert(response.errorBody().string(), getString(R.string.error), false);
					}
				}
				catch (Throwable t)
				{
					row = backupRow;
					if (row.IsNew) row.header.rows.remove(row);
					onRESTFailure(call, t, false);
				}
			}

			@Override
			public void onFailure(@NonNull Call<TemporaryStorage> call, @NonNull Throwable t)
			{
				row = backupRow;
				if (row.IsNew) row.header.rows.remove(row);
				onRESTFailure(call, t, false);
			}
		});
	}

}
