/*
 * Turns Wi-Fi scan readings into a LocationFix by asking a positioning service. requestLocation
 * builds a JSON object with the API key and one entry per access point, and posts it form-encoded
 * over HTTP. It reads the reply body through readStream and maps the body's own code field either
 * to a filled fix or to an exception type, which the caller turns into an error status.
 */
package com.ericsson.android.indoormaps.location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PositionClient {
	public static LocationFix requestLocation(String bssids[], String ssids[],
			String rssi[], String apiKey)
			throws IllegalArgumentException, IOException, JSONException, HttpException, InvalidObjectException {
		LocationFix indoorLocation = null;
		
		// craft POST request
		JSONArray wifiArray = new JSONArray();
		// Indexes all three arrays by rssi.length, so bssids and ssids must be at least as long as
		// rssi; extra entries in them are ignored.
		for (int i = 0; i < rssi.length; i++){

			JSONObject wifi = new JSONObject();
			wifi.put("bssid", bssids[i]);
			wifi.put("ssid", ssids[i]);
			wifi.put("rssi", rssi[i]);
			wifiArray.put(wifi);
		}
		
		// The system property indoormaps.endpoint overrides the default service address.
		String endpoint = System.getProperty("indoormaps.endpoint", "https://positioning.example/open/v2/position");
		HttpClient client = new DefaultHttpClient();
		JSONObject postParams = new JSONObject();
		postParams.put("apiKey", apiKey);
		postParams.put("wifis", wifiArray);
		String json = postParams.toString();
		HttpPost request = new HttpPost(endpoint);
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		// The JSON text travels as the value of one form field named data, so the request body is
		// data= followed by the URL-encoded JSON.
		params.add(new BasicNameValuePair("data", json));

		request.setEntity(new UrlEncodedFormEntity(params));
		
		HttpResponse res = client.execute(request);
		
		StatusLine status = res.getStatusLine();
		
		// Any status line whose code is not -1 goes on to read the body; success or failure is
		// then decided by the JSON code field, not by the HTTP status.
		if (status.getStatusCode() != -1){
			InputStream data = res.getEntity().getContent();
			String responseString = readStream(data);
			client.getConnectionManager().shutdown();
						
			JSONObject o = new JSONObject(responseString);
			// The reply must carry an integer code and a string message, or getInt or getString
			// throws JSONException.
			int code = o.getInt("code");
			String message = o.getString("message");
			
			// For example, code 411 becomes InvalidObjectException, which the caller maps to
			// LOCATION_NOT_FOUND, while an unlisted code such as 404 falls to IOException.
			switch (code){
				case 200:
					// success, getData
					double longitude = o.getDouble("longitude");
					double latitude = o.getDouble("latitude");
					int buildingId = o.getInt("buildingID");
					int floorId = o.getInt("floorID");
					int horizontalAccuracy = o.getInt("horizontalAccuracy");
					
					indoorLocation = new LocationFix();
					indoorLocation.latitude = latitude;
					indoorLocation.longitude = longitude;
					indoorLocation.buildingId = buildingId;
					indoorLocation.floorId = floorId;
					indoorLocation.horizontalAccuracy = horizontalAccuracy;
					
					break;
				case 400:
				case 410:
				case 420:
				case 421:
				case 422:
				case 423:
					throw new IllegalArgumentException("No position could be calculated with given arguments: " + message);
				case 411:
				case 412:
					throw new InvalidObjectException("Could not calculate a correct location: " + message);
				case 500:
					 throw new HttpException("Server Error" + message);
				default:
					throw new IOException("Unknown error, please report a: " + message);
			}

		} else { // could not find server
			throw new IOException("Request for indoor location failed: " + status.getReasonPhrase());
		}
		
		// Only case 200 reaches this line, so the returned fix is never null.
		return indoorLocation;
	}

	// Reads the whole stream line by line and closes it afterwards.
	private static String readStream(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	    	while ((line = reader.readLine()) != null) {
	    		// Each line, including the last, gets a trailing newline, which JSON parsing
	    		// treats as whitespace. A read error is thrown on once the stream is closed.
	    		sb.append(line + "\n");
	    	}
	    } finally {
	    	try {
	    		is.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return sb.toString();
	}
}
