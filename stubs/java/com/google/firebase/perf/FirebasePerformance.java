// Stand-in for Firebase Performance Monitoring (not served by any registry): it only remembers
// whether collection is enabled; nothing is measured or sent.
package com.google.firebase.perf;

public class FirebasePerformance {

    private static final FirebasePerformance instance = new FirebasePerformance();

    private boolean enabled;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
