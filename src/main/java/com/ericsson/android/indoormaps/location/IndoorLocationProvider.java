package com.ericsson.android.indoormaps.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;

/**
 * Provides estimated indoor location based on Wi-Fi access points.
 *
 */
public class IndoorLocationProvider implements Handler.Callback {
	
	public enum IndoorLocationRequestStatus {
		WIFI_NOT_ENABLED,
		LOCATION_NOT_FOUND,
		UNKNOWN,
		WIFI_SCAN_RESULTS_EMPTY,
		SERVER_ERROR,
		ILLEGAL_ARGUMENTS,
		PARSING_ERROR
	}
	
	private final Handler handler;
	
	private IndoorLocationListener listener;

	/**
	 * Creates an IndoorLocationProvider for estimating user location in indoor scenarios.
	 */
	public IndoorLocationProvider() {
		// The Handler binds to the looper of the constructing thread, so that thread needs a
		// looper, and both listener callbacks run on it.
		this.handler = new Handler(this);
	}
	
	
	
	/**
	 * Requests the location based on the current Wi-Fi scan results started in a separate thread.
	 * When result is available, either via success or error, the listener is called.
	 * The call is a non-blocking call. 
	 * 
	 * @param listener The listener for getting results.
	 * @param context Android context, e.g. the application.
	 * @param apiKey The API key sent with the position request.
	 */
	public void requestIndoorLocation(IndoorLocationListener listener, Context context, String apiKey) {
		// Every running request reports to the listener from the latest call, so an earlier
		// listener gets nothing once it is replaced.
		this.listener = listener;
		// start location task
		Thread t = new Thread(new LocationTask(handler, context, apiKey));
		t.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		
		switch (msg.what){
		case 0:
			// success
			double lat = data.getDouble("key_lat");
			double lon = data.getDouble("key_lon");
			int building = data.getInt("key_building");
			int floorId = data.getInt("key_floor_id");
			int horizontalAccuracy = data.getInt("key_horizontal_accuracy");
			listener.onIndoorLocation(lat, lon, building, floorId, horizontalAccuracy);
			break;
		case 1:
			// error
			String message = data.getString("key_status_message");
			// The keys and the codes 0 (success) and 1 (error) must match those written by
			// LocationTask.
			IndoorLocationRequestStatus status = (IndoorLocationRequestStatus) data.getSerializable("key_status");
			listener.onError(status, message);
			break;
		}
		// Returning false lets the Handler fall through to its own handleMessage.
		return false;
	}
	
	/**
	 * Lists functions available for receiving intermediate results from a request made via {@link IndoorLocationProvider#requestIndoorLocation}.
	 */
	public interface IndoorLocationListener {
		/**
		 * When a location has been fetched (successful request), this callback will be invoked and provide the location as arguments.
		 * 
		 * @param lat The returned latitude.
		 * @param lon The returned longitude. 
		 * @param building The building ID calculated to contain the returned position.
		 * @param floor The floor ID calculated to contain the returned position.
		 * @param horizontalAccuracy The accuracy of the returned position.
		 */
		public void onIndoorLocation(double lat, double lon, int building, int floor, int horizontalAccuracy);

		/**
		 * If any error occurs while trying to calculate the position, this function will be called and provide the error details.
		 * 
		 * @param status The status of the lookup.
		 * @param statusMessage String message accompanying the error code.
		 */
		public void onError(IndoorLocationRequestStatus status, String statusMessage);
	}
	
	
	/**
	 * Runs off the constructing thread and reports only through the handler, never calling the
	 * listener directly.
	 */
	private final class LocationTask implements Runnable {

		private final Handler handler;
		private final Context context;
		private final String apiKey;

		public LocationTask(Handler handler, Context context, String apiKey) {
			this.handler = handler;
			this.context = context;
			this.apiKey = apiKey;
		}

		@Override
		public final void run() {
			IndoorLocationRequestStatus status = IndoorLocationRequestStatus.UNKNOWN;

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Without Wi-Fi enabled, no request is sent and the error is reported at once.
			if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
				sendError(IndoorLocationRequestStatus.WIFI_NOT_ENABLED, "Wi-Fi not enabled. Please enable Wi-Fi and try again");
				return;
			}

			try{
				LocationFix fix = null;
				// a potentially long operation is performed
				List<ScanResult> results = wifiManager.getScanResults();
				// These are the results of the latest system scan; no new scan is started here. An
				// empty list still sends a request with no access points.
				if (results == null){
					status = IndoorLocationRequestStatus.WIFI_SCAN_RESULTS_EMPTY;
				} else {
					// The three arrays are parallel, so index i describes one access point. The
					// signal level is sent as text, e.g. -67 dBm becomes "-67".
					String[] bssids = new String[results.size()];
					String[] ssids = new String[results.size()];
					String[] rssi = new String[results.size()];
					for (int i = 0; i < results.size(); i++) {
						ScanResult scanResult = results.get(i);
						bssids[i] = scanResult.BSSID;
						ssids[i] = scanResult.SSID;
						rssi[i] = String.valueOf(scanResult.level);
					}
					fix = PositionClient.requestLocation(bssids, ssids, rssi, apiKey);
				}

				if (fix != null){
					// success
					Message msg = Message.obtain();
					Bundle data = msg.getData();

					data.putDouble("key_lat", fix.latitude);
					data.putDouble("key_lon", fix.longitude);
					data.putInt("key_building", fix.buildingId);
					data.putInt("key_floor_id", fix.floorId);
					data.putInt("key_horizontal_accuracy", fix.horizontalAccuracy);

					msg.what = 0;
					this.handler.sendMessage(msg);
				} else {
					// requestLocation either returns a fix or throws, so this branch is reached
					// only when the scan list was null, and status is WIFI_SCAN_RESULTS_EMPTY.
					sendError(status, "Could not find a location");
				}
				
			} catch(InvalidObjectException e) {
				// InvalidObjectException is a subclass of IOException, so this catch must stay
				// ahead of the IOException one.
				sendError(IndoorLocationRequestStatus.LOCATION_NOT_FOUND, e.getMessage());
			} catch (IOException e) {
				// Covers network failures and server codes not listed in PositionClient.
				sendError(IndoorLocationRequestStatus.SERVER_ERROR, e.getMessage());
			} catch (IllegalArgumentException e) {
				sendError(IndoorLocationRequestStatus.ILLEGAL_ARGUMENTS, e.getMessage());
			} catch (JSONException e) {
				sendError(IndoorLocationRequestStatus.PARSING_ERROR, e.getMessage());
			} catch (HttpException e) {
				sendError(IndoorLocationRequestStatus.SERVER_ERROR, e.getMessage());
			} 
		}

		/**
		 * Sends a (failure) message to the handler.
		 */
		private void sendError(IndoorLocationRequestStatus status,
				String message) {
			Message msg;
			Bundle data;
			msg = this.handler.obtainMessage();
			msg.what = 1;					
			data = msg.getData();
			data.putSerializable("key_status", status);
			data.putString("key_status_message", message);
			
			this.handler.sendMessage(msg);
		}
	}
}
