/*
 * Entry screen for shop packing. The user scans or types a barcode, the server returns the
 * matching document header, and the detail screen opens for it. At creation it first loads any
 * picking this module saved in temporary storage and, if one is found, reopens the detail screen
 * with that header so interrupted work continues. Both paths set the header field and call
 * runHeaderEdit, which hands the header over through the shared intent parameter map. The progress
 * indicator is shown while a request is pending and hidden when a response arrives.
 */
package cz.dalrivan.skladovyterminal._dobrovsky;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseModuleActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.base.TemporaryStorage;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DobrovskyPackingShopStartActivity extends BaseModuleActivity {

    protected EditText edBarcode;

    private Models.DocDetail header = null;

    @Override protected String getModuleID() { return Globals.MODULECODE_DOBR_PackingShop; }
    @Override protected int getContentAreaLayoutId() { return R.layout.dobrovsky_content_packing_shop_start; }
    @Override protected String getMainMenuButtonText(Context context) { return context.getString(R.string.action_dobr_packingshop); }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edBarcode = (EditText)findViewById(R.id.edBarcode);

        edBarcode.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                super.onEditorAction(v, actionId, event);

                // isEnter and text are set by the base listener call just above. An empty entry is
                // ignored and no request is sent.
                if (isEnter && !text.isEmpty()) {
                    showProgress(true);

                    RESTConnection.REST_SkladTerm_API api = RESTConnection.getService();
                    Call<Models.DocDetail> call = api.dobrovskyPackingShopStart(text);
                    call.enqueue(new PackingShopStartCallback());

                    // The field is cleared as soon as the request is queued, not when it returns,
                    // so the next scan starts in an empty field.
                    v.setText("");
                    focusBarcode();
                }

                // Returning true consumes every editor action, including non-Enter ones, so the
                // default action handling never runs.
                return true;
            }
        });


        showProgress(true);

        // resume picking stored in temporary storage, if any
        TemporaryStorage.Load(getModuleID(), new Callback<TemporaryStorage>() {
            @Override
            public void onResponse(Call<TemporaryStorage> call, Response<TemporaryStorage> response) {
                showProgress(false);
                try {
                    TemporaryStorage item = response.body();
                    // Work is resumed only when the response is successful and holds non-empty
                    // stored data. Otherwise the screen just waits for a barcode.
                    if (response.isSuccessful() && item != null && item.data != null && !item.data.isEmpty()) {
                        header = TemporaryStorage.Deserialize(item, Models.DocDetail.class);
                        header.tempID = item.id;
                        // Rows are connected after deserializing, the same as on the
                        // server-response path.
                        header.connectRows();

                        runHeaderEdit();
                    }

                    focusBarcode();
                }
                catch (Throwable t) {
                    // Deserialization errors end up here and are reported the same way as a failed
                    // request.
                    onRESTFailure(call, t, true);
                }
            }

            @Override
            public void onFailure(Call<TemporaryStorage> call, Throwable t) {
                onRESTFailure(call, t, true);
            }
        });
    }


    private void focusBarcode() {
        edBarcode.requestFocus();
        hideKeyboard();
    }

    private void runHeaderEdit() {
        Intent intent = new Intent(DobrovskyPackingShopStartActivity.this, DobrovskyPackingShopDetailActivity.class);
        Globals.IntentParams.clear();
        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_HEADER, header);
        startActivityForResult(intent, 1);
    }

    private class PackingShopStartCallback implements Callback<Models.DocDetail> {

        @Override
        public void onResponse(Call<Models.DocDetail> call, Response<Models.DocDetail> response) {
            showProgress(false);

            try {
                if (response.isSuccessful()) {
                    header = response.body();
                    header.connectRows();
                    // Each newly started document gets a fresh random save request id. A header
                    // resumed from temporary storage keeps whatever id was stored with it.
                    header.saveRequestID = Globals.getRandomUniqueID();

                    runHeaderEdit();
                }
                else
                    showAlert(response.errorBody().string(), getString(R.string.error), false);
            }
            catch (Exception e) {
                // Exceptions here, including a failure to read the error body, go to onRESTFailure
                // with false, while the storage load passes true.
                onRESTFailure(call, e, false);
            }
        }

        @Override public void onFailure(Call<Models.DocDetail> call, Throwable t) {
            onRESTFailure(call, t, false);
        }
    }
}
