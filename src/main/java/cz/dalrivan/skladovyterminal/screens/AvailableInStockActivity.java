/*
 * Looks up stock availability on a warehouse terminal, either for a store card or for a store
 * position. The lookup starts from a scanned barcode, from a selection screen returned through
 * onActivityResult, or from a card ID handed in through Globals.IntentParams at start. Card
 * lookups return a StoreCardInfoHeader and fill the card panel, summary and per-store list through
 * AdapterStores. Position lookups return a StorePositionInfoHeader and fill the position panel and
 * per-card list through AdapterStoreCards. Both results share one ListView, so each callback
 * rebinds its own adapter and click handling before showing rows.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailableInStockActivity extends BaseModuleActivity
{
    private EditText edBarcode;
    /**
     * Header and summary labels that both callbacks rewrite. lblStock and lblCustomTitle act as
     * column titles and get different texts in card mode and position mode.
     */
    private TextView lblStoreCardCode, lblStoreCardName, lblStoreCardAux, lblStorePositionCode, lblSummaryAvailable, lblCustomTitle, lblSummaryCustomValue, lblStock;
    private View  pnAvailableInStockSummary, lineAvailableInStockSummary;
    private LinearLayout pnStoreCard, pnStorePosition, pnPicture;
    private ListView listView;

    /**
     * Both adapters are created once in onCreate and reused. The list is switched between them by
     * whichever callback answered last.
     */
    private AdapterStores listViewAdapterStores;
    private AdapterStoreCards listViewAdapterStoreCards;

    /**
     * Holds the selection request passed to a selection screen. onActivityResult reads its ID back
     * and then resets it to null, so a result that arrives with no pending request is ignored.
     */
    private Models.RollSelectionInfo rollSelectionInfo = null;

    /**
     * Card ID from the last successful card response, used by the picture button. It stays empty
     * until a card has been loaded.
     */
    private String mStoreCard_ID = "";

    com.ceylonlabs.imageviewpopup.ImagePopup imagePopup;


    @Override
    protected String getModuleID(){ return Globals.MODULECODE_STD_InfoFromStores; }

    @Override
    protected String getMainMenuButtonText(Context context){ return context.getString(R.string.action_available_in_stock); }

    @Override
    protected boolean hasToolbarScrolling(){ return true; }

    @Override
    protected int getContentAreaLayoutId(){
        return R.layout.standard_content_available_in_stock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        // Each editor action is handled here. The isEnter and text fields read below belong to the
        // base listener and are read after super.onEditorAction has run.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                if (isEnter && !this.text.isEmpty())
                {
                    String barcode = this.text;
                    // The barcode is tested as a card code first, then as a position code. If
                    // neither helper returns an ID, it is treated as a plain or 2D card code.
                    String storeCardID = Globals.getStoreCardIDFromBarcode(barcode);
                    String storePositionID = Globals.getStorePositionIDFromBarcode(barcode);

                    if (!storeCardID.isEmpty()){
                        //je to karta
                        getStoreCardInfo(storeCardID, "true", "true");
                    }
                    else if (!storePositionID.isEmpty()){
                        showProgress(true);
                        RESTConnection
                                .getService()
                                .storePositionInfo(storePositionID, "true")
                                .enqueue(new StorePositionInfoCallback());
                    }
                    else{
                        // For a 2D code such as the one described in getEANfrom2DBarcode, only the
                        // EAN is sent. If extraction yields an empty string, the whole raw barcode
                        // is sent instead.
                        if(barcode.startsWith("SC_EAN:")){
                            //je to 2d?
                            String part = getEANfrom2DBarcode(barcode);
                            if(!part.isEmpty()){
                                barcode = part;
                            }
                        }
                        //je to karta v cistem kodu, predpokladejme ze zadal radne
                        getStoreCardInfo(barcode, "false", "true");
                    }
                    // Clearing the field and taking focus back lets the next scan start in an
                    // empty input without a tap.
                    v.setText("");
                    hideKeyboard();
                    edBarcode.requestFocus();
                }
                // Returning true marks every editor action as handled, including actions other
                // than Enter.
                return true;
            }
        });
        lblStoreCardCode = (TextView) findViewById(R.id.lblStoreCardCode);
        lblStoreCardName = (TextView) findViewById(R.id.lblStoreCardName);
        lblStoreCardAux = (TextView) findViewById(R.id.lblStoreCardAux);
        lblStorePositionCode = (TextView) findViewById(R.id.lblPositionCode);
        lblSummaryAvailable = (TextView) findViewById(R.id.lblSummaryAvailable);
        lblCustomTitle = (TextView) findViewById(R.id.lblCustomTitle);
        lblSummaryCustomValue = (TextView) findViewById(R.id.lblSummaryCustomValue);
        lblStock = (TextView) findViewById(R.id.lblStock);
        pnAvailableInStockSummary = findViewById(R.id.pnAvailableInStockSummary);
        lineAvailableInStockSummary = findViewById(R.id.lineAvailableInStockSummary);
        pnStoreCard = (LinearLayout) findViewById(R.id.pnStoreCard);
        pnStorePosition = (LinearLayout) findViewById(R.id.pnStorePositionSelect);
        pnPicture = (LinearLayout)findViewById(R.id.pnPicture);

        // Configured once and reused for every picture shown from this screen.
        imagePopup = new com.ceylonlabs.imageviewpopup.ImagePopup(this);
        imagePopup.setFullScreen(true); // Optional
        imagePopup.setHideCloseIcon(false);  // Optional
        imagePopup.setImageOnClickClose(true);  // Optional

        // Both views start hidden and become visible only after a card response that has aux text
        // or a picture.
        lblStoreCardAux.setVisibility(View.GONE);
        pnPicture.setVisibility(View.GONE);


        View pnStoreCardSelect = findViewById(R.id.pnStoreCardSelect);
        pnStoreCardSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "SC" selection object goes into the shared Globals.IntentParams map, cleared
                // first so no stale entries leak into the selection screen.
                rollSelectionInfo = new Models.RollSelectionInfo("SC", null, "");

                Intent intent = new Intent(AvailableInStockActivity.this, cz.dalrivan.skladovyterminal.rollselections.StoreCardSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);

                // The request code must match the card branch in onActivityResult.
                startActivityForResult(intent, Globals.REQUEST_STORECARD);
            }
        });

        pnStorePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same handoff as the card selection, with an "SP" request and an extra store ID
                // entry in the map.
                rollSelectionInfo = new Models.RollSelectionInfo("SP", null, "");

                Intent intent = new Intent(AvailableInStockActivity.this, cz.dalrivan.skladovyterminal.rollselections.StorePositionSelectionActivity.class);

                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ROLLSELECTIONRESPONSE, rollSelectionInfo);
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STORE_ID, "XXXXXXXXXX");

                // The request code must match the position branch in onActivityResult.
                startActivityForResult(intent, Globals.REQUEST_STOREPOSITION_FROM);
            }
        });

        pnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);
                // Loads the picture of the card currently in mStoreCard_ID. The button is only
                // visible after a card response reports HasPicture.
                RESTConnection.getService().storeCardPicture(mStoreCard_ID).enqueue(new Callback<Models.Picture>() {
                    @Override
                    public void onResponse(Call<Models.Picture> call, Response<Models.Picture> response) {
                        showProgress(false);

                        try {
                            if (response.isSuccessful()) {
                                String b64 = response.body().Data;
                                // The body's Data field is Base64 text, decoded to bytes and then
                                // to a Bitmap.
                                Bitmap pictureBitmap = Globals.decodeBytesToBitmap(Base64.decode(b64, Base64.DEFAULT));

                                // v image popup
                                ImageView image = new ImageView(AvailableInStockActivity.this);
                                image.setImageBitmap(pictureBitmap);

                                imagePopup.initiatePopup(image.getDrawable());
                                imagePopup.viewPopup();
                            } else {
                                // A non-success response shows the raw error body as the alert
                                // text. Any exception thrown here, including reading that body, is
                                // routed to onRESTFailure.
                                showAlert(response.errorBody().string(), getString(R.string.error), false);
                            }
                        } catch (Exception exception) {
                            onRESTFailure(call, exception, false);
                        }
                    }

                    @Override
                    public void onFailure(Call<Models.Picture> call, Throwable t) {
                        onRESTFailure(call, t, false);
                    }
                });
            }
        });


        listView = (ListView) findViewById(R.id.listView);
        // Nested scrolling lets the list move together with the scrolling toolbar this screen
        // enables.
        ViewCompat.setNestedScrollingEnabled(listView, true);
        // adaptery se na listView bindujou az v callbacku odpovedi
        listViewAdapterStores = new AdapterStores(this);
        listViewAdapterStoreCards = new AdapterStoreCards(this);

        // When another screen has placed a card ID into IntentParams before starting this one, the
        // lookup runs immediately with both flags set to "true".
        String storeCardCode = (String)Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_STORECARD_ID);
        if(storeCardCode != null){
            getStoreCardInfo(storeCardCode, "true", "true");
        }
    }

    /**
     * Splits on ";" and needs at least four parts, otherwise it shows a toast and returns an empty
     * string. For "SC_EAN:8590777024378;20;10;0100020002;20UNITS0;UNITS;2D" there are 7 parts, and
     * pars[0] splits on ":" into "SC_EAN" and "8590777024378". The trimmed second half is
     * returned. A first part without exactly one colon also yields an empty string.
     */
    private String getEANfrom2DBarcode(String Barcode){
        // 2D kod
        // SC_EAN:8590777024378;20;10;0100020002;20UNITS0;UNITS;2D
        // 0 = SC_EAN:8590777024378
        // 1 = ignoruj
        // 2 = ignoruj
        // 3 = id ted karty
        // 4 = ignoruj
        // 5 = ignoruj
        // 6 = identifikace ze je to 2d
        String[] pars = Barcode.split(";");

        String result = "";
        if(pars.length < 4){
            toast(String.format(
                    Locale.getDefault(),
                    getString(R.string.error_wrong_code_parts_count),
                    pars.length,
                    4
            ), false);
        }
        else{
            if(pars[0].split(":").length == 2){
                result = pars[0].split(":")[1].trim();
            }
        }
        return result;
    }

    /**
     * Starts an asynchronous card lookup. The two flag strings are passed through unchanged to the
     * service. The result is rendered by StoreCardInfoCallback, which also hides the progress
     * indicator.
     */
    protected void getStoreCardInfo(String StoreCardCode, String NeedsStoreCard, String NeedsPositions){
        showProgress(true);

        Call<Models.StoreCardInfoHeader> call;

        try {
            // kod karty se posila URL-enkodovany
            call = RESTConnection.getService().storeCardInfo(getModuleID(), URLEncoder.encode(StoreCardCode, StandardCharsets.UTF_8.name()), NeedsStoreCard, NeedsPositions);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        call.enqueue(new StoreCardInfoCallback());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled selections do nothing. For an OK result, the request code picks which lookup
        // runs with the selected ID.
        if (resultCode == RESULT_OK) {
            if(requestCode == Globals.REQUEST_STORECARD){
                if(rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()){
                    showProgress(true);
                    // The ID from a selection is passed to storeCardInfo as it is, without the URL
                    // encoding that getStoreCardInfo applies.
                    RESTConnection
                            .getService()
                            .storeCardInfo(getModuleID(), rollSelectionInfo.ID, "true", "true")
                            .enqueue(new StoreCardInfoCallback());
                }
                // Resetting here ensures a later result cannot reuse this selection.
                rollSelectionInfo = null;
            }

            if(requestCode == Globals.REQUEST_STOREPOSITION_FROM){
                if(rollSelectionInfo != null && !rollSelectionInfo.ID.isEmpty()){
                    showProgress(true);

                    RESTConnection
                            .getService()
                            .storePositionInfo(rollSelectionInfo.ID, "true")
                            .enqueue(new StorePositionInfoCallback());
                }
                rollSelectionInfo = null;
            }
        }
    }


    /**
     * Renders a card lookup by switching the screen to card mode. It shows the card panel and
     * summary, hides the position panel, and binds AdapterStores to the list with row clicks
     * opening the detail screen.
     */
    private class StoreCardInfoCallback implements Callback<Models.StoreCardInfoHeader>{
        @Override
        public void onResponse(Call<Models.StoreCardInfoHeader> call, Response<Models.StoreCardInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    // The old rows are cleared before the body is checked. A successful but empty
                    // body therefore leaves an empty list.
                    listViewAdapterStores.clear();

                    Models.StoreCardInfoHeader storeCardInfoHeader = response.body();
                    if(storeCardInfoHeader != null){
                        pnStoreCard.setVisibility(View.VISIBLE);
                        pnStorePosition.setVisibility(View.GONE);

                        lblStoreCardCode.setText(storeCardInfoHeader.StoreCardCode);
                        lblStoreCardName.setText(storeCardInfoHeader.StoreCardName);

                        lblStoreCardAux.setText(storeCardInfoHeader.StoreCardAux);
                        // kopie do lokalu kvuli obrazku
                        mStoreCard_ID = storeCardInfoHeader.StoreCard_ID;


                        if(!storeCardInfoHeader.StoreCardAux.isEmpty())
                        {
                            lblStoreCardAux.setVisibility(View.VISIBLE);
                        }
                        else{
                            lblStoreCardAux.setVisibility(View.GONE);
                        }
                        if(storeCardInfoHeader.HasPicture){
                            // ma obrazek > zobraz tlacitko
                            pnPicture.setVisibility(View.VISIBLE);
                        }
                        else{
                            // nema obrazek > skryj tlacitko
                            pnPicture.setVisibility(View.GONE);
                        }

                        pnAvailableInStockSummary.setVisibility(View.VISIBLE);
                        lineAvailableInStockSummary.setVisibility(View.VISIBLE);
                        lblStock.setText(R.string.store);

                        String formatAvailable = getString(R.string.quantity_format);
                        // Quantities for the main unit code "ks", compared after lower-casing so
                        // "KS" also matches, use the no-decimals format; every other unit uses
                        // quantity_format. AdapterStores applies the same rule to each row.
                        if(storeCardInfoHeader.MainUnitCode.toLowerCase().equals("ks")){
                            formatAvailable = getString(R.string.quantity_format_nodecimals);
                        }
                        // The available sum uses the chosen quantity format. The custom value and
                        // title are shown as text supplied by the server.
                        lblSummaryAvailable.setText(String.format(Locale.getDefault(), formatAvailable, storeCardInfoHeader.SUM_Available));
                        lblSummaryCustomValue.setText(storeCardInfoHeader.SUM_CustomValue);
                        lblCustomTitle.setText(storeCardInfoHeader.SUM_CustomTitle);

                        if(storeCardInfoHeader.rows != null) {
                            for (Models.StoreCardInfoRow storeCardInfoRow: storeCardInfoHeader.rows) {
                                // Each row gets a reference back to its header so AdapterStores
                                // can read MainUnitCode when it formats that row.
                                storeCardInfoRow.header = storeCardInfoHeader;
                            }
                            listViewAdapterStores.addAll(storeCardInfoHeader.rows);
                        }
                    }

                    // The adapter and click listener are set on every response because a position
                    // lookup may have replaced them in the meantime.
                    listView.setAdapter(listViewAdapterStores);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long rowid) {
                            Models.StoreCardInfoRow storeCardInfoRow = (Models.StoreCardInfoRow) adapter.getItemAtPosition(position);

                            Intent intent = new Intent(AvailableInStockActivity.this, AvailableInStockDetailActivity.class);
                            Globals.IntentParams.clear();
                            // The clicked row goes to the detail screen through the shared
                            // IntentParams map under the key "row", after the map has been
                            // cleared.
                            Globals.IntentParams.put("row", storeCardInfoRow);
                            startActivity(intent);
                        }
                    });

                    listViewAdapterStores.notifyDataSetChanged();
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }
            catch (Exception exception) {
                onRESTFailure(call, exception, false);
            }

            // Focus returns to the barcode field after every response, successful or not, so
            // scanning can continue.
            edBarcode.requestFocus();
        }

        @Override
        public void onFailure(Call<Models.StoreCardInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Renders a position lookup by switching the screen to position mode. It hides the card panel
     * and the summary, relabels the column titles, and binds AdapterStoreCards with no row click
     * action.
     */
    private class StorePositionInfoCallback implements Callback<Models.StorePositionInfoHeader>{
        @Override
        public void onResponse(Call<Models.StorePositionInfoHeader> call, Response<Models.StorePositionInfoHeader> response) {
            showProgress(false);
            try {
                if (response.isSuccessful()) {
                    listViewAdapterStoreCards.clear();

                    Models.StorePositionInfoHeader storePositionInfoHeader = response.body();
                    if(storePositionInfoHeader != null){
                        pnStoreCard.setVisibility(View.GONE);
                        pnStorePosition.setVisibility(View.VISIBLE);

                        lblStorePositionCode.setText(storePositionInfoHeader.StorePositionCode);
                        pnAvailableInStockSummary.setVisibility(View.GONE);
                        lineAvailableInStockSummary.setVisibility(View.GONE);
                        // In this mode the list lists cards rather than stores, so the stock
                        // column title and the custom title are swapped to match.
                        lblStock.setText(R.string.storecard);
                        lblCustomTitle.setText(getString(R.string.booked));


                        if(storePositionInfoHeader.rows != null) {
                            listViewAdapterStoreCards.addAll(storePositionInfoHeader.rows);
                        }
                    }

                    listView.setAdapter(listViewAdapterStoreCards);

                    // Rows in position mode are not clickable, so the listener left over from card
                    // mode is removed.
                    listView.setOnItemClickListener(null);

                    listViewAdapterStoreCards.notifyDataSetChanged();
                } else {
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
                }
            }
            catch (Exception exception) {
                onRESTFailure(call, exception, false);
            }

            edBarcode.requestFocus();
        }

        @Override
        public void onFailure(Call<Models.StorePositionInfoHeader> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }

    /**
     * Rows for a position lookup, one per card, showing code, name, available and booked
     * quantities. Both quantities always use quantity_format, with no unit-based switch.
     */
    public class AdapterStoreCards extends ArrayAdapter<Models.StorePositionInfoRow> {
        AdapterStoreCards(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Models.StorePositionInfoRow storePositionInfoRow = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            // Standard view holder pattern: the label lookups are done once per inflated row view
            // and cached in its tag. Recycled views then reuse them.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.standard_listview_row_available_in_stock_storecards, parent, false);
                viewHolder.lblArticleCode = (TextView) convertView.findViewById(R.id.lblArticleCode);
                viewHolder.lblArticleName = (TextView) convertView.findViewById(R.id.lblArticleName);
                viewHolder.lblAvailable = (TextView) convertView.findViewById(R.id.lblAvailable);
                viewHolder.lblBooked = (TextView) convertView.findViewById(R.id.lblBooked);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Populate the data into the template view using the data object

            viewHolder.lblArticleCode.setText(storePositionInfoRow.StoreCardCode);
            viewHolder.lblArticleName.setText(storePositionInfoRow.StoreCardName);

            String formatAvailable = getString(R.string.quantity_format);
            String formatBooked = getString(R.string.quantity_format);

            viewHolder.lblAvailable.setText(String.format(Locale.getDefault(), formatAvailable, storePositionInfoRow.Available));
            viewHolder.lblBooked.setText(String.format(Locale.getDefault(), formatBooked, storePositionInfoRow.Booked));

            // Return the completed view to render on screen
            return convertView;
        }

        private class ViewHolder {
            TextView lblArticleCode;
            TextView lblArticleName;
            TextView lblAvailable;
            TextView lblBooked;
        }
    }

    /**
     * Rows for a card lookup, one per store. The quantity format is chosen from the row's header
     * unit, and the third column shows the server's CustomValue text.
     */
    public class AdapterStores extends ArrayAdapter<Models.StoreCardInfoRow> {
        AdapterStores(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Models.StoreCardInfoRow storeCardInfoRow = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.standard_listview_row_available_in_stock_stores, parent, false);
                viewHolder.lblStock = (TextView) convertView.findViewById(R.id.lblStock);
                viewHolder.lblAvailable = (TextView) convertView.findViewById(R.id.lblAvailable);
                viewHolder.lblBooked = (TextView) convertView.findViewById(R.id.lblBooked);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Populate the data into the template view using the data object
            viewHolder.lblStock.setText(storeCardInfoRow.StoreCode);
            Models.StoreCardInfoHeader storeRowHeader = storeCardInfoRow.header;
            String formatAvailable = getString(R.string.quantity_format);

            // A row without a header falls back to the decimal format. The header is attached to
            // each row in StoreCardInfoCallback.
            if(storeRowHeader != null && storeRowHeader.MainUnitCode.toLowerCase().equals("ks")){
                formatAvailable = getString(R.string.quantity_format_nodecimals);
            }

            viewHolder.lblAvailable.setText(String.format(Locale.getDefault(), formatAvailable, storeCardInfoRow.Available));
            // Despite the lblBooked name, this label shows CustomValue, which matches the
            // SUM_CustomTitle heading set in card mode.
            viewHolder.lblBooked.setText(storeCardInfoRow.CustomValue);

            // Return the completed view to render on screen
            return convertView;
        }

        private class ViewHolder {
            TextView lblStock;
            TextView lblAvailable;
            TextView lblBooked;
        }
    }
}
