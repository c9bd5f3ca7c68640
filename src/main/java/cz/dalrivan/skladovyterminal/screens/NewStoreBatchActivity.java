/*
 * Creates one store batch for a store card. The card ID comes from the intent extras. On a button
 * click a StoreBatchInfoHeader is built from the typed name and that ID and sent with
 * putNewStoreBatch. On success the created batch is put in the shared Globals.IntentParams map
 * under the store batch key and the screen finishes. An error body is shown as an alert and the
 * screen stays open.
 */
package cz.dalrivan.skladovyterminal.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.base.BaseScreenActivity;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewStoreBatchActivity extends BaseScreenActivity {
    /**
     * Stays empty when the intent has no extras; if the extras lack the key, Bundle.getString
     * returns null and that replaces it.
     */
    String storeCard_ID = "";

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_new_store_batch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            storeCard_ID = extras.getString(Globals.INTENT_PARAM_STORECARD_ID);
        }

        // Final so the click listener can use it; the text is read on each click, not here.
        final EditText edBatch = (EditText) findViewById(R.id.edStoreBatchName);
        Button btnSendStoreBatch = (Button) findViewById(R.id.btnSendStoreBatch);
        btnSendStoreBatch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Models.StoreBatchInfoHeader storeBatch = new Models.StoreBatchInfoHeader();
                        storeBatch.StoreBatchName = edBatch.getText().toString();
                        // The card ID is the one read in onCreate, the same for every click.
                        storeBatch.StoreCard_ID = storeCard_ID;
                        RESTConnection.getService().putNewStoreBatch(storeBatch).enqueue(new Callback<Models.StoreBatchInfoHeader>() {
                            @Override
                            public void onFailure(Call<Models.StoreBatchInfoHeader> call, Throwable t) {
                                onRESTFailure(call, t, false);
                            }

                            @Override
                            public void onResponse(Call<Models.StoreBatchInfoHeader> call, Response<Models.StoreBatchInfoHeader> response) {
                                showProgress(false);
                                try {
                                    if (response.isSuccessful()) {
                                        // Cleared first so the created batch is the only entry
                                        // left in the shared map.
                                        Globals.IntentParams.clear();
                                        Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_STOREBATCH_INFO_HEADER, response.body());
                                        finish();
                                    } else {
                                        // errorBody().string() can throw; the catch passes that to
                                        // onRESTFailure.
                                        showAlert(response.errorBody().string(), getString(R.string.error), false);
                                    }
                                } catch (Exception ex) {
                                    onRESTFailure(call, ex, false);
                                }
                            }
                        });
                    }
                }
        );
    }
}
