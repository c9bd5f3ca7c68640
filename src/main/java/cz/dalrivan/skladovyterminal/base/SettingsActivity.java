/*
 * Settings screen for the server URL, user name and password the terminal uses for its REST calls.
 * onCreate fills the three fields from shared preferences and wires three buttons: mail the device
 * ID, scan a settings QR code, or load preset values. A scanned code comes back through
 * onActivityResult as JSON and overwrites the fields. Nothing is stored until the save menu
 * action, which writes preferences, updates the globals used to build requests and resets the
 * connection.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import a.b.ScanDevice;
import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.models.Models;

public class SettingsActivity extends BaseScreenActivity {
    /**
     * Stays null when the constructor throws in onCreate, so every use checks for null and shows a
     * toast instead.
     */
    private ScanDevice scanDevice;

    private EditText edURL;
    private EditText edUserName;
    private EditText edPassword;

    /**
     * Opened once in onCreate and used again at save time, so the activity reads and writes the
     * same preferences file.
     */
    private SharedPreferences settings;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.standard_content_settings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for every activity result, including ones not started by the QR scan, before the
        // result is parsed.
        if (scanDevice != null) {
            scanDevice.release();
        } else
            toast(R.string.barcode_scanner_on_unsuccessful, true);
        // The scan helper returns null for request codes it did not start, and only those results
        // are handed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the scan produced nothing, so the fields are left as they were.
            if (result.getContents() != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    // Expects a JSON object whose URL, login and password members fill the three
                    // fields; malformed text throws and is reported in the alert below instead of
                    // crashing.
                    Models.QRCodeSettings value = gson.fromJson(result.getContents(), Models.QRCodeSettings.class);
                    edURL.setText(value.URL);
                    edUserName.setText(value.login);
                    edPassword.setText(value.password);
                } catch (Exception ex) {
                    showAlert(ex.toString(), getString(R.string.error), false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            scanDevice = new ScanDevice();
        } catch(Exception ex) {
            scanDevice = null;
        }

        settings = getSharedPreferences(Globals.SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        edURL = (EditText)findViewById(R.id.edURL);
        // Each field falls back to a built-in default when the key has never been saved, so a
        // first run shows usable values.
        String Url = settings.getString(Globals.SHARED_PREFERENCES_API_URL, "https://ws.example:8443/SKLAD/SkladTerm/");
        edURL.setText(Url);

        edUserName = (EditText)findViewById(R.id.edUserName);
        String currUserName = settings.getString(Globals.SHARED_PREFERENCES_API_USERNAME, "demo");
        edUserName.setText(currUserName);

        edPassword = (EditText)findViewById(R.id.edPassword);
        String currPassword = settings.getString(Globals.SHARED_PREFERENCES_API_PASSWORD, "PASSWORD_PLACEHOLDER");
        edPassword.setText(currPassword);


        Button btnSendDeviceID = (Button)findViewById(R.id.btnSendDeviceID);
        btnSendDeviceID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a mailto URI whose subject and body are URI-encoded, and the body ends
                // with the device ID from the globals.
                String uriText =
                        "mailto:" + Uri.encode("") +
                                "?subject=" + Uri.encode(getString(R.string.app_name) + " " + getString(R.string.send_email_deviceid_subject)) +
                                "&body=" + Uri.encode(getString(R.string.send_email_deviceid_body) + Globals.DeviceID);

                Uri uri = Uri.parse(uriText);

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);

                startActivity(sendIntent);

            }
        });

        Button btnScanQRCode = (Button)findViewById(R.id.btnScanQRCode);
        btnScanQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(scanDevice != null) {
                    // The device scanner is stopped before the camera scan starts;
                    // onActivityResult later releases it.
                    scanDevice.stopScan();
                } else
                    toast(R.string.barcode_scanner_off_unsuccessful, true);
                IntentIntegrator integrator = new IntentIntegrator(SettingsActivity.this);
                integrator.setPrompt(getString(R.string.prompt_scan_qr_code_with_settings));
                // The result arrives asynchronously in onActivityResult.
                integrator.initiateScan();
            }
        });

        Button btnDemoValues = (Button)findViewById(R.id.btnDemoValues);
        btnDemoValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches the defaults used in onCreate, but only changes the fields; saving still
                // requires the save action.
                edURL.setText("https://ws.example:8443/SKLAD/SkladTerm/");
                edUserName.setText("demo");
                edPassword.setText("PASSWORD_PLACEHOLDER");
            }
        });

}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            finish();
            return true;
        }

        if (id == R.id.action_save) {
            SharedPreferences.Editor editor = settings.edit();
            // The URL always gets a trailing slash, so "abc" is stored as "abc/" and paths can be
            // appended directly.
            String Url = ((EditText)findViewById(R.id.edURL)).getText().toString();
            if(!Url.endsWith("/"))
                Url += "/";
            editor.putString(Globals.SHARED_PREFERENCES_API_URL, Url);

            String UserName = ((EditText)findViewById(R.id.edUserName)).getText().toString();
            editor.putString(Globals.SHARED_PREFERENCES_API_USERNAME, UserName);

            String Password = ((EditText)findViewById(R.id.edPassword)).getText().toString();
            editor.putString(Globals.SHARED_PREFERENCES_API_PASSWORD, Password);

            // commit writes synchronously, so the values are persisted before the globals change
            // and the activity finishes.
            editor.commit();

            // The in-memory URL and encoded credentials are updated before the connection reset,
            // so the next request uses the new values rather than the preference file.
            Globals.API_URL = Url;
            Globals.API_Authorization = Globals.getB64Auth(UserName, Password);
            RESTConnection.resetConnection();

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
