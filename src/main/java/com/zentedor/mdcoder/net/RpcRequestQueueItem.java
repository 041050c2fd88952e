/*
 * Plain holder for one queued RPC request's method name, type, parameters and result callback.
 */
package com.zentedor.mdcoder.net;

import java.util.Vector;

public class RpcRequestQueueItem {
	public String m_methodName;
	public String m_type;
	public Vector m_params;
	public RpcResultCallback m_callback;

	public boolean m_singleThread = false;

}
