/*
 * Drives IndoorLocationProvider end to end under Robolectric. run reads two system properties and
 * turns the Wi-Fi list into shadow scan results. It then calls locate, which registers a listener
 * and pumps the main looper until a callback fills a shared one-slot array. setScanResults must
 * run before locate so the request sees those results, and IndoorLocationProviderTest reuses all
 * three static helpers.
 */
package com.ericsson.android.indoormaps.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ericsson.android.indoormaps.location.IndoorLocationProvider.IndoorLocationListener;
import com.ericsson.android.indoormaps.location.IndoorLocationProvider.IndoorLocationRequestStatus;

/**
 * The calling app's part, on Robolectric's stand-in device: sets the scan results given in
 * -Dwifis (BSSID/SSID/LEVEL,...), requests a location with -DapiKey and prints what the listener
 * received. Started by the README's example command; left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationExample {

	@Test
	public void run() throws InterruptedException {
		wifiManager().setWifiEnabled(true);
		setScanResults(System.getProperty("wifis", ""));
		System.out.println(locate(System.getProperty("apiKey", "")));
	}

	static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static void setScanResults(String wifis) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String wifi : wifis.split(",")) {
			// An empty -Dwifis splits into a single empty string, and so does ",," between
			// entries; skipping them leaves the list empty instead of failing on fields[1].
			if (wifi.isEmpty()) continue;
			// Each entry needs three slash-separated fields: "00:1a:2b:00:02:01/lab/-60" gives
			// BSSID 00:1a:2b:00:02:01, SSID lab and level -60. Fewer fields throw
			// ArrayIndexOutOfBoundsException, and a non-numeric level throws
			// NumberFormatException.
			String[] fields = wifi.split("/");
			ScanResult result = new ScanResult();
			result.BSSID = fields[0];
			result.SSID = fields[1];
			result.level = Integer.parseInt(fields[2]);
			results.add(result);
		}
		shadowOf(wifiManager()).setScanResults(results);
	}

	/**
	 * Requests a location on the main looper and runs that looper until the listener is called.
	 * Returns "fix: latitude LAT longitude LON building B floor F accuracy A" or "STATUS: message".
	 */
	static String locate(String apiKey) throws InterruptedException {
		// A one-element array lets the anonymous listener store a string that the enclosing method
		// can read; a later callback overwrites an earlier one.
		final String[] received = new String[1];
		new IndoorLocationProvider().requestIndoorLocation(new IndoorLocationListener() {
			@Override
			public void onIndoorLocation(double lat, double lon, int building, int floor, int horizontalAccuracy) {
				received[0] = "fix: latitude " + lat + " longitude " + lon + " building " + building
						+ " floor " + floor + " accuracy " + horizontalAccuracy;
			}

			@Override
			public void onError(IndoorLocationRequestStatus status, String statusMessage) {
				received[0] = status + ": " + statusMessage;
			}
		}, RuntimeEnvironment.getApplication(), apiKey);
		// Waits at most 30 seconds; if neither callback arrives, null is returned, and run prints
		// "null".
		long deadline = System.currentTimeMillis() + 30000;
		while (received[0] == null && System.currentTimeMillis() < deadline) {
			// Runs the tasks queued on the main looper, where the listener can be called, and then
			// sleeps briefly before checking again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return received[0];
	}
}
