/*
 * Receives each RPC reply with its method, type, error status and result map, and supplies the
 * session for requests.
 */
package com.zentedor.mdcoder.net;

import java.util.Map;

public interface RpcResultCallback {

	public void rpcResultCallback(String method, String type, RpcErrorStatus errorStatus, Map resultHashtable)
	        throws Exception;

	public String getSession();

}
