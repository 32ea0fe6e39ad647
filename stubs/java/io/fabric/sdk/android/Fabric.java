/*
 * Stand-in for Fabric, which can't be had here: with() keeps the kits it is given in memory and
 * marks Fabric initialized; the kits reach no server.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static volatile Fabric sSingleton;

    private final List<Kit> mKits;

    private Fabric(Kit... kits) {
        mKits = Arrays.asList(kits);
    }

    /**
     * As with the real Fabric, only the first call sets it up; later ones answer the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric(kits);
        }
        return sSingleton;
    }

    public static boolean isInitialized() {
        return sSingleton != null;
    }
}
