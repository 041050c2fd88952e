/*
 * Keeps one fused-location client and the last known coordinates in static fields, so every screen
 * that extends this class shares them. initializeGps builds the client only when the
 * GPS-selected-locations setting is on and no client exists yet. triggerGpsPing connects it, and
 * onConnected reads the last known location, stores it and disconnects, so each ping gives a
 * single reading. Ping does nothing until initializeGps has built a client.
 * handleGPSEnableLocation then uses the stored coordinates to overwrite a LocationPosRoom's
 * location and pos with the nearest known location.
 */
package com.renvorio.mdcoder.ui.screen;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.renvorio.mdcoder.dao.model.LocationPosRoom;
import com.renvorio.mdcoder.util.LocationUtil;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.util.Log;

public class GpsAwareScreen extends RpcAwareScreen implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static GoogleApiClient googleApiClient;
	public static double latitude;
	public static double longitude;
	public static boolean gpsReceived = false;

	public void handleGPSEnableLocation(LocationPosRoom locationPosRoom) {
		// Without a usable fix the room keeps whatever location and pos it already had.
		if (hasValidGeoCoordinate()) {
			Location location = LocationUtil.getNearestLocationForGeoLocation(latitude, longitude);
			if(location != null) {
				//Override any selected locations and pos's
				locationPosRoom.setLocation(location.getDesc());
				locationPosRoom.setPos(location.getPosCode());
			}
		}
	}

	public boolean hasValidGeoCoordinate() {
		boolean validCoordinate = false;
		// A coordinate of exactly zero counts as no fix. For example, latitude 0.0 with longitude
		// 12.5 is rejected.
		if (settingsManager.isEnableGpsSelectedLocations() &&
				gpsReceived &&
				latitude != 0 &&
				longitude != 0) {
			validCoordinate = true;
		}
		return validCoordinate;
	}

	public boolean initializeGps() {
		boolean initialized = false;
		if (settingsManager.isEnableGpsSelectedLocations()) {
			// The client is built only when none exists, so this returns true only on the call
			// that created it.
			if (googleApiClient == null) {
				googleApiClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.build();
				initialized = true;
			}
		}
		return initialized;
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			if (settingsManager.isEnableGpsSelectedLocations()) {
				FusedLocationProviderApi locationProviderApi = LocationServices.FusedLocationApi;
                // getLastLocation can return null when no fix is cached; the earlier coordinates
                // and gpsReceived then stay as they were.
                android.location.Location location = locationProviderApi.getLastLocation(googleApiClient);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					gpsReceived = true;
					Log.debug("Coordinates Received Latitude: " + latitude + " Longitude: " + longitude);
				}
				// Disconnecting right after the read makes the next triggerGpsPing connect again
				// and fetch a fresh location.
				if (googleApiClient != null && googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }

			}
		} catch (SecurityException sE) {
            // A SecurityException, thrown when location permission is missing, is only printed and
            // leaves the stored coordinates unchanged.
            sE.printStackTrace();
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.debug("Connection Failed");
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.debug("Connection Suspended");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The client is static, so teardown is limited to a screen whose callbacks are registered
		// on it. Setting the field to null lets a later initializeGps build a new client.
		if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		super.onDestroy();
	}

	public void triggerGpsPing() {
		if (settingsManager.isEnableGpsSelectedLocations()) {
			// A client that is already connected is left alone, because the read it started is
			// still pending.
			if (googleApiClient != null && !googleApiClient.isConnected()) {
				googleApiClient.connect();
			}
		}
	}

}
