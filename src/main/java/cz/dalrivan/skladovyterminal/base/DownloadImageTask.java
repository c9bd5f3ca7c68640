/*
 * Loads one image from a URL on a background thread through the shared Universal Image Loader
 * instance and puts it into an ImageView on the UI thread. If loading throws, it can show the
 * error text as an alert on the activity instead. The view and activity are held by weak
 * references, and onPostExecute checks for null before using either.
 */
package cz.dalrivan.skladovyterminal.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalrivan.skladovyterminal.R;

import java.lang.ref.WeakReference;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak references let the view and activity be collected while the load runs; a collected one
     * is simply skipped.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final WeakReference<BaseScreenActivity> contextRef;
    private final boolean showError;
    private String mImageLoadError;

    public DownloadImageTask(ImageView imageView, BaseScreenActivity baseScreenActivity, boolean showError) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.contextRef = new WeakReference<>(baseScreenActivity);
        this.showError = showError;
    }

    /**
     * Only the first URL is used. An exception is stored as text in mImageLoadError for
     * onPostExecute to act on, and a null bitmap is returned.
     */
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        mImageLoadError = "";
        Bitmap bitmap = null;
        try {
            bitmap = ImageLoader.getInstance().loadImageSync(urlDisplay);
        } catch (Exception e) {
            mImageLoadError = e.toString();
            Log.e("Error", mImageLoadError);
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // Success is judged only by the missing error text, so a null bitmap returned without an
        // exception still replaces the view's image, and the tag is set to "1" either way.
        if (mImageLoadError.isEmpty()) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(result);
                imageView.setTag("1");
            }
        } else {
            BaseScreenActivity baseScreenActivity = contextRef.get();
            // With showError false, load errors are dropped silently after being logged.
            if (showError && baseScreenActivity != null) {
                baseScreenActivity.showAlert(mImageLoadError, baseScreenActivity.getString(R.string.error), false);
            }
        }
    }
}
