/*
 * Stand-in for Fabric's Kit, which can't be had here: a component Fabric.with starts
 * (Crashlytics is one).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
