/*
 * Wraps a Hessian client that connect creates for a URL, invoke calls remote methods through, and
 * disconnect drops.
 */
package com.zentedor.mdcoder.net;

import hessian.client.HessianClient;

import java.util.Vector;

public final class HessianWrapper extends BaseRpcWrapper {

	public HessianClient client = null;

	public HessianWrapper() {
		client = null;
	}

	public void connect(String url) {
		client = new HessianClient(url);
	}

	/**
	 * Returns null without a call when not connected, and sends "GetLoginSession" under the name
	 * "GetLoginSession__2".
	 */
	public Object invoke(String methodName, Vector args) throws Exception {

		Object result = null;

		if (client != null) {
			String hessianMethodName = methodName;

			if (methodName.equals("GetLoginSession"))
				hessianMethodName = "GetLoginSession__2";

			result = client.call(hessianMethodName, args);
		}

		return result;
	}

	public void disconnect() {
		client = null;
	}
}
