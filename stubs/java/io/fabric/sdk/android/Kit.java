/*
 * Stand-in for Fabric's Kit (Fabric is a crash-report service, not reachable here): the base type
 * of what Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
