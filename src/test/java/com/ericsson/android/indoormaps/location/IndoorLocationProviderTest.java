/*
 * Starts the Python positioning stub once per class and points every test at it through the
 * indoormaps.endpoint system property. Each test then checks one outcome of
 * IndoorLocationExample.locate: a fix between two known access points, or the error status for
 * Wi-Fi off, an empty key, an unknown access point, a non-JSON reply or a closed port. Tests that
 * overwrite the endpoint rely on setUp restoring it before the next test.
 */
package com.ericsson.android.indoormaps.location;

import static com.ericsson.android.indoormaps.location.IndoorLocationExample.locate;
import static com.ericsson.android.indoormaps.location.IndoorLocationExample.setScanResults;
import static com.ericsson.android.indoormaps.location.IndoorLocationExample.wifiManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the calling app's part of IndoorLocationExample against stubs/positioning_server.py,
 * started here on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationProviderTest {

	private static Process server;
	private static String endpoint;

	@BeforeClass
	public static void startServer() throws Exception {
		// The argument 0 is passed to the script, and stderr is discarded. readLine blocks until
		// the server prints its first stdout line, which is kept as the base endpoint URL.
		server = new ProcessBuilder("python3", "stubs/positioning_server.py", "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		endpoint = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUp() {
		// Set before every test because two tests replace it with a different URL.
		System.setProperty("indoormaps.endpoint", endpoint);
		wifiManager().setWifiEnabled(true);
	}

	@Test
	public void knownAccessPointsGiveTheirBuildingFloorAndAPositionBetweenThem() throws Exception {
		// (59.40400, 17.95500) and (59.40430, 17.95560), building 1, floor 2
		setScanResults("00:1a:2b:00:02:01/lab/-60,00:1a:2b:00:02:02/hall/-70");
		// Splitting "fix: latitude LAT longitude LON building B floor F accuracy A" on spaces puts
		// "fix:" at index 0, latitude at 2, longitude at 4, building at 6, floor at 8 and accuracy
		// at 10.
		String[] fix = locate("KEY").split(" ");
		assertEquals("fix:", fix[0]);
		double lat = Double.parseDouble(fix[2]);
		double lon = Double.parseDouble(fix[4]);
		// Strict bounds: the fix must lie strictly between the two access-point positions, not on
		// either one.
		assertTrue(lat > 59.40400 && lat < 59.40430);
		assertTrue(lon > 17.95500 && lon < 17.95560);
		assertEquals("1", fix[6]);
		assertEquals("2", fix[8]);
		assertTrue(Integer.parseInt(fix[10]) > 0);
	}

	@Test
	public void wifiOffGivesWifiNotEnabled() throws Exception {
		wifiManager().setWifiEnabled(false);
		setScanResults("00:1a:2b:00:02:01/lab/-60");
		assertTrue(locate("KEY").startsWith("WIFI_NOT_ENABLED: "));
	}

	@Test
	public void serviceRepliesGiveTheirStatus() throws Exception {
		setScanResults("00:1a:2b:00:02:01/lab/-60");
		// The same scan with an empty API key must give ILLEGAL_ARGUMENTS.
		assertTrue(locate("").startsWith("ILLEGAL_ARGUMENTS: "));
		setScanResults("ff:ff:ff:ff:ff:ff/elsewhere/-50");
		assertTrue(locate("KEY").startsWith("LOCATION_NOT_FOUND: "));
	}

	@Test
	public void aReplyThatIsNotJsonGivesParsingError() throws Exception {
		System.setProperty("indoormaps.endpoint", endpoint + "/unknown");
		setScanResults("00:1a:2b:00:02:01/lab/-60");
		assertTrue(locate("KEY").startsWith("PARSING_ERROR: "));
	}

	@Test
	public void nothingListeningGivesServerError() throws Exception {
		int port;
		// Binding port 0 takes a free port, and closing the socket right away leaves that port
		// with nothing listening, so the request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("indoormaps.endpoint", "http://127.0.0.1:" + port + "/open/v2/position");
		setScanResults("00:1a:2b:00:02:01/lab/-60");
		assertTrue(locate("KEY").startsWith("SERVER_ERROR: "));
	}
}
