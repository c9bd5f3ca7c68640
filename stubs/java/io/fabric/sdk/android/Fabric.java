// Stand-in for Fabric (crash reporting set-up, not served by any registry): with() only logs
// which kits it was given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        Log.d("Fabric", "stand-in: " + kits.length + " kit(s), nothing is sent");
    }
}
