/*
 * Tracks whether the device has an active network connection, caching the answer in two public
 * flags. The answer is refreshed lazily on the first isConnected call, or whenever a connectivity
 * broadcast arrives. Each refresh passes the result to SyncEngine and RpcDispatch. A change to
 * connected also raises the SettingsManager connect-now flag.
 */
package com.renvorio.mdcoder.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.util.AppSingleton;
import com.zentedor.mdcoder.net.RpcDispatch;
import com.zentedor.mdcoder.util.Log;

public class ConnectionUtil extends BroadcastReceiver {

  /**
   * Stays false until updateNetworkState has run once; while it is false, both isConnected and any
   * received broadcast trigger a refresh.
   */
  public boolean stateKnown = false;

  public boolean connected = false;

  public ConnectionUtil() {

  }

  public boolean isConnected(Context context) {
    if (!stateKnown) {
      updateNetworkState(context);
    }
    return connected;
  }

  public final void updateNetworkState(Context context) {

    ConnectivityManager conMan = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    try {
      NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
      // Because connected starts false, the first refresh that finds a network counts as a change
      // and sets connect-now.
      boolean previousConnected = connected;
      if (activeInfo != null) {
        connected = activeInfo.isConnected();
      } else {
        connected = false;
      }
      if (connected != previousConnected) {
        if (connected) {
          AppSingleton.getInstance().getSettingsManager();
          if (!SettingsManager.isConnectNow()) {
            SettingsManager.setConnectNow(true);
          }
        }
      }
    } catch (SecurityException e) {
      // getActiveNetworkInfo throws this when the app lacks network-state permission; the device
      // is then treated as offline, and stateKnown is still set below.
      Log.debug("notifyNetworkState SecurityException: " + e.getMessage());
      connected = false;
    }
    stateKnown = true;
    // Pushed on every refresh, not only on change, so both receivers match this object after each
    // broadcast.
    SyncEngine.setConnected(connected);
    RpcDispatch.setConnected(connected);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.debug("MD Coder received event: " + intent.getAction());
    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || !stateKnown) {
      updateNetworkState(context);
    }
  }
}
