/*
 * Sets up app-wide crash reporting with Crashlytics through Fabric, turns on Firebase Performance
 * collection and initializes the Universal Image Loader singleton with default settings, once per
 * process before any activity starts.
 */
package cz.dalrivan.skladovyterminal.base;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
    }
}
