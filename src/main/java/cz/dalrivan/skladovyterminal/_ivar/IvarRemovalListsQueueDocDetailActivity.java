/*
 * Runs the detail screen of a removal-list document on top of BaseQueueDocDetailActivity. It sends
 * start, save, cancel and row loading to the removal-list REST endpoints, and draws each row with
 * its card code and source position. Scanned KR or PL barcodes are matched against the header's
 * cartons or pallets and copied into the reused cartonRow or palletRow. That row goes through
 * Globals.IntentParams to the carton info screen, and onActivityResult writes the edited values
 * back into the header. Saving removes cartons and pallets that no row refers to, rejects
 * unweighed ones, then asks for a description before doSave runs.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseQueueDocDetailActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IvarRemovalListsQueueDocDetailActivity extends BaseQueueDocDetailActivity {

  /**
   * Holds the chosen position for a REQUEST_STOREPOSITION_TO result; onActivityResult clears it
   * after each such result, so it cannot be used twice.
   */
  private Models.RollSelectionInfo rollSelectionInfo = null;
  /**
   * Reused for every carton scan. beforeProcessBarcode fills it and onActivityResult copies it
   * back into header.cartons with the same field mapping, so the two methods must keep that
   * mapping in step.
   */
  Models.DocDetailRow cartonRow = new Models.DocDetailRow();
  Models.DocDetailRow palletRow = new Models.DocDetailRow();
  /**
   * ID of the pallet last opened by a scan; onActivityResult uses it to find which pallet and
   * which rows get the edited weight.
   */
  String palletId = "";

  private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader> {

    /**
     * Takes a position only if it belongs to the header's store; on a mismatch the header keeps
     * its previous target position and an alert is shown.
     */
    private void iFillStorePositionTo(Models.StorePositionInfoHeader storePositionInfoHeader) {
      if (!storePositionInfoHeader.Store_ID.equals(header.Store_ID)) {
        showAlert(getString(R.string.error_position_store_mismatch), getString(R.string.error), false);
        return;
      }

      header.StorePositionTo_ID = storePositionInfoHeader.StorePosition_ID;
      header.StorePositionToCode = storePositionInfoHeader.StorePositionCode;
    }

    @Override
    public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
      onRESTFailure(call, t, false);
      focusBarcode();
    }

    @Override
    public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
      Models.StorePositionInfoHeader positionInfo;
      // Hides the progress that getStorePositionInfo started before any branch can show an alert.
      showProgress(false);
      try {
        if (response.isSuccessful()) {
          positionInfo = response.body();
          if (positionInfo != null) {
            iFillStorePositionTo(positionInfo);
            updateVisuals();
          }
        } else {
          // For a non-2xx reply the server's error body text becomes the alert message; an error
          // while reading it falls through to onRESTFailure.
          showAlert(response.errorBody().string(), getString(R.string.error), false);
        }
      } catch (Throwable t) {
        onRESTFailure(call, t, false);
      }
      // Runs on every outcome so the next scan goes back to the barcode field.
      focusBarcode();
    }
  }

  private void getStorePositionInfo(String storePositionID) {
    showProgress(true);

    RESTConnection.getService().storePositionInfo(storePositionID, "true").enqueue(new StorePositionInfoCallback());
  }

  /**
   * Opened by onSaveClick only after validation passes. OK stores the typed text in
   * header.AuxText2 and then calls doSave, so the description is part of what is saved; Cancel
   * saves nothing.
   */
  private void showDescriptionDialog() {

    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setSingleLine(true);
    input.setSelectAllOnFocus(true);
    input.setText(header.AuxText2);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_alert_enter_description);
    builder.setMessage(R.string.message_alert_enter_description);
    builder.setView(input);
    builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        header.AuxText2 = input.getText().toString();
        doSave();
      }
    });
    builder.setNegativeButton(R.string.action_cancel, null);
    Dialog alert = builder.create();

    alert.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface d) {
        // Makes Cancel unfocusable so keyboard focus cannot land on it; the text field and OK can
        // still take focus.
        Button button = ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
      }
    });

    alert.show();
  }

  @Override
  protected String getQuantityFormat() {
    return getString(R.string.quantity_format);
  }

  @Override
  protected Class<?> getRowActivityType() {
    return IvarRemovalListsQueueDocRowActivity.class;
  }

  @Override
  protected Globals.DocumentType getDocumentType() {
    return Globals.DocumentType.dtRemovalList;
  }

  @Override
  protected String getModuleID() {
    return Globals.MODULECODE_IVAR_RemovalLists;
  }

  @Override
  protected boolean getShowItemsFromDoc() {
    return true;
  }

  @Override
  protected boolean getAutoNewItem() {
    return false;
  }

  @Override
  protected Call<Models.DocDetail> getQueueDocDetailStartPickingCall(String id) {
    return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarRemovalListsStart(id);
  }

  @Override
  protected Call<Models.PlainResponse> getQueueDocDetailStopPickingCall(String id, Models.DocDetail doc) {
    return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarRemovalListsSave(id, doc);
  }

  @Override
  protected Call<Models.PlainResponse> getQueueDocDetailCancelPickingCall() {
    // Cancels with header.ID and the header's tempID passed as a decimal string.
    return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).putIvarRemovalListsCancel(header.ID, Integer.toString(header.tempID));
  }

  @Override
  protected int getHeaderAreaLayoutId() {
    return R.layout.ivar_header_removal_lists_doc_detail;
  }

  @Override
  protected int getRowItemLayout() {
    return R.layout.ivar_listview_row_doc_detail;
  }

  @Override
  protected boolean getCanAddItems() {
    return false;
  }

  @Override
  protected boolean isEditingProcessedItemAllowed() {
    return true;
  }

  @Override
  protected Call<ArrayList<Models.DocDetailRow>> getStoreDocumentRow(String id) {
    return RESTConnection.getService(RESTConnection.TimeoutLength.tlLong).getIvarStoreDocumentRow(id);
  }

  private class AdapterIvarDocDetailRow extends AdapterDocDetailRow {

    protected class IvarViewHolder extends ViewHolder {
      public TextView lblLine11;
      public TextView lblLine21;
      public TextView lblLine22;

      public IvarViewHolder() {
        super();
      }
    }

    AdapterIvarDocDetailRow(Context context) {
      super(context);
    }

    @Override
    protected void adjustRowItemLayout(View view) {
      super.adjustRowItemLayout(view);
      IvarViewHolder holder = (IvarViewHolder) view.getTag();
      holder.lblLine11 = (TextView) view.findViewById(R.id.lblLine11);
      holder.lblLine21 = (TextView) view.findViewById(R.id.lblLine21);
      holder.lblLine22 = (TextView) view.findViewById(R.id.lblLine22);
    }

    @Override
    protected void adjustRowItemLayoutData(View view, ViewHolder holder, Models.DocDetailRow row) {
      super.adjustRowItemLayoutData(view, holder, row);
      IvarViewHolder h = (IvarViewHolder) holder;
      setTextToLabel(h.lblLine11, row.StoreCardCode);
      setTextToLabel(h.lblLine21, "");
      setTextToLabel(h.lblLine22, row.StorePositionFromCode);
    }

    @Override
    protected Class getViewHolderClass() {
      return IvarViewHolder.class;
    }
  }

  /**
   * Handles barcodes starting with KR (carton) or PL (pallet) and returns true for them, even when
   * nothing is found, so the base does not process them further. Any other barcode, a shorter one
   * too, is passed on.
   */
  @Override
  protected boolean beforeProcessBarcode(String barcode) {
    // Carton (KR) or pallet (PL) barcodes open the carton info screen

    if (barcode.startsWith("KR") || barcode.startsWith("PL")) {
      // Only the first two characters decide the branch, so any barcode starting with PL goes to
      // the pallet search.
      boolean isCarton = barcode.substring(0,2).equals("KR");

      String id = "";
      Models.IvarCartonPalletInfo cartonPalletInfo = new Models.IvarCartonPalletInfo();

      if (isCarton) {
        // The loop does not stop at a match, so if two cartons share the code, the last one wins
        // for both id and cartonPalletInfo.
        for (Models.IvarCartonPalletInfo ivarCartonPalletInfo : header.cartons) {
          if (ivarCartonPalletInfo.CartonPalletCode.equals(barcode)) {
            id = ivarCartonPalletInfo.CartonPallet_ID;
            cartonPalletInfo = ivarCartonPalletInfo;
          }
        }
      } else {
        // cartonPalletInfo is filled only in the carton branch; the pallet branch needs only the
        // id.
        for (Models.IvarCartonPalletInfo ivarCartonPalletInfo : header.pallets) {
          if (ivarCartonPalletInfo.CartonPalletCode.equals(barcode)) {
            id = ivarCartonPalletInfo.CartonPallet_ID;
          }
        }
      }

      if (id.isEmpty()) {
        toast(R.string.error_carton_or_pallet_not_found_on_any_row);
      } else {
        //Najdi obsahující řádek

        boolean found = false;
        if (isCarton) {

          // Opens the screen for the first row whose cartons list has this ID, then both loops
          // stop through found.
          for (Models.DocDetailRow row : header.rows) {
            for (Models.IvarCartonMinInfo ivarCartonMinInfo: row.cartons) {
              if (ivarCartonMinInfo.ID.equals(id)) {

                Intent intent = new Intent(this, IvarRemovalListsCartonInfoActivity.class);

                // The pallet ID and code go into the StoreCard fields as well as Pallet. The
                // parent carton ID and code go into StoreBatch_ID and StoreBatchName, and the
                // weight goes into UnitQuantity. onActivityResult reads the same fields back.
                cartonRow.StoreFrom_ID = cartonPalletInfo.CartonPallet_ID;
                cartonRow.StoreFromCode = cartonPalletInfo.CartonPalletCode;
                cartonRow.Pallet.CartonPallet_ID = cartonRow.StoreCard_ID = cartonPalletInfo.Pallet_ID;
                cartonRow.Pallet.CartonPalletCode = cartonRow.StoreCardCode = cartonPalletInfo.PalletCode;
                cartonRow.StoreBatch_ID = cartonPalletInfo.SuperiorCarton_ID;
                cartonRow.StoreBatchName = cartonPalletInfo.SuperiorCartonCode;
                cartonRow.UnitQuantity = cartonPalletInfo.Weight;
                cartonRow.StoreDocument_ID = row.StoreDocument_ID;

                // Gives the row a fresh empty DocDetail before initHelpFields, so nothing from the
                // real document header is attached.
                cartonRow.header = new Models.DocDetail();
                cartonRow.initHelpFields();

                // Clears the items left by an earlier scan, because cartonRow is reused. The
                // carton's own items are added first, then the items found in nested cartons.
                cartonRow.auxItems.clear();
                for (Models.IvarCartonPalletInfoItem item : cartonPalletInfo.items) {
                  Models.DocDetailRowAuxItem auxItem = new Models.DocDetailRowAuxItem();

                  auxItem.Text3 = item.QUnit;
                  auxItem.Text1 = item.StoreCardCode;
                  auxItem.Text2 = item.StoreCardName;
                  auxItem.Num1 = item.UnitQuantity;

                  cartonRow.auxItems.add(auxItem);
                }

                //Vyhledej položky

                Set<String> parentBoxIds = new HashSet<>();
                Set<String> lastBoxIds = new HashSet<>();
                parentBoxIds.add(cartonRow.StoreFrom_ID);
                lastBoxIds.add(cartonRow.StoreFrom_ID);
                // isDone is true when the last pass found at least one child; starting it as true
                // makes the first pass run.
                boolean isDone = true;
                int counter = 0;

                // Walk down the nested cartons level by level, at most 101 levels
                while (isDone) {

                  // Each pass looks for cartons whose SuperiorCarton_ID is one of the IDs found in
                  // the pass before. Example: A holds B and B holds C. Pass 1 finds B, pass 2
                  // finds C, pass 3 finds nothing, and the loop ends with parentBoxIds = {A, B,
                  // C}.
                  Object[] currentBoxIds = lastBoxIds.toArray();
                  lastBoxIds.clear();
                  isDone = false;

                  for (Object lastBoxId : currentBoxIds) {

                    for (Models.IvarCartonPalletInfo headerCarton : row.header.cartons) {
                      if (headerCarton.SuperiorCarton_ID.equals(lastBoxId)) {
                        parentBoxIds.add(headerCarton.CartonPallet_ID);
                        // An ID already in parentBoxIds is added to lastBoxIds again, so a loop
                        // among cartons is only ended by the counter.
                        lastBoxIds.add(headerCarton.CartonPallet_ID);
                        isDone = true;
                      }
                    }
                  }
                  if (++counter > 100) break;
                }

                // For every carton in the tree, each row in row.header that lists it adds one item
                // with that row's new card, unit and the carton's quantity.
                for (String parentBoxId : parentBoxIds) {
                  for (Models.DocDetailRow headerRow : row.header.rows) {
                    for (Models.IvarCartonMinInfo rowCarton: headerRow.cartons) {
                      if (rowCarton.ID.equals(parentBoxId)) {
                        Models.DocDetailRowAuxItem auxItem = new Models.DocDetailRowAuxItem();

                        auxItem.Text1 = headerRow.new_StoreCardCode;
                        auxItem.Text2 = headerRow.new_StoreCardName;
                        auxItem.Text3 = headerRow.new_UnitCode;
                        auxItem.Num1 = rowCarton.Quantity;

                        cartonRow.auxItems.add(auxItem);
                      }
                    }
                  }
                }

                // StorePositionFromOrder carries the total count of items, carton items and nested
                // ones together.
                cartonRow.StorePositionFromOrder = cartonRow.auxItems.size();
                // IntentParams is cleared first, so the other screen gets only this row.
                Globals.IntentParams.clear();
                Globals.IntentParams.put("row", cartonRow);
                startActivityForResult(intent, Globals.REQUEST_CARTONS);
                found = true;
                break;
              }
            }
            if (found) break;
          }
        } else {
          for (Models.DocDetailRow row : header.rows) {
            if (row.Pallet.CartonPallet_ID.equals(id)) {

              // Works on a clone of the row's pallet, so the row's own Pallet is not changed until
              // a result comes back.
              Models.IvarCartonPalletInfo currentCartonPalletInfo = row.Pallet.clone();
              palletId = currentCartonPalletInfo.CartonPallet_ID;

              Intent intent = new Intent(this, IvarRemovalListsCartonInfoActivity.class);
              palletRow.StoreFrom_ID = currentCartonPalletInfo.CartonPallet_ID;
              palletRow.StoreFromCode = currentCartonPalletInfo.CartonPalletCode;
              // Only ID, code and weight are passed for a pallet. The extra pallet and from-row
              // flags tell the screen what it is showing.
              palletRow.UnitQuantity = currentCartonPalletInfo.Weight;
              palletRow.header = new Models.DocDetail();
              palletRow.initHelpFields();
              Globals.IntentParams.clear();
              Globals.IntentParams.put("row", palletRow);
              Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_IS_PALLET, true);
              Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_FROM_ROW, true);
              startActivityForResult(intent, Globals.REQUEST_PALLET);
              // Only the first row with this pallet opens the screen; onActivityResult later
              // updates every row that has it.
              break;
            }
          }
        }
      }
    } else return false;

    return true;
  }

  @Override
  protected void beforeStartRowActivity(Models.DocDetailRow row) {
    super.beforeStartRowActivity(row);
    // A row not yet processed opens with its new source position blank, so the user must pick it
    // again.
    if (!row.Processed) {
      row.new_StorePositionFrom_ID = "";
      row.new_StorePositionFromCode = "";
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results other than RESULT_OK change nothing, so a cancelled carton or pallet screen leaves
    // the header as it was.
    if (resultCode == RESULT_OK) {
      if (requestCode == Globals.REQUEST_STOREPOSITION_TO) {
        if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
          getStorePositionInfo(rollSelectionInfo.ID);
        }

        rollSelectionInfo = null;
      }

      //header.cartons
      if (requestCode == Globals.REQUEST_CARTONS) {
        for (Models.IvarCartonPalletInfo cartonPalletInfo : header.cartons) {
          // Finds the carton by the ID saved in cartonRow.StoreFrom_ID and copies back its pallet
          // link, weight and parent carton.
          if (cartonPalletInfo.CartonPallet_ID.equals(cartonRow.StoreFrom_ID)) {
            cartonPalletInfo.CartonPallet_ID = cartonRow.StoreFrom_ID;
            cartonPalletInfo.CartonPalletCode = cartonRow.StoreFromCode;
            cartonPalletInfo.Pallet_ID = cartonRow.StoreCard_ID;
            cartonPalletInfo.PalletCode = cartonRow.StoreCardCode;
            cartonPalletInfo.Weight = cartonRow.UnitQuantity;
            cartonPalletInfo.SuperiorCarton_ID = cartonRow.StoreBatch_ID;
            cartonPalletInfo.SuperiorCartonCode = cartonRow.StoreBatchName;
            break;
          }
        }
      }

      if (requestCode == Globals.REQUEST_PALLET) {
        for (Models.IvarCartonPalletInfo cartonPalletInfo : header.pallets) {
          if (cartonPalletInfo.CartonPallet_ID.equals(palletId)) {
            // The weight goes to the matching entry in header.pallets and to the Pallet of each
            // row that has this pallet, which keeps both copies the same.
            cartonPalletInfo.Weight = palletRow.UnitQuantity;
            break;
          }
        }

        for (Models.DocDetailRow row : header.rows) {
          if (row.Pallet.CartonPallet_ID.equals(palletId)) {
            row.Pallet.Weight = palletRow.UnitQuantity;
          }
        }
      }
    }
  }

  private TextView lblTransportationTypeValue;
  ColorStateList oldColor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lblTransportationTypeValue = (TextView) findViewById(R.id.lblTransportationType);
    // Keeps the label's starting colours so updateVisuals can restore them after a highlight.
    oldColor = lblDisplayName.getTextColors();

    // edAuxText is only for display here; updateVisuals fills it with the delivery address.
    edAuxText.setEnabled(false);

    updateVisuals();
  }

  @Override
  protected void onSaveClick() {
    if (validateBeforeSave()) showDescriptionDialog();
  }

  private TextView lblProductCodeValue;
  private TextView lblProductNameValue;
  private TextView lblQuantityValue;
  private TextView lblUnitValue;
  private TextView lblStorePositionToValue;

  @Override
  protected void updateVisuals() {
    super.updateVisuals();

    // Runs after the base update, so there is nothing to fill until a header is loaded.
    if (header == null) return;

    if (lblTransportationTypeValue != null) lblTransportationTypeValue.setText(header.AuxText);
    if (lblProductCodeValue != null) lblProductCodeValue.setText(header.StoreCardCode);
    if (lblProductNameValue != null) lblProductNameValue.setText(header.StoreCardName);
    // AuxNum is formatted with the quantity_format resource in the device locale.
    if (lblQuantityValue != null) lblQuantityValue.setText(String.format(Locale.getDefault(), getQuantityFormat(), header.AuxNum));
    if (lblUnitValue != null) lblUnitValue.setText(header.StoreCardUnit);
    if (lblStorePositionToValue != null) lblStorePositionToValue.setText(header.StorePositionToCode);

    if (lblDisplayName != null) {
      // A true AuxBoolean paints the display name in the primary colour; otherwise the saved
      // colours come back if onCreate has stored them.
      if (header.AuxBoolean) {
        lblDisplayName.setTextColor(getResources().getColor(R.color.colorPrimary));
      } else if (oldColor != null) {
        lblDisplayName.setTextColor(oldColor);
      }
    }

    if (edAuxText != null) {
      String deliveryAddress = header.Description;
      // The field is shown only for a non-empty Description. When Description is empty its
      // visibility and text are left as they were.
      if (deliveryAddress != null && !deliveryAddress.isEmpty()) {
        deliveryAddress = Globals.DecodeDeliveryAddress(header.Description);

        edAuxText.setVisibility(View.VISIBLE);
        edAuxText.setText(deliveryAddress);
      }
    }
  }

  @Override
  protected AdapterIvarDocDetailRow getListViewAdapter() {
    return new AdapterIvarDocDetailRow(this);
  }

  @Override
  protected boolean validateBeforeSave() {

    // The base result is taken first, but the removals below change header.cartons and
    // header.pallets whether or not save goes on.
    boolean result = super.validateBeforeSave();

    //Smaž nenačtené přidělení

    Iterator<Models.IvarCartonPalletInfo> iCarton = header.cartons.iterator();
    while (iCarton.hasNext()) {
      Models.IvarCartonPalletInfo ivarCartonPalletInfo = iCarton.next();
      boolean found = false;
      for (Models.DocDetailRow row : header.rows) {
        for (Models.IvarCartonMinInfo ivarCartonMinInfo: row.cartons) {
          if (ivarCartonMinInfo.ID.equals(ivarCartonPalletInfo.CartonPallet_ID)) {
            found = true;
            break;
          }
        }
        if (found) break;
      }
      if (!found) {
        iCarton.remove();
      }
    }

    // Removes each pallet that is no row's Pallet.
    Iterator<Models.IvarCartonPalletInfo> iPallet = header.pallets.iterator();
    while (iPallet.hasNext()) {
      Models.IvarCartonPalletInfo ivarCartonPalletInfo = iPallet.next();
      boolean found = false;
      for (Models.DocDetailRow row : header.rows) {
        if (row.Pallet.CartonPallet_ID.equals(ivarCartonPalletInfo.CartonPallet_ID)) {
          found = true;
          break;
        }
      }
      if (!found) {
        iPallet.remove();
      }
    }

    //header.cartons
    String palletsEmpty = "";
    String cartonsEmpty = "";
    for (Models.IvarCartonPalletInfo cartonPalletInfo : header.cartons) {
      // A carton counts as missing its weight when it has no pallet, empty Pallet_ID or the code
      // PLXXXXXXXXXX, and its weight is zero. compareTo is used so 0.00 counts as zero too; equals
      // would also compare scale. Codes are joined with a trailing comma, for example "KR1,KR2,".
      if ((cartonPalletInfo.Pallet_ID.isEmpty() || cartonPalletInfo.PalletCode.equals("PLXXXXXXXXXX")) && cartonPalletInfo.Weight.compareTo(BigDecimal.ZERO) == 0) {
        cartonsEmpty += cartonPalletInfo.CartonPalletCode + ",";
      }
    }

    // Carton errors are reported first; pallets are checked only when every carton passes.
    if (!cartonsEmpty.isEmpty()) {
      showAlert(String.format(getString(R.string.error_carton_weight_not_entered), cartonsEmpty), getString(R.string.error), false);
      return false;
    }

    iPallet = header.pallets.iterator();
    while (iPallet.hasNext()) {
      Models.IvarCartonPalletInfo cartonPalletInfo = iPallet.next();

      // Pallets with an empty ID are removed without a message; those coded PLXXXXXXXXXX are kept
      // but never need a weight.
      if (cartonPalletInfo.CartonPallet_ID.isEmpty()) {
        iPallet.remove();
        continue;
      }

      if (cartonPalletInfo.CartonPalletCode.equals("PLXXXXXXXXXX")) continue;
      if (cartonPalletInfo.Weight.compareTo(BigDecimal.ZERO) == 0) {
        palletsEmpty += cartonPalletInfo.CartonPalletCode + ",";
      }
    }

    if (!palletsEmpty.isEmpty()) {
      showAlert(String.format(getString(R.string.error_pallet_weight_not_entered), palletsEmpty), getString(R.string.error), false);
      return false;
    }

    // Returns the base result only if neither check failed; both checks return false on their own.
    return result;
  }
}
