/*
 * Empty abstract base type that HessianWrapper extends.
 */
package com.zentedor.mdcoder.net;

public abstract class BaseRpcWrapper {
}
