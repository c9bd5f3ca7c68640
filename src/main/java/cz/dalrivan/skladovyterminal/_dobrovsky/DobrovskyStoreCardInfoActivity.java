/*
 * Looks up one store card and shows its details for the user's store. A card is found either by
 * entering a barcode and pressing enter, or by picking it on the card selection screen. Both paths
 * call storeCardInfoShops with Globals.UserStore_ID and share StoreCardInfoCallback, which fills
 * the labels, reveals the detail panel and starts the cover download. The shared state is
 * storeCard (the last card found), downloadImageTask (the latest cover download) and the tag on an
 * off-screen ImageView that records whether the cover loaded. Tapping the cover either shows it
 * full screen or retries the download. Tapping the locations panel opens the between-locations
 * transfer screen for the card.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.DownloadImageTask;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;
import cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyStoreCardInfoActivity extends BaseModuleActivity {

    private EditText edBarcode;

    private TextView lblShopValue;
    private TextView lblStoreCardEAN;
    private TextView lblStoreCardNameValue;
    private TextView lblAuthorValue;
    private TextView lblPriceValue;
    private TextView lblInStockValue;
    private TextView lblSupplierValue;
    private TextView lblPublisherValue;
    private TextView lblLocationsValue;
    private TextView lblPublishedDateValue;
    private TextView lblLastSoldDateValue;
    private TextView lblLastReceiptDateValue;
    private TextView lblClearanceSaleValue;

    private LinearLayout pnStoreCardSelect;
    private LinearLayout pnLocations;
    private LinearLayout pnCover;
    private LinearLayout pnViewsToHide;
    private ImageView imageView;

    /**
     * Stays null until the first successful lookup. The locations tap and the cover retry read it.
     */
    private Models.DobrovskyStoreCardInfo storeCard = null;
    private Models.RollSelectionInfo rollSelectionInfo = null;
    /**
     * The most recent cover download. Each successful lookup replaces it, and the cover tap checks
     * its status before retrying.
     */
    private DownloadImageTask downloadImageTask = null;

    private com.ceylonlabs.imageviewpopup.ImagePopup imagePopup;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.dobrovsky_content_storecard_info;
    }

    @Override
    protected boolean hasToolbarScrolling() {
        return false;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_dobr_storecard_info);
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_DOBR_StoreCardInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edBarcode = (EditText)findViewById(R.id.edBarcode);
        // isEnter and text are read after the base call. Only enter with non-empty text starts a
        // lookup.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                if(isEnter && !text.isEmpty()) {
                    showProgress(true);
                    // The entered text is sent with "false" as the second argument. The selection
                    // path sends "true" for a chosen ID.
                    RESTConnection.getService().storeCardInfoShops(text, "false", Globals.UserStore_ID)
                            .enqueue(new DobrovskyStoreCardInfoActivity.StoreCardInfoCallback());
                    // The field is emptied and focus kept on it, so the next barcode starts from a
                    // blank box. Returning true consumes every editor action, including ones that
                    // are not enter.
                    v.setText("");
                    hideKeyboard();
                    edBarcode.requestFocus();
                }
                return true;
            }
        });

        lblShopValue = (TextView) findViewById(R.id.lblShopValue);
        lblStoreCardEAN = (TextView)findViewById(R.id.lblStoreCardEAN);
        lblStoreCardNameValue = (TextView)findViewById(R.id.lblStoreCardNameValue);
        lblAuthorValue = (TextView)findViewById(R.id.lblAuthorValue);

        lblPriceValue = (TextView)findViewById(R.id.lblPriceValue);
        lblInStockValue = (TextView)findViewById(R.id.lblInStockValue);
        lblSupplierValue = (TextView)findViewById(R.id.lblSupplierValue);
        lblPublisherValue = (TextView)findViewById(R.id.lblPublisherValue);
        lblLocationsValue = (TextView)findViewById(R.id.lblLocationsValue);
        lblPublishedDateValue = (TextView)findViewById(R.id.lblPublishedDateValue);
        lblLastSoldDateValue = (TextView)findViewById(R.id.lblLastSoldDateValue);
        lblLastReceiptDateValue = (TextView)findViewById(R.id.lblLastReceiptDateValue);
        lblClearanceSaleValue = (TextView)findViewById(R.id.lblClearanceSaleValue);

        pnStoreCardSelect = (LinearLayout)findViewById(R.id.pnStoreCardSelect);
        pnLocations = (LinearLayout)findViewById(R.id.pnLocations);
        pnCover = (LinearLayout)findViewById(R.id.pnCover);
        pnViewsToHide = (LinearLayout)findViewById(R.id.pnViewsToHide);

        // Set up once: full screen, close icon shown, and the popup closes when the image is
        // tapped.
        imagePopup = new com.ceylonlabs.imageviewpopup.ImagePopup(this);
        imagePopup.setFullScreen(true);
        imagePopup.setHideCloseIcon(false);
        imagePopup.setImageOnClickClose(true);

        // This view is not placed in any layout here. It only holds the downloaded cover so the
        // popup can take its drawable.
        imageView = new ImageView(this);
        imageView.setTag("0"); // tag nastavujeme na nacteni, pokud se nenacte, ma hodnotu 0, jinak 1

        lblShopValue.setText(Globals.UserDivisionCode);
        lblStoreCardEAN.setText("");
        // The detail panel stays hidden until a lookup succeeds, and the callback then shows it.
        pnViewsToHide.setVisibility(View.GONE);

        pnStoreCardSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh selection object is made on each tap and passed to the card selection
                // screen through the cleared IntentParams map. Its ID is read back in
                // onActivityResult.
                rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");
                Intent intent = new Intent(DobrovskyStoreCardInfoActivity.this, StoreCardSelectionActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                startActivityForResult(intent, Globals.REQUEST_STORECARD);
            }
        });

        pnLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (storeCard == null) // jeste neexistuje karta, ktera by mela ID
                    return;

                // The card ID travels through IntentParams, which is cleared first so no earlier
                // parameter leaks into the transfer screen.
                Intent intent = new Intent(DobrovskyStoreCardInfoActivity.this, DobrovskyTransferBetweenLocationsDetailActivity.class);
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORECARD_ID, storeCard.ID);
                startActivity(intent);
            }
        });

        pnCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageView.getTag().equals("1")) {
                    // The popup is built from the drawable the hidden view holds at this moment.
                    imagePopup.initiatePopup(imageView.getDrawable());
                    imagePopup.viewPopup();
                } else {
                    toast(R.string.error_dobrovsky_storecard_info_picture_not_loaded);
                    // A retry starts only when the last download has finished. A task still
                    // running, or no task at all before the first lookup, starts nothing. For
                    // example, if the download ended without loading, a tap starts a new task for
                    // storeCard.ImageURL with true as its third argument, where the lookup uses
                    // false.
                    if(downloadImageTask!=null && downloadImageTask.getStatus() == AsyncTask.Status.FINISHED) {
                        downloadImageTask = new DownloadImageTask(imageView, DobrovskyStoreCardInfoActivity.this, true);
                        downloadImageTask.execute(storeCard.ImageURL);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the card request is handled here. The chosen ID comes from
        // rollSelectionInfo, not from data.
        if (resultCode == RESULT_OK && requestCode == Globals.REQUEST_STORECARD) {
            if (rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()) {
                showProgress(true);
                // The chosen card's ID is sent with "true" as the second argument.
                RESTConnection.getService().storeCardInfoShops(rollSelectionInfo.ID, "true", Globals.UserStore_ID)
                        .enqueue(new StoreCardInfoCallback());
            }
            // Cleared whether or not an ID was chosen, so a later result cannot reuse it.
            rollSelectionInfo = null;
        }
    }

    /**
     * Shared by the barcode path and the selection path. Both turn progress on before enqueueing,
     * and this callback turns it off on a response.
     */
    private class StoreCardInfoCallback implements Callback<Models.DobrovskyStoreCardInfo> {
        @Override
        public void onFailure(Call<Models.DobrovskyStoreCardInfo> call, Throwable t) {
            onRESTFailure(call, t, false);
        }

        @Override
        public void onResponse(Call<Models.DobrovskyStoreCardInfo> call, Response<Models.DobrovskyStoreCardInfo> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    // An empty body keeps the card shown so far, with its picture task.
                    if(response.body()!=null) {
                        storeCard = response.body();
                        lblStoreCardEAN.setText(storeCard.EAN);
                        lblStoreCardNameValue.setText(storeCard.Name);
                        lblAuthorValue.setText(storeCard.Author);

                        // Price and stock use the device locale and string resource formats, with
                        // stock shown without decimals.
                        lblPriceValue.setText(String.format(Locale.getDefault(), getString(R.string.price_format), storeCard.Price));
                        lblInStockValue.setText(String.format(Locale.getDefault(), getString(R.string.quantity_format_nodecimals), storeCard.InStock));
                        lblSupplierValue.setText(storeCard.Supplier);
                        lblPublisherValue.setText(storeCard.Publisher);
                        lblLocationsValue.setText(storeCard.Locations);
                        // Dates go through the shared short-date formatter, and the clearance flag
                        // is shown as text from a resource.
                        lblPublishedDateValue.setText(Globals.DateUtils.formatShortDate(storeCard.PublishedDate));
                        lblLastSoldDateValue.setText(Globals.DateUtils.formatShortDate(storeCard.LastSoldDate));
                        lblLastReceiptDateValue.setText(Globals.DateUtils.formatShortDate(storeCard.LastReceiptDate));
                        lblClearanceSaleValue.setText(Globals.BoolUtils.getTextResourceForBool(storeCard.ClearanceSale));

                        pnViewsToHide.setVisibility(View.VISIBLE);
                        // The tag is reset before the new download starts, so a cover tap in the
                        // meantime reports "not loaded" instead of showing the previous card's
                        // picture.
                        imageView.setTag("0");
                        // An older task still running is cancelled, so it cannot put the previous
                        // card's image into the view.
                        if(downloadImageTask!=null)
                            downloadImageTask.cancel(false);
                        downloadImageTask = new DownloadImageTask(imageView, DobrovskyStoreCardInfoActivity.this, false);
                        // Each successful lookup starts a new task that the cover retry checks.
                        downloadImageTask.execute(storeCard.ImageURL);
                    }
                } else
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
            } catch (Exception e) {
                // Any exception, whether from reading the error body or from filling the labels,
                // goes to the shared REST failure handler.
                onRESTFailure(call, e, false);
            }
        }
    }

}
