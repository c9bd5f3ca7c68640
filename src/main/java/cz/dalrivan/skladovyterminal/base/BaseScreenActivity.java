/*
 * Gives every screen a shared frame: a toolbar, a content panel with a progress overlay, an
 * optional floating button, and helpers for alerts, snackbars, toasts and REST failures. onCreate
 * inflates the common layout and places the subclass's own layout, chosen by
 * getContentAreaLayoutId, inside the content panel. Subclasses tune the frame by overriding
 * hasToolbarScrolling and isFloatingActionButtonVisible. Shared Globals state is restored at the
 * end of onCreate and saved in onPause. The screen title comes from the launching intent or from
 * saved state, and is written back to that state on rotation.
 */
package cz.dalrivan.skladovyterminal.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dalrivan.skladovyterminal.R;

import retrofit2.Call;

public abstract class BaseScreenActivity extends AppCompatActivity {
    /**
     * Window background colour read at the end of onCreate; stays 0 until then.
     */
    protected int bkColorOriginal;
    protected FloatingActionButton fab;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected View mFormView;
    protected View mProgressView;
    private String mTitle;
    /**
     * Only the latest snackbar and toast are kept, so a new message can cancel the one still on
     * screen instead of queuing behind it.
     */
    private Snackbar snackbar = null;
    private Toast toast = null;

    public BaseScreenActivity() {
        bkColorOriginal = 0;
    }

    /**
     * Anchored to mFormView, so this works only after onCreate has found that view. The text is
     * forced to white and, from Lollipop on, the background is tinted with the primary colour.
     */
    private void snackbarInternal(String text) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(mFormView, text, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView txt = (TextView) view.findViewById(R.id.snackbar_text);
        txt.setTextColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
        }

        snackbar.show();
    }

    private void toastInternal(String text) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    protected abstract int getContentAreaLayoutId();

    /**
     * With no focused view, a new unattached View supplies the window token. The hide call is
     * skipped if the input service is unavailable.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected boolean hasToolbarScrolling() {
        return false;
    }

    protected boolean isFloatingActionButtonVisible() {
        return false;
    }

    /**
     * The order matters: the base layout must be set before any findViewById, and the subclass
     * content must be added to pnContent before subclass onCreate code looks up its views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standard_activity_base_screen);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);

        // The cast holds only while the toolbar sits inside an AppBarLayout. SCROLL with
        // ENTER_ALWAYS lets the bar scroll away with the content and come back on any upward
        // scroll.
        if (this.hasToolbarScrolling()) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) tb.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }

        setSupportActionBar(tb);

        mProgressView = findViewById(R.id.progress);
        mFormView = findViewById(R.id.pnContent);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        if (isFloatingActionButtonVisible())
            fab.setVisibility(View.VISIBLE);
        else
            fab.setVisibility(View.GONE);

        // Returning 0 means no extra content. Inflating against mFormView gives correct layout
        // params, and attachToRoot=false plus addView at index 0 places the content before the
        // panel's existing children.
        if (this.getContentAreaLayoutId() != 0) {
            View contentView = LayoutInflater.from(this).inflate(this.getContentAreaLayoutId(), (ViewGroup) mFormView, false);

            ((ViewGroup) mFormView).addView(contentView, 0);
        }

        if (getIntent().getExtras() != null) {
            mTitle = getIntent().getExtras().getString(Globals.INTENT_PARAM_ACTIVITY_TITLE);
        }

        // A saved title overrides the intent extra, so the title survives a rotation even if it
        // was changed after launch.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("ACTIVITY_TITLE");
        }

        if (mTitle != null) {
            this.setTitle(mTitle);
        }

        tb.setSubtitle(Globals.LoggedUserName);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // The cast assumes the window background is a plain colour; any other drawable throws
        // here.
        bkColorOriginal = ((ColorDrawable) this.getWindow().getDecorView().getBackground()).getColor();

        Globals.restoreGlobalVariables(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);

        return true;
    }

    /**
     * The support item asks for confirmation first. It then launches the support package if
     * installed, otherwise it opens that package's store page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_support) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.title_alert_support);
            builder.setMessage(R.string.message_alert_support);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Globals.isPackageInstalled(BaseScreenActivity.this, Globals.PACKAGE_NAME_TEAMVIEWER)) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(Globals.PACKAGE_NAME_TEAMVIEWER);
                        startActivity(launchIntent);
                    } else {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.GOOGLE_PLAY_URL + Globals.PACKAGE_NAME_TEAMVIEWER));
                        startActivity(storeIntent);
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();

        Globals.saveGlobalVariables(this);
    }

    /**
     * Shared error path for Retrofit callbacks. It hides the progress overlay, reports the
     * throwable to Crashlytics and logcat, and shows its text in an alert with the warning sound.
     * If bCloseActivity is true, the screen finishes when OK is pressed.
     */
    public void onRESTFailure(Call<?> call, Throwable t, boolean bCloseActivity) {
        showProgress(false);

        Crashlytics.logException(t);

        Log.e(Globals.LOG_TAG, t.toString());
        t.printStackTrace();

        showAlert(t.toString(), getString(R.string.error), bCloseActivity);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ACTIVITY_TITLE", mTitle);
    }

    /**
     * Returns silently while the activity is finishing, so a late callback does not try to show a
     * dialog on a closing window. The progress view is hidden before the dialog appears, so a
     * failed load does not leave the spinner over it.
     */
    protected void showAlert(String msg, String caption, final boolean bCloseActivity, boolean bPlaySound) {
        if (isFinishing()) {
            return;
        }

        if (bPlaySound) {
            new PlaySoundTask().execute(null, null, null);
        }

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(caption);
        alert.setMessage(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (bCloseActivity) {
                    BaseScreenActivity.this.finish();
                }
            }
        });
        alert.setIcon(R.mipmap.ic_launcher);

        mProgressView.setVisibility(View.GONE);
        alert.show();
    }

    /**
     * Form and progress views swap places: their visibility changes at once, alpha fades over the
     * system's short animation time, and each end listener sets the final visibility again. Before
     * HONEYCOMB_MR2 only the visibility is switched.
     */
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * bUseToast picks a Toast; otherwise a snackbar over the content panel is shown.
     */
    protected void toast(String txt, boolean bUseToast) {
        if (bUseToast) {
            toastInternal(txt);
        } else {
            snackbarInternal(txt);
        }
    }

    /**
     * Resource-string shortcut that always uses a snackbar.
     */
    protected void toast(int resourceId) {
        toast(getString(resourceId), false);
    }

    protected void toast(int resourceId, boolean bUseToast) {
        toast(getString(resourceId), bUseToast);
    }

    /**
     * Default alert variant, which always plays the warning sound.
     */
    public void showAlert(String msg, String caption, boolean bCloseActivity) {
        showAlert(msg, caption, bCloseActivity, true);
    }

    /**
     * Plays two short tones on a background thread, so the alert sound does not block the UI
     * thread.
     */
    private class PlaySoundTask extends AsyncTask<Void, Void, Void> {
        private PlaySoundTask() {
        }

        protected Void doInBackground(Void... voids) {
            // Uses the alarm stream at full volume so the sound is audible even when media volume
            // is low.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(ToneGenerator.TONE_DTMF_D, 100);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            toneGen.startTone(ToneGenerator.TONE_DTMF_S, 100);
            // The generator's native resources are freed once the second tone has played.
            SystemClock.sleep(100);
            toneGen.release();
            return null;
        }
    }
}
