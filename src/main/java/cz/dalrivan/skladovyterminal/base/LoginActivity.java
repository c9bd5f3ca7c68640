/*
 * Collects a user name and password, checks that both are filled in, and runs UserLoginTask on a
 * background thread to call RESTConnection.login with the app's version name. A successful
 * response is copied field by field into the static Globals (user, stores, division, firm,
 * connection name, timeouts, visible modules), which later screens read. onPostExecute then opens
 * MainMenuActivity, or shows a blocking update dialog when the server returns an update URL, or
 * shows the error on the user-name field. mAuthTask guards against overlapping attempts: it is set
 * when a task starts and cleared when the task finishes or is cancelled.
 */
package cz.dalrivan.skladovyterminal.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import cz.dalrivan.skladovyterminal.R;
import cz.dalrivan.skladovyterminal.models.Models;

public class LoginActivity extends BaseScreenActivity {

    /**
     * Non-null exactly while a login task is running; attemptLogin refuses to start another until
     * onPostExecute or onCancelled clears it.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Ignores further Enter presses or button taps while a request is pending, so only one
        // login call is in flight at a time.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        }
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required_password));
            // Both fields are checked before deciding, so both errors show at once; when both are
            // empty the password field gets focus because it is assigned last.
            focusView = mPasswordView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The task keeps its own copies of the entered values, so editing the fields
            // afterwards does not change this attempt.
            mAuthTask = new UserLoginTask(username, password);
            mAuthTask.execute((Void) null);
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        // Clears the logged-in identity every time the login screen is created, so no earlier
        // session's user is left in Globals.
        Globals.LoggedUser_ID = "";
        Globals.LoggedUserName = "";

        // Set up the login form.
        mUserNameView = (EditText) findViewById(R.id.username);
        mUserNameView.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The base listener's onEditorAction runs first, and isEnter and text are then
                // read from it. Enter on a non-empty user name moves focus to the password;
                // returning true marks every editor action as handled, so the system's default
                // handling is skipped.
                super.onEditorAction(textView, id, keyEvent);
                if (isEnter && !text.isEmpty()) {
                    mPasswordView.requestFocus();
                }
                return true;
            }
        });

        mPasswordView= (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new Globals.TextViewOnEditorActionListenerDoOnEnter() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                super.onEditorAction(textView, id, keyEvent);
                // Enter on a non-empty password submits through attemptLogin, which applies the
                // same checks as the sign-in button.
                if (isEnter && !text.isEmpty()) {
                    attemptLogin();
                }
                return true;
            }
        });
        mPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
        try {
            // The label shows the installed versionName; if the package lookup fails it is left
            // blank instead.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            lblVersion.setText(String.format(getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            lblVersion.setText("");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show the DEMO label when connected to the demo server.
        TextView lblDEMO = (TextView) findViewById(R.id.lblDEMO);
        // This is an exact string comparison on Globals.API_URL, repeated on every resume, so
        // coming back from SettingsActivity with a changed URL updates the label.
        lblDEMO.setVisibility(Globals.API_URL.equals("https://ws.example:8443/SKLAD/SkladTerm/") ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getContentAreaLayoutId() { return R.layout.standard_content_login; }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final String mUserName;
        private final String mPassword;
        /**
         * Set only on success and changed from null to empty, because onPostExecute calls isEmpty
         * on both.
         */
        private String update_url;
        private String new_version;

        UserLoginTask(String userName, String password) {
            mUserName = userName;
            mPassword = password;
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute so the form is usable again.
            mAuthTask = null;
            showProgress(false);
        }

        @Override
        protected String doInBackground(Void... pars) {
            // An empty return value means success; any non-empty text is the message to show.
            String errorMessage = "";

            try {
                // Sends the current app versionName along with the credentials; if this call or
                // the package lookup throws, none of the assignments below run.
                Models.LoginResponse loginResponse = RESTConnection.login(mUserName, mPassword, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                // These Globals are written on the background thread before onPostExecute runs on
                // the UI thread, so the next screen finds them filled in.
                Globals.LoggedUser_ID = loginResponse.id;
                Globals.LoggedUserName = loginResponse.name.trim();
                update_url = loginResponse.update_url;
                if (update_url == null) {
                    update_url = "";
                }
                new_version = loginResponse.new_version;
                if (new_version == null) {
                    new_version = "";
                }
                Globals.VisibleModules = loginResponse.visible_modules;
                Globals.UserStore_ID = loginResponse.user_store_id;
                Globals.UserStoreCode = loginResponse.user_store_code;
                Globals.MainStore_ID = loginResponse.main_store_id;
                Globals.MainStoreCode = loginResponse.main_store_code;
                Globals.UserDivision_ID = loginResponse.user_division_id;
                Globals.UserDivisionCode = loginResponse.user_division_code;
                Globals.ConnectionName = loginResponse.connection_name;
                Globals.DefaultStore_ID = loginResponse.default_store_id;
                Globals.DefaultStoreCode = loginResponse.default_store_code;
                Globals.DefaultFirm_ID = loginResponse.default_firm_id;
                Globals.DefaultFirmName = loginResponse.default_firm_name;
                // Only a non-empty connection name is recorded as an analytics user property and
                // added to the Crashlytics log.
                if (!Globals.ConnectionName.isEmpty()) {
                    mFirebaseAnalytics.setUserProperty("connection_name", Globals.ConnectionName);
                    Crashlytics.log(String.format(getString(R.string.connection_name), Globals.ConnectionName));
                }
                Globals.ConnectionTimeout = loginResponse.connection_timeout;
                Globals.ConnectionTimeoutLong = loginResponse.connection_timeout_long;

                // Called last, after every session value including both timeouts is stored in
                // Globals.
                RESTConnection.resetConnection();

            } catch (Exception e) {

                if (e instanceof RESTConnection.BadCredentialsException) {
                    errorMessage = getString(R.string.error_incorrect_username_and_password);
                } else if (e instanceof RESTConnection.AuthorizationErrorException) {
                    errorMessage = getString(R.string.error_incorrect_username_and_password_for_api);
                }
                else {
                    // Other exceptions show their toString; for example an IOException with
                    // message "timeout" gives "java.io.IOException: timeout". Every message is
                    // also written to the log.
                    errorMessage += e.toString();
                }

                Log.e(Globals.LOG_TAG, errorMessage);
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            // Cleared first so a new attempt is possible whichever branch runs.
            mAuthTask = null;

            if (errorMessage.isEmpty()) {

                // update_url is read only on the success path, where doInBackground has already
                // replaced null with an empty string.
                if (update_url.isEmpty()) {
                    Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen so it is not left underneath the main
                    // menu.
                    finish();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(R.string.title_alert_update);
                    builder.setMessage(String.format(getString(R.string.message_alert_update), new_version));
                    // The dialog cannot be dismissed and has only the OK button; neither it nor
                    // its handler opens the main menu, so the user stays on this screen.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Opens update_url in whatever app handles ACTION_VIEW; when no
                                // app can, an error alert is shown instead.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
                                startActivity(browserIntent);

                            } catch (ActivityNotFoundException anfe) {
                                showAlert(getString(R.string.no_web_app_available), getString(R.string.error), false);
                            }
                        }
                    });
                    builder.show();
                }
            }
            else {
                // Every failure, including a wrong password, is shown on the user-name field,
                // which also takes focus.
                mUserNameView.setError(errorMessage);
                mUserNameView.requestFocus();
            }

            showProgress(false);
        }
    }

}
