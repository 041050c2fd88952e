// Stand-in for Fabric's kit type (a crash-report service, shut down).
package io.fabric.sdk.android;

public abstract class Kit {
}
