package cz.dalrivan.skladovyterminal.base;

import android.app.Application;

import b.c.a.b.d_2;
import b.c.a.b.e;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.a_2;

import io.fabric.sdk.android.c_2;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        // Runs once per process before any activity is created, so this setup precedes the login
        // screen.
        super.onCreate();

        c_2.a(this, new Crashlytics());
        a_2.c().a(true);

        e config = new e.b_2(this).a();
        d_2.b().a(config);
    }
}
