/*
 * Edits one document detail row on a warehouse terminal screen and saves it back together with its
 * header. The row arrives through Globals.IntentParams under "row"; pickers, scanned barcodes and
 * REST lookups fill only its new_ fields, updateVisuals shows them, and focusBarcode chooses the
 * next input. Pickers are opened with a RollSelectionInfo held in rollSelectionInfo, which
 * onResume reads back and turns into a store, card, batch or position lookup. OK runs
 * validateWhenOKClicked and then an available-quantity query, and AvailableQuantityCallback marks
 * the row processed, may split it, and saves the header through TemporaryStorage.Update, undoing
 * its list changes on any failure.
 */
package cz.dalrivan.skladovyterminal.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.Globals.DocumentType;
import cz.dalrivan.skladovyterminal.base.Globals.MyTextWatcher;
import cz.dalrivan.skladovyterminal.base.Globals.TextViewOnEditorActionListenerDoOnEnter;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.models.Models.AvailableQuantity;
import cz.dalrivan.skladovyterminal.models.Models.RollSelectionInfo;
import cz.dalrivan.skladovyterminal.models.Models.StoreBatchInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StoreCardInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StoreInfoHeader;
import cz.dalrivan.skladovyterminal.models.Models.StorePositionInfoHeader;
import cz.dalrivan.skladovyterminal.rollselections.StoreBatchSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity;
import cz.dalrivan.skladovyterminal.rollselections.StoreSelectionActivity;
import cz.dalrivan.skladovyterminal.screens.AvailableInStockActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses must supply getDocumentType and may override the boolean hooks below (quantity check,
 * row splitting, standard validation, zero quantity, batch entry, card confirmation, split
 * placement), beforeProcessBarcode, onValidateWhenOKClicked and getAvailableQuantityCallbackObject
 * to change how a row is checked and stored.
 */
public abstract class BaseQueueDocRowActivity extends BaseScreenActivity {
	/**
	 * Inner, non-static class, so it reads and replaces the activity's row field; subclasses can
	 * extend it and return their version from getAvailableQuantityCallbackObject.
	 */
	public class AvailableQuantityCallback implements Callback<AvailableQuantity> {
		protected AvailableQuantityCallback() { }
		
		/**
		 * Copy of row taken before it is changed; revertChanges puts this copy back into
		 * header.rows and makes it the current row again.
		 */
		Models.DocDetailRow backupRow;
	    /**
	     * Remainder row created when an existing row is split; stays null when no split happened,
	     * so revertChanges only removes a row that was actually added.
	     */
	    Models.DocDetailRow newRow;
		
	    /**
	     * Commits the edit into the header list and then saves the whole header. A new row is
	     * marked processed and appended. An existing row is split when its quantity changed to a
	     * non-zero value, the change is not an increase permitted by CanEnterBiggerQuantity, and
	     * splitting is enabled: with UnitQuantity 10 and new_UnitQuantity 4 the difference is 6,
	     * so a clone with UnitQuantity 6 is added and the original is marked processed.
	     */
	    protected void addRowToHeaderAndClose() {
			if (row.IsNew) {
				// The backup must be cloned before Processed and helpFieldsToMainFields change the
				// row, otherwise a failed save could not restore the earlier state.
				backupRow = row.clone();
				row.Processed = true;
				row.helpFieldsToMainFields();
				row.header.rows.add(row);			
			} else {
				backupRow = row.clone();
				
			    newRow = null;
			    
				BigDecimal difference = row.UnitQuantity.subtract(row.new_UnitQuantity);
				// With CanEnterBiggerQuantity on, entering 12 over an original 10 gives difference
				// -2, which skips the split; a new quantity of zero also never splits.
				if (difference.signum() != 0 && row.new_UnitQuantity.compareTo(BigDecimal.ZERO) != 0 && !(row.header.CanEnterBiggerQuantity && difference.signum() < 0) && isSplittingRowWhenEnteredSmallerQuantityActive()) {
					newRow = row.clone();
					newRow.UnitQuantity = difference;
					// The split remainder keeps its own copy of the help fields so it can be
					// edited later as a separate open row.
					newRow.initHelpFields();
					
					// The hook decides placement: true appends the remainder at the end of the
					// list, false puts it directly after the original row.
					if (addSplittedRowAtTheEnd()) { 
						row.header.rows.add(newRow);
					} else {
						// When the original is the last row, the remainder is appended; otherwise
						// it is inserted at the following index, shifting later rows down.
						if (row.header.rows.indexOf(row) + 1 == row.header.rows.size()) {
							row.header.rows.add(newRow);
						} else {
				           	row.header.rows.add(row.header.rows.indexOf(row) + 1, newRow);
						}
					}

					row.Processed = true;
					row.helpFieldsToMainFields();
				} else {				
					row.Processed = true;
					row.helpFieldsToMainFields();
				}
			}
			
			// The progress indicator stays on until the save answers.
			showProgress(true);
			// The whole header is saved. Only when response.isSuccessful() holds does the screen close. Every
			// other outcome rolls back the list and keeps the screen open.
			TemporaryStorage.Update(row.header, row.header.tempID, new Callback<TemporaryStorage>() {
				@Override
				public void onFailure(Call<TemporaryStorage> call, Throwable t) {
					revertChanges();
					onRESTFailure(call, t, false);
		        }

				@Override
				public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
					showProgress(false);
					try {
						if (response.isSuccessful()) {
							finish();
						} else {
							revertChanges();
							showAlert(response.errorBody().string(), getString(R.string.error), false);
						}
					} catch (Throwable t) {
						revertChanges();
						onRESTFailure(call, t, false);
					}
				}
			});
		}
	    
	    /**
	     * Undoes addRowToHeaderAndClose: the current row's slot gets the backup, the row field
	     * points to the backup so further edits go to the restored object, a new row is removed
	     * entirely, and a split remainder is removed. It must run only after
	     * addRowToHeaderAndClose has placed row in header.rows, since the slot is found with
	     * indexOf.
	     */
	    protected void revertChanges() {
	        int rowIdx = row.header.rows.indexOf(row);
			row.header.rows.set(rowIdx, backupRow);
			row = backupRow;
			
			// For a new row the backup was taken with IsNew set, so this removes the object just
			// put into the slot, leaving the list as before the commit.
			if (row.IsNew) {
				row.header.rows.remove(row);
			}
			
			if (newRow != null) {
				row.header.rows.remove(newRow);
			}
	    }
		
		@Override
		public void onFailure(Call<AvailableQuantity> call, Throwable t) {
			onRESTFailure(call, t, false);
		}

		@Override
		public void onResponse(Call<AvailableQuantity> call, Response<AvailableQuantity> response) {
			// Decides whether the entered quantity may be committed. Because && binds tighter than
			// ||, the first group accepts an existing row whose store, position and batch are
			// unchanged, unless a changed quantity is allowed to grow; receipt-card and
			// transfer-in documents, non-stock cards, enough stock, or a disabled check also
			// accept. Otherwise the message shows what is still free, e.g. 10 available minus 6
			// already in processed rows gives 4, and focus returns to the quantity.
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					AvailableQuantity item = response.body();
		            // A successful response with no body changes nothing and leaves the screen
		            // open.
		            if(item!=null) {
		            	if (row.new_StorePositionFrom_ID.equals(row.StorePositionFrom_ID) &&
		            			row.new_StoreBatch_ID.equals(row.StoreBatch_ID) &&
		            			row.new_StoreFrom_ID.equals(row.StoreFrom_ID) &&
		            			!row.IsNew &&
		            			!(row.header.CanEnterBiggerQuantity && row.new_UnitQuantity.compareTo(row.UnitQuantity) != 0) ||
		            			getDocumentType() == DocumentType.dtReceiptCard || getDocumentType() == DocumentType.dtTransferIn || !row.new_StoreCardIsStockType ||
		            			checkQuantityInRows(item.Available) ||
		            			!isAvailableQuantityCheckActive()) {
		            		addRowToHeaderAndClose();
		            	} else {
		            		showAlert(getString(R.string.error_quantity_not_available, item.Available.subtract(getQuantityFromSameRows()).doubleValue()), getString(R.string.error), false);
		            		edQuantity.requestFocus();
		            	}
		            } 
				} else {
					// A non-successful HTTP answer shows the server's error body text as the
					// alert.
					showAlert(response.errorBody().string(), getString(R.string.error), false);
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
			}
		}
	}
	
	/**
	 * Replaces the row's store card with the one found by a picker choice or a scanned barcode,
	 * copying code, name, category, stock type and main unit into the new_ fields, then refreshes
	 * the screen and moves focus.
	 */
	private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoHeader>  {
		@Override
		public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
			onRESTFailure(call, t, false);
			focusBarcode();
		}

		@Override
		public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					StoreCardInfoHeader item = response.body();
		            if(item!=null) {
		            	row.new_StoreCard_ID = item.StoreCard_ID;
		            	row.new_StoreCardCode = item.StoreCardCode;
		            	row.new_StoreCardName = item.StoreCardName;
		            	row.new_StoreCardCategory = item.StoreCardCategory;
		            	row.new_StoreCardIsStockType = item.StoreCardIsStockType;
		            	row.new_UnitCode = item.MainUnitCode;
		            	row.new_UnitRate = item.MainUnitRate;
		            	// Only free inventorization (level 2) also takes the auxiliary
		            	// serial-number info from the lookup.
		            	if (getIsInventorization() > 1) {
		            		row.new_StoreCardAuxInfoForSerNum = item.StoreCardAuxInfoForSerNum;
		            	}
				    	updateVisuals();
				    	focusBarcode();
		            } 
				} else {
					showAlert(response.errorBody().string(), getString(R.string.error), false);
					focusBarcode();
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
				focusBarcode();
			}
		}
	}
	
	/**
	 * Handles the card lookup for a 2D code and carries the batch name, unit and quantity read
	 * from that code so they are applied once the card is known.
	 */
	private class StoreCardInfo2DBarcodeCallback implements Callback<Models.StoreCardInfoHeader>  {
		String storeBatchName;
		String unit;
		BigDecimal quantity;
		
		StoreCardInfo2DBarcodeCallback(String storeBatchName_, String unit_, BigDecimal quantity_) {
			storeBatchName = storeBatchName_;
			unit = unit_;
			quantity = quantity_;
		}
		
		@Override
		public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
			onRESTFailure(call, t, false);
			focusBarcode();
		}

		@Override
		public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					StoreCardInfoHeader item = response.body();
		            if(item!=null) {
		            	row.new_StoreCard_ID = item.StoreCard_ID;
		            	row.new_StoreCardCode = item.StoreCardCode;
		            	row.new_StoreCardName = item.StoreCardName;
		            	row.new_StoreCardCategory = item.StoreCardCategory;
		            	row.new_StoreCardIsStockType = item.StoreCardIsStockType;
		            	// The unit list must be stored before setQuantityInNewUnit, which checks
		            	// and converts against it.
		            	row.new_StoreCardUnits = item.StoreCardUnits;
		            	row.new_UnitCode = item.MainUnitCode;
		            	row.new_UnitRate = item.MainUnitRate;
		            	if (getIsInventorization() > 1) {
		            		row.new_StoreCardAuxInfoForSerNum = item.StoreCardAuxInfoForSerNum;
		            	}
				    	
				    	// The batch lookup is started only after new_StoreCard_ID holds the
				    	// scanned card, because the request sends that ID and
				    	// StoreBatchInfoCallback rejects a batch that belongs to another card.
				    	if (storeBatchName != null && !storeBatchName.isEmpty()) {
				    		getStoreBatchInfo(storeBatchName, row.new_StoreCard_ID);
				    	}
				    	
				    	setQuantityInNewUnit(unit, quantity);

				    	focusBarcode();
		            } 
				} else {
					showAlert(response.errorBody().string(), getString(R.string.error), false);
					focusBarcode();
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
				focusBarcode();
			}
		}
	}
	
	/**
	 * Applies a looked-up batch to the row only if the batch belongs to the card currently in
	 * new_StoreCard_ID; on a mismatch it shows an error and returns from inside the try, so
	 * focusBarcode at the end is skipped in that case only.
	 */
	private class StoreBatchInfoCallback implements Callback<Models.StoreBatchInfoHeader>  {
		@Override
		public void onFailure(Call<Models.StoreBatchInfoHeader> call, Throwable t) {
			onRESTFailure(call, t, false);
			focusBarcode();
		}

		@Override
		public void onResponse(Call<Models.StoreBatchInfoHeader> call, Response<Models.StoreBatchInfoHeader> response) {
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					StoreBatchInfoHeader item = response.body();
		            if(item!=null) {
		            	if (!item.StoreCard_ID.equals(row.new_StoreCard_ID)) {
		            		showAlert(getString(R.string.error_storebatch_storecard_mismatch), getString(R.string.error), false);
		            		return;
		            	}
		            	
		            	row.new_StoreBatch_ID = item.StoreBatch_ID;
		            	row.new_StoreBatchName = item.StoreBatchName;
				    	updateVisuals();
		            } 
				} else {
					showAlert(response.errorBody().string(), getString(R.string.error), false);
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
			}
	    	focusBarcode();
		}
	}
	
	private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader>  {
		/**
		 * Sets the From position; when no From store is chosen yet, the position's store is taken
		 * over as well. A position from a different store than the chosen one is rejected and the
		 * row stays unchanged.
		 */
		private void iFillStorePositionFrom(Models.StorePositionInfoHeader item) {
        	if (row.new_StoreFrom_ID.isEmpty()) {
            	row.new_StoreFrom_ID = item.Store_ID;
            	row.new_StoreFromCode = item.StoreCode;
            	row.new_StoreFromIsLogistic = item.StoreIsLogistic;
            } else {
            	if (!item.Store_ID.equals(row.new_StoreFrom_ID)) {
            		showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
            		return;
            	}
            }
            
            row.new_StorePositionFrom_ID = item.StorePosition_ID;
            row.new_StorePositionFromCode = item.StorePositionCode;
		}
		
		/**
		 * Same rule as for the From side, applied to the To store and To position.
		 */
		private void iFillStorePositionTo(Models.StorePositionInfoHeader item) {
        	if (row.new_StoreTo_ID.isEmpty()) {
            	row.new_StoreTo_ID = item.Store_ID;
            	row.new_StoreToCode = item.StoreCode;
            	row.new_StoreToIsLogistic = item.StoreIsLogistic;
            } else {
            	if (!item.Store_ID.equals(row.new_StoreTo_ID)) {
            		showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
            		return;
            	}
            }
            
            row.new_StorePositionTo_ID = item.StorePosition_ID;
            row.new_StorePositionToCode = item.StorePositionCode;
		}
		
		@Override
		public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
			onRESTFailure(call, t, false);
			focusBarcode();
		}

		@Override
		public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					StorePositionInfoHeader item = response.body();
		            if(item!=null) {
		            	// mPositionTarget is "SPF" or "SPT" after a picker choice and empty after
		            	// a scan. For a scan, the From side is filled when the document is not a
		            	// transfer, or when the From position is still empty on a logistic From
		            	// store; otherwise the To side is filled.
		            	if (mPositionTarget.equals("SPF")) {
		            		iFillStorePositionFrom(item);
		            	} else if (mPositionTarget.equals("SPT")) {
		            		iFillStorePositionTo(item);
		            	} else {
		            		if (row.new_StorePositionFrom_ID.isEmpty() && row.new_StoreFromIsLogistic || getDocumentType() != DocumentType.dtTransfer) {
		            			iFillStorePositionFrom(item);
		            		} else {
		            			iFillStorePositionTo(item);
		            		}
		            	}
            			
		            	// Cleared after a successful lookup so the next scanned position goes
		            	// through the automatic choice again.
		            	mPositionTarget = "";
		            
		            	updateVisuals();
		            } 
				} else {
					showAlert(response.errorBody().string(), getString(R.string.error), false);
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
			}
	    	focusBarcode();
		}
	}
	
	/**
	 * Applies a looked-up store to the From or To side and clears that side's position, since a
	 * position chosen for the old store no longer fits.
	 */
	private class StoreInfoCallback implements Callback<Models.StoreInfoHeader>  {
		private void iFillStoreFrom(Models.StoreInfoHeader item) {
        	// The store is taken only when the panel has a click listener, which onCreate sets for
        	// new rows or when ChangeableFields contains StoreFrom; otherwise the lookup result is
        	// ignored for the From side.
        	if (pnStoreFrom != null && pnStoreFrom.hasOnClickListeners()) {
            	row.new_StoreFrom_ID = item.Store_ID;
            	row.new_StoreFromCode = item.StoreCode;
            	row.new_StoreFromIsLogistic = item.IsLogistic;
            	row.new_StorePositionFrom_ID = "";
                row.new_StorePositionFromCode = "";
            } 
		}
		
		private void iFillStoreTo(Models.StoreInfoHeader item) {
			if (pnStoreTo != null && pnStoreTo.hasOnClickListeners()) {
	        	row.new_StoreTo_ID = item.Store_ID;
	        	row.new_StoreToCode = item.StoreCode;
	        	row.new_StoreToIsLogistic = item.IsLogistic;
	        	row.new_StorePositionTo_ID = "";
	            row.new_StorePositionToCode = "";
	        } 
		}
		
		@Override
		public void onFailure(Call<Models.StoreInfoHeader> call, Throwable t) {
			onRESTFailure(call, t, false);
	    	focusBarcode();
		}

		@Override
		public void onResponse(Call<Models.StoreInfoHeader> call, Response<Models.StoreInfoHeader> response) {
			showProgress(false);
			try {
				if (response.isSuccessful()) {
					StoreInfoHeader item = response.body();
		            if(item!=null) {
		            	if (mStoreTarget.equals("STF")) {
		            		iFillStoreFrom(item);	            		
		            	} else if (mStoreTarget.equals("STT")) {
		            		iFillStoreTo(item);
		            	} else {
		            		// For a scan (empty mStoreTarget) the From store is filled while it is
		            		// empty or when the document is not a transfer; in a transfer with a
		            		// From store already set, the scan fills the To store.
		            		if (row.new_StoreFrom_ID.isEmpty() || getDocumentType() != DocumentType.dtTransfer) {
		            			iFillStoreFrom(item);
		            		} else {
		            			iFillStoreTo(item);
		            		}
		            	}
            			
		            	mStoreTarget = "";
		            
		            	updateVisuals();
		            } 
				} else {
					showAlert(response.errorBody().string(), getString(R.string.error), false);
				}
			} catch (Throwable t) {
				onRESTFailure(call, t, false);
			}
	    	focusBarcode();
		}
	}
	
	protected Button btnCancel;
    protected Button btnOK;
    /**
     * Id of the view whose context menu was opened last; onContextItemSelected uses it to know
     * which field the Clear entry empties.
     */
    protected int contextMenuViewId;
    protected EditText edBarcode;
	
    protected EditText edQuantity;
    protected ImageView ivBatch;
    protected ImageView ivStoreCard;
    protected ImageView ivStoreCardInfo;
    protected ImageView ivStoreFrom;
    protected TextView lblBatchValue;
    protected TextView lblPositionFromValue;
    protected TextView lblPositionToValue;
    protected TextView lblQuantityOrigValue;
    protected TextView lblSerNumsPick;
    protected TextView lblStoreCardCodeValue;
    protected TextView lblStoreCardNameValue;
    protected TextView lblStoreFromValue;
    protected TextView lblStoreToValue;
    protected TextView lblUnit;
    protected TextView lblUnitOrig;
    protected LinearLayout pnBatch;
    protected LinearLayout pnPositionFrom;
    protected LinearLayout pnPositionTo;
    protected LinearLayout pnQuantityOrig;
    protected LinearLayout pnSerNums;
    protected LinearLayout pnStoreCard;
    protected LinearLayout pnStoreFrom;
    protected LinearLayout pnStoreTo;
    /**
     * The row being edited; all screen input goes into its new_ fields, and revertChanges may
     * replace this reference with its backup.
     */
    protected Models.DocDetailRow row;
    
    /**
     * Request object for the currently open picker, put into Globals.IntentParams; onResume reads
     * its TargetField and ID and then sets it back to null so each result is handled once.
     */
    protected RollSelectionInfo rollSelectionInfo = null;
    /**
     * "SPF" or "SPT" while a picked position is being looked up, empty for scanned positions; read
     * by StorePositionInfoCallback.
     */
    protected String mPositionTarget = "";
    /**
     * "STF" or "STT" while a picked store is being looked up, empty for scanned stores; read by
     * StoreInfoCallback.
     */
    protected String mStoreTarget = "";
    
	/**
	 * Module code read from IntentParams in onCreate; it is sent with card lookups and compared
	 * with the removal-list module code in focusBarcode.
	 */
	private String moduleId = "";
	
	/**
	 * Opens the store picker for the From side. It refuses when a processed row already exists for
	 * the same source document line, and for existing rows it allows a change only for
	 * single-store-card category cards.
	 */
	private OnClickListener pnStoreFromOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkSameSourceRowExistence()) {
				toast(R.string.error_store_was_changed);				
				return;
			}
			
			if (!row.IsNew && row.new_StoreCardCategory != Globals.cStoreCardCategory_SinglStoreCard) {
				toast(R.string.error_store_cannot_be_changed);
				return;
			}
			
			rollSelectionInfo = new RollSelectionInfo("STF", null, "");
    		Intent i = new Intent(BaseQueueDocRowActivity.this, StoreSelectionActivity.class);
    		// IntentParams is one shared global map, so it is cleared before the picker's own
    		// parameters are put in.
    		Globals.IntentParams.clear();
    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
    		startActivity(i);
		}
	};
	
	/**
	 * Returns true when any processed row of the header has the same StoreDocument2_ID as this
	 * row; this row itself counts once it is processed. An empty row list gives false.
	 */
	private boolean checkSameSourceRowExistence() {
		for (Models.DocDetailRow tmpItem : row.header.rows) {
			if (tmpItem.StoreDocument2_ID.equals(row.StoreDocument2_ID) && tmpItem.Processed) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Asks the server how much is available for the new store, card, batch and position. Empty IDs
	 * are sent as Globals.nullOID, and the sign of new minus original quantity is sent as the
	 * direction: original 5 and new 3 give -1, equal gives 0, larger gives 1.
	 */
	private void callAvailableQuantity() {
		showProgress(true);
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		client.availableQuantity(row.new_StoreFrom_ID, (row.new_StoreCard_ID.isEmpty() ? Globals.nullOID : row.new_StoreCard_ID), (row.StoreDocument2_ID.isEmpty() ? Globals.nullOID : row.StoreDocument2_ID), row.new_UnitQuantity, row.new_UnitQuantity.subtract(row.UnitQuantityOrig).signum(), (row.new_StoreBatch_ID.isEmpty() ? Globals.nullOID : row.new_StoreBatch_ID), (row.new_StorePositionFrom_ID.isEmpty() ? Globals.nullOID : row.new_StorePositionFrom_ID)).enqueue(getAvailableQuantityCallbackObject());
	}
	
	/**
	 * True when the available amount covers the processed matching rows plus this entry: available
	 * 10, already 6, new 4 gives 10 >= 10 and passes, while new 5 would fail.
	 */
	protected boolean checkQuantityInRows(BigDecimal quantity) {
		if (quantity.compareTo(getQuantityFromSameRows().add(row.new_UnitQuantity)) >= 0) {
		    return true;
		}
		
		return false;
	}
    
    protected abstract DocumentType getDocumentType();
    
    /**
     * Maps the document type to 1 for inventorization by DIP, 2 for free inventorization and 0 for
     * everything else; barcode handling and position lookups branch on these values.
     */
    private int getIsInventorization() {
    	int isInventorization = 0;
    	switch (getDocumentType()) {
			case dtInventorizationByDIP:
				isInventorization = 1;
				break;
			case dtInventorizationFree:
				isInventorization = 2;
				break;
		}
    	return isInventorization;
    }
	
    protected String getModuleId() {
    	return moduleId;
    }
    
	protected String getNumberFormatString() {
		return getString(R.string.quantity_format);
	}
	
	/**
	 * Puts focus on the barcode field while something scannable is still missing, checked in this
	 * order: transfer stores, logistic From position, logistic To position in a transfer, batch
	 * for batch cards, the card itself, a required card confirmation, the From store of a new row,
	 * and cartons in the removal-list module. Otherwise, or when the header hides the barcode
	 * field, focus goes to the quantity; the keyboard is hidden in every case.
	 */
	protected void focusBarcode() {
		if (row.header.ShowBarecodeField) {
			if ((getDocumentType() == DocumentType.dtTransfer && row.new_StoreTo_ID.isEmpty()) || 
					getDocumentType() == DocumentType.dtTransfer && row.new_StoreFrom_ID.isEmpty() ||
					row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
				edBarcode.requestFocus();
			} else {
				if (getDocumentType() == DocumentType.dtTransfer && row.new_StoreToIsLogistic && row.new_StorePositionTo_ID.isEmpty()) {
					edBarcode.requestFocus();
				} else {
					if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches && row.new_StoreBatch_ID.isEmpty() ||
							row.new_StoreCard_ID.isEmpty() ||
							requireStoreCardConfirmation() && !row.StoreCardOK) {
						edBarcode.requestFocus();
					} else {
						if ((row.IsNew && row.new_StoreFrom_ID.isEmpty()) ||
								(getModuleId().equals(Globals.MODULECODE_IVAR_RemovalLists) && row.cartons.isEmpty())) {
							edBarcode.requestFocus();
						} else {
							edQuantity.requestFocus();
						}
					}
				}
			}
		} else {
			edQuantity.requestFocus();
		}
		
		hideKeyboard();
	}
	
	/**
	 * Factory for the available-quantity callback so a subclass can return its own
	 * AvailableQuantityCallback subclass.
	 */
	protected AvailableQuantityCallback getAvailableQuantityCallbackObject() {
		return new AvailableQuantityCallback();
	}
	
	/**
	 * Sums new_UnitQuantity of processed rows whose main card, batch, position and store IDs equal
	 * this row's new_ values. This row itself is included when it is already processed and its
	 * main IDs match its new ones; with no match the result is zero.
	 */
	protected BigDecimal getQuantityFromSameRows() {
		BigDecimal quantity = BigDecimal.ZERO;
		for (Models.DocDetailRow tmpItem : row.header.rows) {
			if (tmpItem.StoreCard_ID.equals(row.new_StoreCard_ID) &&
					tmpItem.StoreBatch_ID.equals(row.new_StoreBatch_ID) &&
					tmpItem.StorePositionFrom_ID.equals(row.new_StorePositionFrom_ID) &&
					tmpItem.StoreFrom_ID.equals(row.new_StoreFrom_ID) &&
					tmpItem.Processed) {
				quantity = quantity.add(tmpItem.new_UnitQuantity);
			}
		}
		
		return quantity;
	}
	
	/**
	 * When false, AvailableQuantityCallback accepts any quantity without comparing it to stock.
	 */
	protected boolean isAvailableQuantityCheckActive() {
		return true;
	}
	
	/**
	 * When false, a smaller quantity on an existing row never creates a remainder row.
	 */
	protected boolean isSplittingRowWhenEnteredSmallerQuantityActive() {
		return true;
	}
	
	/**
	 * When false, validateWhenOKClicked skips all built-in checks and only onValidateWhenOKClicked
	 * and the stock query remain.
	 */
	protected boolean isStandardRowValidationActive() {
		return true;
	}
	
	/**
	 * When true, validation accepts a quantity of zero and rejects only negative values.
	 */
	protected boolean isZeroQuantityAllowed() {
		return false;
	}
	
	/**
	 * Only a successful return from the serial-number picker refreshes the screen, so the
	 * picked-count label shows the new total.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Globals.REQUEST_SERNUMS:
				updateVisuals();
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(BaseQueueDocRowActivity.this);
		alert.setIcon(R.mipmap.ic_launcher); // icon
		alert.setTitle(R.string.title_alert_close_no_save); // title
		alert.setMessage(R.string.message_alert_close_item_no_save); // message
		alert.setCancelable(false); // not cancelable
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseQueueDocRowActivity.super.onBackPressed();
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.show(); // show
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 0: 
			switch (contextMenuViewId) {
			case R.id.pnStoreTo:
				row.new_StoreTo_ID = "";
				row.new_StoreToCode = "";
				break;
			case R.id.pnBatch:
				row.new_StoreBatch_ID = "";
				row.new_StoreBatchName = "";
				break;
			case R.id.pnPositionFrom:
				row.new_StorePositionFrom_ID = "";
				row.new_StorePositionFromCode = "";
				break;
			case R.id.pnPositionTo:
				row.new_StorePositionTo_ID = "";
				row.new_StorePositionToCode = "";
				break;
			}
			
			updateVisuals();
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		row = (Models.DocDetailRow) Globals.IntentParams.get("row");
		
		if (row == null) {
			finish();
			return;
		}
		
		String batchName = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STOREBATCH_NAME);
		// A batch name passed in by the caller is looked up straight away against the row's
		// current card.
		if (batchName != null && !batchName.isEmpty()) {
			getStoreBatchInfo(batchName, row.new_StoreCard_ID);
		}
		
		moduleId = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_MODULE_CODE);
		
		edBarcode = (EditText) findViewById(R.id.edBarcode);
		// Enter with non-empty text processes one scan: the field is cleared first so the next
		// scan starts empty, beforeProcessBarcode may consume it, text starting with "SC_EAN:"
		// goes to the 2D parser and anything else to the 1D parser. The event is always reported
		// as handled.
		edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				super.onEditorAction(v, actionId, event);
				
				if (isEnter && !text.isEmpty()) {
					String barcode = text;
					int isInventorization = getIsInventorization();
					v.setText("");
					
					if (beforeProcessBarcode(barcode)) {
						return true;
					}
					
					if (barcode.startsWith("SC_EAN:")) {
						process2DBarcode(barcode, isInventorization);
					} else {
						process1DBarcode(barcode, isInventorization);
					}
				}
				
				return true;
			}
		});
		
		// With the barcode field hidden, focusBarcode always sends focus to the quantity.
		if (!row.header.ShowBarecodeField) {
			edBarcode.setVisibility(View.GONE);
		}
		
		edQuantity = (EditText) findViewById(R.id.edQuantity);
		lblQuantityOrigValue = (TextView) findViewById(R.id.lblQuantityOrigValue);
		
		lblStoreFromValue = (TextView) findViewById(R.id.lblStoreFromValue);
		lblStoreToValue = (TextView) findViewById(R.id.lblStoreToValue);
		
		lblStoreCardCodeValue = (TextView) findViewById(R.id.lblStoreCardCodeValue);
		lblStoreCardNameValue = (TextView) findViewById(R.id.lblStoreCardNameValue);
		
		pnStoreCard = (LinearLayout) findViewById(R.id.pnStoreCard);
		pnBatch = (LinearLayout) findViewById(R.id.pnBatch);
		pnStoreFrom = (LinearLayout) findViewById(R.id.pnStoreFrom);
		pnStoreTo = (LinearLayout) findViewById(R.id.pnStoreTo);
				
		lblPositionFromValue = (TextView) findViewById(R.id.lblPositionFromValue);
		lblPositionToValue = (TextView) findViewById(R.id.lblPositionToValue);
		lblBatchValue = (TextView) findViewById(R.id.lblBatchValue);
		lblSerNumsPick = (TextView) findViewById(R.id.lblSerNumsPick);
		
		lblUnit = (TextView) findViewById(R.id.lblUnit);
		lblUnitOrig = (TextView) findViewById(R.id.lblUnitOrig);
		pnQuantityOrig = (LinearLayout) findViewById(R.id.pnQuantityOrig);
		
		pnPositionFrom = (LinearLayout) findViewById(R.id.pnPositionFrom);
		pnPositionTo = (LinearLayout) findViewById(R.id.pnPositionTo);
		
		ivStoreCard = (ImageView) findViewById(R.id.ivStoreCard);
		ivStoreCardInfo = (ImageView) findViewById(R.id.ivStoreCardInfo);
		ivStoreFrom = (ImageView) findViewById(R.id.ivStoreFrom);
		ivBatch = (ImageView) findViewById(R.id.ivBatch);
		
		pnSerNums = (LinearLayout) findViewById(R.id.pnSerNums);
		
		// Selection icons start hidden and are shown below only for fields the user may change.
		if (ivStoreCard != null) {
			ivStoreCard.setVisibility(View.GONE);
		}
		
		if (ivStoreFrom != null) {
			ivStoreFrom.setVisibility(View.GONE);
		}
		
		// DefaultPosition: store ID (10 chars), position ID (10 chars), position code
		if (!row.header.DefaultPosition.isEmpty() && row.new_StorePositionFrom_ID.isEmpty() && row.new_StoreFrom_ID.equals(row.header.DefaultPosition.substring(0, 10))) {
			row.new_StorePositionFrom_ID = row.header.DefaultPosition.substring(10, 20);
			row.new_StorePositionFromCode = row.header.DefaultPosition.substring(20);
			
			if (lblPositionFromValue != null) {
				lblPositionFromValue.setText(row.new_StorePositionFromCode);
			}
		}
		
		// ChangeableFields is a semicolon-separated list; only "StoreFrom" is acted on here, other
		// entries are ignored.
		if (!row.header.ChangeableFields.isEmpty()) {
			for(String item : row.header.ChangeableFields.split(";")) {
				switch(item) {
				case "StoreFrom":
					pnStoreFrom.setOnClickListener(pnStoreFromOnClickListener);
					ivStoreFrom.setVisibility(View.VISIBLE);
					break;
				default:
				}
			}
		}
		
		if (!row.new_StoreFromIsLogistic) {
			if (pnPositionFrom != null) {
				pnPositionFrom.setVisibility(View.GONE);
			}
		}
		
		if (row.new_StoreCardCategory != Globals.cStoreCardCategory_WithStoreBatches || getDocumentType() == DocumentType.dtReceiptCard) {
			if (pnBatch != null) {
				pnBatch.setVisibility(View.GONE);
			}
		}
		
		// Serial numbers can be picked only after a From position is set on a logistic store; the
		// picker gets the row and document type, and its result comes back as REQUEST_SERNUMS.
		if (pnSerNums != null) {
			if (row.new_StoreCardCategory != Globals.cStoreCardCategory_WithSerialNumbers) { 
				pnSerNums.setVisibility(View.GONE);
			}
			
			pnSerNums.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
						toast(R.string.error_position_from_not_entered);
						return;
					}
					
		    		Intent i = new Intent(BaseQueueDocRowActivity.this, BaseSernumsPickActivity.class);
		    		Globals.IntentParams.clear();
		    		Globals.IntentParams.put("row", row);
		    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_DOCUMENTTYPE, getDocumentType());
		    		startActivityForResult(i, Globals.REQUEST_SERNUMS);
				}
			});
		}
		
		// Opens stock availability for the chosen card; does nothing until a card is set.
		if (ivStoreCardInfo != null) {
			ivStoreCardInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!row.new_StoreCard_ID.isEmpty()) {
	    				Intent i = new Intent(BaseQueueDocRowActivity.this, AvailableInStockActivity.class);
	        			Globals.IntentParams.clear();
	        			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
	    				startActivityForResult(i, 12);
	    			}
				}
			});
		}
		
		// Only a new row lets the user pick its store card and From store.
		if (row.IsNew) {
			if (ivStoreCard != null) {
				ivStoreCard.setVisibility(View.VISIBLE);
			}
			
			if (ivStoreFrom != null) {
				ivStoreFrom.setVisibility(View.VISIBLE);
			}
			
			if (pnStoreCard != null) {
				pnStoreCard.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
		                rollSelectionInfo = new RollSelectionInfo("SC", null, "");
		        		Intent i = new Intent(BaseQueueDocRowActivity.this, StoreCardSelectionActivity.class);
	            		Globals.IntentParams.clear();
		        		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
		        		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_MODULE_CODE, getModuleId());
		        		startActivity(i);
					}
				});
				
				registerForContextMenu(pnStoreCard);
			}
			
			if (pnStoreFrom != null) {
	            pnStoreFrom.setOnClickListener(pnStoreFromOnClickListener);
			}
		}
		
		if (pnStoreTo != null) {
			pnStoreTo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		            rollSelectionInfo = new RollSelectionInfo("STT", null, "");
		    		Intent i = new Intent(BaseQueueDocRowActivity.this, StoreSelectionActivity.class);
		    		Globals.IntentParams.clear();
		    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
		    		startActivity(i);
				}
			});
			
			registerForContextMenu(pnStoreTo);
		}
		
		// The batch picker needs a From position on a logistic store first. It always gets the
		// card, and for document types with a non-zero movement type also the From store and
		// position, so that only batches at that place are offered.
		if (pnBatch != null) {
			pnBatch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
						toast(R.string.error_position_from_not_entered);
						return;
					}
					
		            rollSelectionInfo = new RollSelectionInfo("SB", null, "");
		    		Intent i = new Intent(BaseQueueDocRowActivity.this, StoreBatchSelectionActivity.class);
		    		Globals.IntentParams.clear();
		    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
		    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
		    		if (getDocumentType().getMovementType() != 0) {
		    			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
			    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREPOSITION_ID, row.new_StorePositionFrom_ID);
		    		}
		    		startActivity(i);
				}
			});
			
			registerForContextMenu(pnBatch);
		}
		
		// Opens the position picker for "SPF" (From) or "SPT" (To); a store must be chosen for
		// that side first. From-side requests also carry the inventorization level and document
		// ID, plus card and batch for moving document types.
		class PositionClickListener implements OnClickListener {
			private String TargetField;
			
			PositionClickListener(String TargetField) {
				this.TargetField = TargetField;
			}
			
			@Override
			public void onClick(View v) {
				if (TargetField.equals("SPF")) {
					if (row.new_StoreFrom_ID.isEmpty()) {
						toast(R.string.error_store_not_entered);
						return;
					}
				}
				
				if (TargetField.equals("SPT")) {
					if (row.new_StoreTo_ID.isEmpty()) {
						toast(R.string.error_store_not_entered);
						return;
					}
				}
				
	            rollSelectionInfo = new RollSelectionInfo(TargetField, null, "");
	    		Intent i = new Intent(BaseQueueDocRowActivity.this, StorePositionSelectionActivity.class);
	    		Globals.IntentParams.clear();
	    		Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
	    		if (TargetField.equals("SPF")) {
	    			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreFrom_ID);
	    			if (getDocumentType().getMovementType() != 0) {
	    				Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, row.new_StoreCard_ID);
	    				Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_ID, row.new_StoreBatch_ID);
	    			}
	    			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_INVENTORIZATION, getIsInventorization());
	    			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_DOC_ID, row.header.ID);
	    		}
	    		
	    		if (TargetField.equals("SPT")) {
	    			Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, row.new_StoreTo_ID);
	    		}
	    		
	    		startActivity(i);
			}
		}
		
		if (pnPositionFrom != null) {
			pnPositionFrom.setOnClickListener(new PositionClickListener("SPF"));
			registerForContextMenu(pnPositionFrom);
		}
		
		if (pnPositionTo != null) {
			pnPositionTo.setOnClickListener(new PositionClickListener("SPT"));
			registerForContextMenu(pnPositionTo);
		}
		
		btnOK = (Button) findViewById(R.id.btnOK);
		// OK does not save directly; it starts validation, which leads to the stock query and then
		// the save.
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateWhenOKClicked();
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Cancel asks the same question as Back and closes the screen on Yes.
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(BaseQueueDocRowActivity.this);
				alert.setIcon(R.mipmap.ic_launcher); // icon
				alert.setTitle(R.string.title_alert_close_no_save); // title
				alert.setMessage(R.string.message_alert_close_item_no_save); // message
				alert.setCancelable(false); // not cancelable
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				alert.setNegativeButton(R.string.no, null);
				alert.show(); // show
			}
		});
		
		// Each edit parses the text into new_UnitQuantity; empty text keeps the previous value,
		// and unparsable text shows an error and also keeps it. updateVisuals writing the field
		// triggers this listener as well.
		edQuantity.addTextChangedListener(new MyTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (s != null && !s.toString().isEmpty()) {
						row.new_UnitQuantity = Globals.getBigDecimalFromString(s.toString());
					}
				} catch (ParseException e) {
					toast(R.string.error_wrong_number_format);
					e.printStackTrace();
				}
			}
		});
		
		// Enter in the quantity only moves focus to OK, so the user still has to press it to
		// confirm.
		edQuantity.setOnEditorActionListener(new TextViewOnEditorActionListenerDoOnEnter() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				super.onEditorAction(v, actionId, event);
				
				if (isEnter && !text.isEmpty()) {
					btnOK.requestFocus();
					hideKeyboard();
				}
				
				return true;
			}
		});
		
		// Runs after all listeners and visibilities are set so the first display and focus reflect
		// the incoming row.
		updateVisuals();
		focusBarcode();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 0, 0, R.string.clear);
		contextMenuViewId = v.getId();
	}
	
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.standard_content_base_queue_doc_row;
	}
	
	/**
	 * Looks up a batch by its ID alone, as from the batch picker or a batch barcode; the callback
	 * still checks it belongs to the row's card.
	 */
	private void getStoreBatchInfo(String StoreBatch_ID) {
		showProgress(true);
		
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		client.storeBatchInfo(StoreBatch_ID).enqueue(new StoreBatchInfoCallback());
	}
	
	/**
	 * Looks up a batch by name for the given card; each slash in the name is replaced with %2F
	 * before sending, other characters are sent unchanged.
	 */
	protected void getStoreBatchInfo(String StoreBatch_ID, String StoreCard_ID) {
		showProgress(true);
		
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		client.storeBatchInfo(StoreBatch_ID.replaceAll("/", "%2F"), StoreCard_ID).enqueue(new StoreBatchInfoCallback());
	}
	
	/**
	 * Returning true tells the barcode listener the scan was fully handled and standard 1D/2D
	 * processing is skipped.
	 */
	protected boolean beforeProcessBarcode(String barcode) {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (row == null) return;
		
		if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
			if (rollSelectionInfo.TargetField.equals("STF")) {
				mStoreTarget = "STF";
				getStoreInfo(rollSelectionInfo.ID);
			}
			
			if (rollSelectionInfo.TargetField.equals("STT")) {
				mStoreTarget = "STT";
				getStoreInfo(rollSelectionInfo.ID);
			}
			
			if (rollSelectionInfo.TargetField.equals("SC")) {
				getStoreCardInfo(rollSelectionInfo.ID, "true");
				// This compares against the card held before the lookup completes, so a different
				// picked card clears the batch at once.
				if (!rollSelectionInfo.ID.equals(row.new_StoreCard_ID)) {
					row.new_StoreBatch_ID = "";
					row.new_StoreBatchName = "";
				}
			}
			
			if (rollSelectionInfo.TargetField.equals("SB")) {
				getStoreBatchInfo(rollSelectionInfo.ID);
			}
			
			if (rollSelectionInfo.TargetField.equals("SPF")) {
				mPositionTarget = "SPF";
				getStorePositionInfo(rollSelectionInfo.ID);
			}
			
			if (rollSelectionInfo.TargetField.equals("SPT")) {
				mPositionTarget = "SPT";
				getStorePositionInfo(rollSelectionInfo.ID);
			}
		}
		
		// Reset so the same picker result is not processed again on a later resume.
		rollSelectionInfo = null;
		focusBarcode();
	}
	
	/**
	 * Extra subclass check run after the built-in ones, even when standard validation is off;
	 * false stops the save.
	 */
	protected boolean onValidateWhenOKClicked() {
		return true;
	}
	
	/**
	 * When false, a batch card may be saved without a batch if the row has a batch structure,
	 * after the user confirms a dialog.
	 */
	protected boolean requireStoreBatchEntering() {
		return true;
	}
	
	/**
	 * When true, a positive quantity cannot be saved until the card's own barcode has been scanned
	 * and StoreCardOK is set, provided the row has a card barcode.
	 */
	protected boolean requireStoreCardConfirmation() {
		return false;
	}
	
	/**
	 * Writes the new_ fields into the labels and quantity field and sets panel visibility from the
	 * card category and store flags. Every view is null-checked so layouts may leave some out.
	 * Position panels are shown only when the store panel is visible and its store is logistic.
	 */
	protected void updateVisuals() {
		if (lblStoreFromValue != null) {
			lblStoreFromValue.setText(row.new_StoreFromCode);
		}
		
		if (lblStoreToValue != null) {
			lblStoreToValue.setText(row.new_StoreToCode);
		}
		
		if (lblStoreCardCodeValue != null) {
			lblStoreCardCodeValue.setText(row.new_StoreCardCode);
		}
		
		if (lblStoreCardNameValue != null) {
			lblStoreCardNameValue.setText(row.new_StoreCardName);
		}
		
		if (pnStoreCard != null) {
			Globals.colorView(this, pnStoreCard, row.StoreCardOK, R.color.colorLightGreen, bkColorOriginal);
		}
		
		if (lblPositionFromValue != null) {
			lblPositionFromValue.setText(row.new_StorePositionFromCode);
		}
		
		if (lblPositionToValue != null) {
			lblPositionToValue.setText(row.new_StorePositionToCode);
		}
		
		if (lblBatchValue != null) {
			lblBatchValue.setText(row.new_StoreBatchName);
		}
		
		if (lblUnit != null) {
			lblUnit.setText(row.new_UnitCode);
		}
		
		if (lblUnitOrig != null) {
			lblUnitOrig.setText(row.UnitCode);
		}
		
		if (lblQuantityOrigValue != null) {
			lblQuantityOrigValue.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), row.UnitQuantity));
		}
		
		if (edQuantity != null) {
			edQuantity.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format), row.new_UnitQuantity));
		}
		
		if (pnBatch != null) {
			if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches) {
				pnBatch.setVisibility(View.VISIBLE);
			} else {
				pnBatch.setVisibility(View.GONE);
			}
		}
		
		if (pnSerNums != null) {
			if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers) {
				pnSerNums.setVisibility(View.VISIBLE);
			} else {
				pnSerNums.setVisibility(View.GONE);
			}
		}
		
		if (pnStoreFrom != null && pnPositionFrom != null) {
			if (pnStoreFrom.getVisibility() == View.VISIBLE && row.new_StoreFromIsLogistic) {
				pnPositionFrom.setVisibility(View.VISIBLE);
			} else {
				pnPositionFrom.setVisibility(View.GONE);
			}
		}
		
		if (pnStoreTo != null && pnPositionTo != null) {
			if (pnStoreTo.getVisibility() == View.VISIBLE && row.new_StoreToIsLogistic) {
				pnPositionTo.setVisibility(View.VISIBLE);
			} else {
				pnPositionTo.setVisibility(View.GONE);
			}
		}
		
		if (lblSerNumsPick != null) {
			// Shows picked serial numbers against the integer part of the quantity, e.g. 3 picked
			// of 5.
			lblSerNumsPick.setText(String.format(Locale.getDefault(), getString(R.string.sernums_pick), row.sernums.size(), row.new_UnitQuantity.intValue()));
		}
	}
	
	/**
	 * Built-in checks run in a fixed order and the first failure shows a message, focuses the next
	 * input and stops. Passing checks lead to onValidateWhenOKClicked, then either a confirmation
	 * dialog for a missing batch or directly to the stock query.
	 */
	protected void validateWhenOKClicked() {
		boolean autoConfirmBatch = false;
		if (isStandardRowValidationActive()) {
			if (requireStoreCardConfirmation() && row.new_UnitQuantity.signum() > 0 && !row.StoreCardOK && !row.StoreCardBarcode.isEmpty()) {
				toast(R.string.warning_read_storecard_barcode);
				focusBarcode();
				return;
			}
			
			if (getDocumentType() == DocumentType.dtTransfer && row.header.CreateTransferIn && row.new_StoreTo_ID.isEmpty()) {
				toast(R.string.error_store_to_not_entered);
				focusBarcode();
				return;
			}
			
			if (row.new_StoreFromIsLogistic && row.new_StorePositionFrom_ID.isEmpty()) {
				toast(R.string.error_position_from_not_entered);
				focusBarcode();
				return;
			}
			
			if (getDocumentType() == DocumentType.dtTransfer && row.header.CreateTransferIn && row.new_StoreToIsLogistic && row.new_StorePositionTo_ID.isEmpty()) {
				toast(R.string.error_position_to_not_entered);
				focusBarcode();
				return;
			}
			
			if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches && row.new_StoreBatch_ID.isEmpty()) { 
				if (requireStoreBatchEntering()) {
					toast(R.string.error_batch_not_entered);
					focusBarcode();
					return;
				} else {
					if (!row.new_HasStoreBatchStructure) {
						toast(R.string.error_no_storebatch_structure);
						focusBarcode();
						return;
					} else {
						autoConfirmBatch = true; // musime potvrdit ze je to spravne...
					}
				}
			}
			
			// A serial-number card needs exactly as many serials as the integer quantity, e.g.
			// quantity 3 needs 3 serials.
			if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers && row.sernums.size() != row.new_UnitQuantity.intValue()) {
				toast(R.string.error_sernums_not_entered);
				focusBarcode();
				return;
			}
			
			if (isZeroQuantityAllowed()) {
				if (row.new_UnitQuantity.signum() < 0) {
					toast(R.string.error_quantity_negative);
					focusBarcode();
					return;					
				}
			} else {
				if (row.new_UnitQuantity.signum() <= 0) {
					toast(R.string.error_quantity_zero_or_negative);
					focusBarcode();
					return;
				}
			}
			
			// Moving a row to another From store is allowed only with the full original quantity,
			// and not when another processed row of the same source document line already uses a
			// different store.
			if (!row.new_StoreFrom_ID.equals(row.StoreFrom_ID)) {
				if (row.new_UnitQuantity.compareTo(row.UnitQuantity) != 0) {
					toast(R.string.error_quantity_not_equal);
					focusBarcode();
					return;
				} else {
					for (Models.DocDetailRow tmpItem : row.header.rows) {
						if (tmpItem.StoreDocument2_ID.equals(row.StoreDocument2_ID) && !tmpItem.StoreFrom_ID.equals(row.new_StoreFrom_ID) && tmpItem.Processed) {
							toast(R.string.error_store_was_changed);
							focusBarcode();
							return;
						}
					}
				}				
			}
			
			// A new row must have a card and a From store; an existing row may not exceed its
			// original quantity unless the header allows bigger quantities.
			if (row.IsNew) {
				if (row.new_StoreCard_ID.isEmpty()) {
					toast(R.string.error_storecard_not_entered);
					focusBarcode();
					return;
				} else if (row.new_StoreFrom_ID.isEmpty()) {
					toast(R.string.error_store_not_entered);
					focusBarcode();
					return;
				}
			} else if (!row.header.CanEnterBiggerQuantity && row.new_UnitQuantity.compareTo(row.UnitQuantity) > 0) {
				toast(R.string.error_quantity_greater_than_orig);
				focusBarcode();
				return;
			}
		}
		
		if (!onValidateWhenOKClicked()) {
			return;
		}
		
		if (autoConfirmBatch) {
			AlertDialog.Builder alert = new AlertDialog.Builder(BaseQueueDocRowActivity.this);
			alert.setIcon(R.mipmap.ic_launcher); // icon
			alert.setTitle(R.string.title_alert_no_storebatch); // title
			alert.setMessage(R.string.message_alert_no_storebatch); // message
			alert.setCancelable(false); // not cancelable
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callAvailableQuantity();
				}
			});
			
			alert.setNegativeButton(R.string.no, null);
			alert.show(); // show
		} else {
			callAvailableQuantity();
		}
		
	}
	
	/**
	 * Single-barcode form with no batch, unit or quantity, so only the card confirmation is done.
	 */
	private void getStoreCardId(String barcode) {
		getStoreCardId(barcode, null, null, null);
	}
	
	/**
	 * Confirms that the scanned card matches the row's original card; it never replaces the card.
	 * After a match, values from a 2D code also trigger the batch lookup and the quantity
	 * conversion. The caller turns on the progress indicator before this call.
	 */
	private void getStoreCardId(String barcode, String storeBatchName, String unit, BigDecimal quantity) {
		Call<StoreCardInfoHeader> call_result = null; 
		try {
			RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
			call_result = client.storeCardInfo(getModuleId(), URLEncoder.encode(barcode, StandardCharsets.UTF_8.name()), "false", "0");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		call_result.enqueue(new Callback<StoreCardInfoHeader>() {
			@Override
			public void onFailure(Call<StoreCardInfoHeader> call, Throwable t) {
				onRESTFailure(call, t, false);
				focusBarcode();
			}

			@Override
			public void onResponse(Call<StoreCardInfoHeader> call, Response<StoreCardInfoHeader> response) {
				showProgress(false);
				try {
					if (response.isSuccessful()) {
						StoreCardInfoHeader item = response.body();
			            if(item!=null) {
			            	if (processStoreCardSet(item.StoreCard_ID)) {
			            		if (unit != null && quantity != null) {
                                    if (storeBatchName != null && !storeBatchName.isEmpty()) {
                                        getStoreBatchInfo(storeBatchName, row.new_StoreCard_ID);
                                    }
                                    setQuantityInNewUnit(unit, quantity);
                                }
                            }
			            } 
					} else {
						showAlert(response.errorBody().string(), getString(R.string.error), false);
						focusBarcode();
					}
				} catch (Throwable t) {
					onRESTFailure(call, t, false);
					focusBarcode();
				}
			}
		});
	}
	
	/**
	 * Looks up a card by barcode or ID, URL-encoded as UTF-8, and replaces the row's card through
	 * StoreCardInfoCallback; inStore is sent as given.
	 */
	private void getStoreCardInfo(String barcode, String inStore) {
		showProgress(true);
		
		Call<StoreCardInfoHeader> call_result = null; 
		try {
			RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
			call_result = client.storeCardInfo(getModuleId(), URLEncoder.encode(barcode, StandardCharsets.UTF_8.name()), inStore, "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		call_result.enqueue(new StoreCardInfoCallback());
	}
	
	/**
	 * Same lookup as getStoreCardInfo for a 2D code's product code, with the extra values applied
	 * by StoreCardInfo2DBarcodeCallback.
	 */
	private void getStoreCardInfo2DBarcode(String barcode, String storeBatchName, String unit, BigDecimal quantity) {
		showProgress(true);
		
		Call<StoreCardInfoHeader> call_result = null; 
		try {
			RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
			call_result = client.storeCardInfo(getModuleId(), URLEncoder.encode(barcode, StandardCharsets.UTF_8.name()), "false", "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		call_result.enqueue(new StoreCardInfo2DBarcodeCallback(storeBatchName, unit, quantity));
	}
	
	private void getStoreInfo(String barcode) {
		showProgress(true);
		
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		client.storeInfo(barcode).enqueue(new StoreInfoCallback());
	}
	
	/**
	 * For batch cards outside receipt-card documents the card ID is sent too, so the server can
	 * check the position against that card.
	 */
	private void getStorePositionInfo(String barcode) {
		showProgress(true);
		
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		
		Call<StorePositionInfoHeader> call_result = null;
		if (row.new_StoreCardCategory == Globals.cStoreCardCategory_WithStoreBatches && getDocumentType() != DocumentType.dtReceiptCard) {
			call_result = client.storePositionInfo(barcode, "false", row.new_StoreCard_ID);
		} else {
			call_result = client.storePositionInfo(barcode, "false");
		}
		
		call_result.enqueue(new StorePositionInfoCallback());
	}
	
	/**
	 * Position lookup used for inventorization by DIP on a logistic store, sent together with the
	 * document ID.
	 */
	private void getStorePositionInfo(String barcode, String Document_ID) {
		showProgress(true);
		
		RESTConnection.REST_SkladTerm_API client = RESTConnection.getService();
		Call<StorePositionInfoHeader> call_result = client.storePositionInfo2(barcode, Document_ID);
		call_result.enqueue(new StorePositionInfoCallback());
	}

	/**
	 * The Globals helpers split a barcode into store, card, position and batch IDs, and the first
	 * non-empty one in that order decides the action. Text matching none of them is treated as a
	 * card barcode. A scanned store passes the same guards as the From store picker when
	 * ChangeableFields names StoreFrom.
	 */
	private void process1DBarcode(String barcode, int isInventorization) {
		
		String storeID = Globals.getStoreIDFromBarcode(barcode);		
		String storeCardID = Globals.getStoreCardIDFromBarcode(barcode);
		String positionID = Globals.getStorePositionIDFromBarcode(barcode);
		String batchID = Globals.getStoreBatchIDFromBarcode(barcode);
		
		if (!storeID.isEmpty()) {
			if (!row.header.ChangeableFields.isEmpty() && row.header.ChangeableFields.contains("StoreFrom")) {
				if (checkSameSourceRowExistence()) {
					toast(R.string.error_store_was_changed);
				} else {
					if (row.IsNew || row.new_StoreCardCategory == Globals.cStoreCardCategory_SinglStoreCard) {
						getStoreInfo(storeID);
					} else {
						toast(R.string.error_store_cannot_be_changed);
					}
				}
			} else {
				getStoreInfo(storeID);
			}
		} else if (!storeCardID.isEmpty()) {
			// Free inventorization, inventorization by DIP on a logistic store, or a new row
			// replaces the card; any other case only confirms the scanned card against the row.
			if (isInventorization == 2 || isInventorization == 1 && row.header.StoreIsLogistic || row.IsNew) {
				getStoreCardInfo(storeCardID, "true");
			} else {
				processStoreCardSet(storeCardID);
			}
		} else if (!positionID.isEmpty()) {
			if (isInventorization == 1 && row.header.StoreIsLogistic) {
				getStorePositionInfo(positionID, row.header.ID);
			} else {
				getStorePositionInfo(positionID);
			}
		} else if (!batchID.isEmpty()) {
			if (getDocumentType() == DocumentType.dtTransferIn) {
				toast(R.string.error_cannot_change_batch_in_transfer_in);
			} else {
				getStoreBatchInfo(batchID);
			}
		} else {
			if (isInventorization == 2 || isInventorization == 1 && row.header.StoreIsLogistic) {
				getStoreCardInfo(barcode, "false");
			} else {
				// getStoreCardId does not turn on the progress indicator itself, so it is done
				// here for that branch.
				showProgress(true);
				if (row.IsNew) {
					getStoreCardInfo(barcode, "false");
				} else {
					getStoreCardId(barcode);
				}
			}
		}
	}
	
	/**
	 * Reads a code of at least four semicolon-separated "key:value" parts in fixed order: product
	 * code, batch name, unit, quantity; the keys are not checked. For example
	 * "SC_EAN:A1;LOT:B7;UNIT:BOX;QTY:2" gives product A1, batch B7, unit BOX and quantity 2. A
	 * part without exactly one colon leaves its value empty, or zero for the quantity; fewer than
	 * four parts shows the count found against 4.
	 */
	private void process2DBarcode(String barcode, int isInventorization) {
		String productCode = "";
		String unit = "";
        String storeBatchName = "";
        BigDecimal quantity;
        
        String[] barcodeParts = barcode.split(";");
        if (barcodeParts.length >= 4) {
            if (barcodeParts[0].split(":").length == 2) {
                productCode = barcodeParts[0].split(":")[1].trim();
            }

            if (barcodeParts[1].split(":").length == 2) {
                storeBatchName = barcodeParts[1].split(":")[1].trim();
            }

            if (barcodeParts[2].split(":").length == 2) {
                unit = barcodeParts[2].split(":")[1].trim();
            }

            try {
                if (barcodeParts[3].split(":").length == 2) {
                    quantity = BigDecimal.valueOf(Double.parseDouble(barcodeParts[3].split(":")[1]));
                } else {
                    quantity = BigDecimal.ZERO;
                }
            } catch (NumberFormatException e) {
                quantity = BigDecimal.ZERO;
            }

		    if (isInventorization == 2 || (isInventorization == 1 && row.header.StoreIsLogistic) || row.IsNew) {
                getStoreCardInfo2DBarcode(productCode, storeBatchName, unit, quantity);
            } else {
                getStoreCardId(productCode, storeBatchName, unit, quantity);
            }
        } else {
            toast(String.format(Locale.getDefault(), getString(R.string.error_wrong_code_parts_count), barcodeParts.length, 4), false);
        }
	}
	
	/**
	 * Sets StoreCardOK by comparing the given card ID with the row's original StoreCard_ID;
	 * callers pass a card ID. A mismatch shows a warning and returns false so no further values
	 * are applied.
	 */
	private boolean processStoreCardSet(String barcode) {
		row.StoreCardOK = barcode.equals(row.StoreCard_ID);
        if (!row.StoreCardOK) {
            toast(R.string.warning_storecard_can_not_be_set);
            return false;
        }

        updateVisuals();
        focusBarcode();
        return true;
	}
	
	/**
	 * new_StoreCardUnits is read as ";CODE:RATE" entries, so a unit must appear with a semicolon
	 * before it and a colon after. A quantity in another unit is converted as quantity times that
	 * unit's rate divided by new_UnitRate, three decimals rounded up: 2 of rate 12 over rate 1
	 * gives 24.000, 1 of rate 1 over rate 3 gives 0.334. A rate that cannot be parsed shows an
	 * error and leaves the quantity unchanged.
	 */
	private void setQuantityInNewUnit(String unitCode, BigDecimal quantity) {
		if (!row.new_StoreCardUnits.contains(";" + unitCode + ":")) {
            showAlert(String.format(Locale.getDefault(), getString(R.string.error_article_doesnt_have_this_unit), row.new_StoreCardName, unitCode), getString(R.string.error), false);
            focusBarcode();
            return;
        }

        String tmpUnit;
        if (!row.new_UnitCode.equals(unitCode)) {
            for (String unit : row.new_StoreCardUnits.split(";")) {
                if (unit.split(":").length == 2) {
                    tmpUnit = unit.split(":")[0];
                } else {
                    tmpUnit = "";
                }

                if (!tmpUnit.isEmpty() && tmpUnit.equals(unitCode)) {
                    try {
                        double tmpUnitRate = Double.parseDouble(unit.split(":")[1]);
                        row.new_UnitQuantity = quantity.multiply(BigDecimal.valueOf(tmpUnitRate)).divide(row.new_UnitRate, 3, RoundingMode.CEILING);
                        break;
                    } catch (NumberFormatException e) {
                        showAlert(getString(R.string.error_cannot_calculate_new_quantity), getString(R.string.error), false);
                        break;
                    }
                }
            }
        } else {
            row.new_UnitQuantity = quantity;
        }

        updateVisuals();
        focusBarcode();
	}

	/**
	 * Default true appends a split remainder row at the end of the header's rows; false inserts it
	 * right after the row it came from.
	 */
	protected boolean addSplittedRowAtTheEnd() {
		return true;
	}
}
