/*
 * Shows details of a carton or pallet that is looked up by barcode. A code can be scanned or typed
 * into edBarcode, or handed over in Globals.IntentParams under the text key when the screen opens.
 * Either way it goes to loadItem, which queries the REST service asynchronously; a successful
 * reply replaces itemInfo, and updateVisuals copies its fields into the labels. itemInfo is the
 * state the click handlers read: tapping the item count opens IvarCartonPalletInfoItemsActivity
 * with itemInfo.items, and tapping the pallet or superior carton opens another instance of this
 * screen for that code.
 */
package cz.dalrivan.skladovyterminal._ivar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import java.util.Locale;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class IvarCartonPalletInfoActivity extends BaseModuleActivity {
    private EditText edBarcode;
    private TextView lblCartonPalletCodeValue, lblItemCountValue, lblWeightValue, lblPalletValue,
            lblSuperiorCartonValue, lblFirmValue, lblTransportationTypeValue, lblDeliveryAddressValue;
    private LinearLayout pnItemCount, pnWeight, pnPallet, pnSuperiorCarton;

    /**
     * Set to an empty model in onCreate so the panel click handlers have an object to read before
     * the first lookup finishes. Each successful reply replaces it.
     */
    private Models.IvarCartonPalletInfo itemInfo = null;

    @Override
    protected boolean hasToolbarScrolling() {
        return false;
    }

    @Override
    protected String getModuleID() {
        return Globals.MODULECODE_IVAR_CartonPalletInfo;
    }

    @Override
    protected String getMainMenuButtonText(Context context) {
        return context.getString(R.string.action_ivar_cartonpallet_info);
    }

    /**
     * Fires the lookup and returns at once; only the callback later changes itemInfo and the
     * labels. If a second code is entered before the first reply arrives, a second request starts,
     * and the screen shows whichever reply is handled last.
     */
    private void loadItem(String barcode) {
        showProgress(true);
        RESTConnection.getService().getCartonPalletInfo(barcode, "")
            .enqueue(new Callback<Models.IvarCartonPalletInfo>() {
                @Override
                public void onResponse(Call<Models.IvarCartonPalletInfo> call, Response<Models.IvarCartonPalletInfo> response) {
                    // Progress is hidden first so that it clears on success replies, error replies
                    // and exceptions alike.
                    showProgress(false);

                    try {
                        if (response.isSuccessful()) {
                            itemInfo = response.body();
                            updateVisuals();
                        } else {
                            // A non-successful reply shows the server's error text. itemInfo keeps
                            // its previous contents, so the labels and panel taps still refer to
                            // the last item that loaded.
                            showAlert(response.errorBody().string(), getString(R.string.error), false);
                        }
                        // Focus returns to the barcode field so the next scan lands there. This is
                        // skipped when an exception jumps to the catch.
                        edBarcode.requestFocus();
                    } catch (Exception ex) {
                        // Any exception while handling the reply, such as one thrown while reading
                        // the error body, goes to the same handler as a network failure.
                        onRESTFailure(call, ex, false);
                    }
                }
                @Override
                public void onFailure(Call<Models.IvarCartonPalletInfo> call, Throwable t) {
                    onRESTFailure(call, t, false);
                }
            });
    }

    private void updateVisuals() {
        lblCartonPalletCodeValue.setText(itemInfo.CartonPalletCode);
        // Numbers are formatted with patterns from string resources and the device locale, so
        // separators follow the user's settings.
        lblItemCountValue.setText(String.format(Locale.getDefault(), getString(R.string.integer_format), itemInfo.ItemCount));
        lblWeightValue.setText(String.format(Locale.getDefault(), getString(R.string.weight_format), itemInfo.Weight));
        lblPalletValue.setText(itemInfo.PalletCode);
        lblSuperiorCartonValue.setText(itemInfo.SuperiorCartonCode);
        lblFirmValue.setText(itemInfo.FirmInfo);
        lblTransportationTypeValue.setText(itemInfo.TransportationType);

        // A null DeliveryAddress decodes to "", so the label never keeps the previous item's
        // address.
        lblDeliveryAddressValue.setText(Globals.DecodeDeliveryAddress(itemInfo.DeliveryAddress));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemInfo = new Models.IvarCartonPalletInfo();

        edBarcode = (EditText) findViewById(R.id.edBarcode);
        // The base listener's onEditorAction fills isEnter and text, which this override reads
        // after calling it.
        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);

                // Only a non-empty entry confirmed with Enter triggers a lookup, and the field is
                // cleared before the request so the next scan starts blank. True is returned in
                // every case, so the editor action is always consumed here.
                if (isEnter && !text.isEmpty()) {
                    v.setText("");
                    hideKeyboard();
                    loadItem(text);
                }
                return true;
            }
        });

        lblCartonPalletCodeValue = (TextView) findViewById(R.id.lblCartonPalletCodeValue);
        lblItemCountValue = (TextView) findViewById(R.id.lblItemCountValue);
        lblWeightValue = (TextView) findViewById(R.id.lblWeightValue);
        lblPalletValue = (TextView) findViewById(R.id.lblPalletValue);
        lblSuperiorCartonValue = (TextView) findViewById(R.id.lblSuperiorCartonValue);
        lblFirmValue = (TextView) findViewById(R.id.lblFirmValue);
        lblTransportationTypeValue = (TextView) findViewById(R.id.lblTransportationTypeValue);
        lblDeliveryAddressValue = (TextView) findViewById(R.id.lblDeliveryAddressValue);

        pnItemCount = (LinearLayout) findViewById(R.id.pnItemCount);
        pnWeight = (LinearLayout) findViewById(R.id.pnWeight);
        pnPallet = (LinearLayout) findViewById(R.id.pnPallet);
        pnSuperiorCarton = (LinearLayout) findViewById(R.id.pnSuperiorCarton);
        pnItemCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IvarCartonPalletInfoActivity.this, IvarCartonPalletInfoItemsActivity.class);
                // The shared parameter map is cleared before each hand-off so that keys left by
                // earlier screens do not reach the opened one.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_ITEMS, itemInfo.items);
                IvarCartonPalletInfoActivity.this.startActivity(intent);
            }
        });
        pnPallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty pallet code means there is nothing to open. A non-empty one starts a
                // new instance of this same screen, which picks the code up at the end of its
                // onCreate.
                if (!itemInfo.PalletCode.isEmpty()) {
                    Intent intent = new Intent(IvarCartonPalletInfoActivity.this, IvarCartonPalletInfoActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_TEXT, itemInfo.PalletCode);
                    IvarCartonPalletInfoActivity.this.startActivity(intent);
                }
            }
        });
        pnSuperiorCarton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same hand-off as the pallet panel, for the carton this one is packed
                // in.
                if (!itemInfo.SuperiorCartonCode.isEmpty()) {
                    Intent intent = new Intent(IvarCartonPalletInfoActivity.this, IvarCartonPalletInfoActivity.class);
                    Globals.IntentParams.clear();
                    Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_TEXT, itemInfo.SuperiorCartonCode);
                    IvarCartonPalletInfoActivity.this.startActivity(intent);
                }
            }
        });

        // Reads a code left by the screen that opened this one, for example pallet code P1 after a
        // pallet-panel tap, and loads it. This runs last because loadItem's callback writes to the
        // views and fields set up above.
        String text = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_TEXT);
        if (text != null && !text.isEmpty()) loadItem(text);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.ivar_content_cartonpallet_info;
    }
}
