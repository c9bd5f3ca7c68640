// Stand-in for Fabric's kit type (not served by any registry): the minimal base type that
// Fabric.with takes and Crashlytics extends. It has no members.
package io.fabric.sdk.android;

public abstract class Kit {
}
