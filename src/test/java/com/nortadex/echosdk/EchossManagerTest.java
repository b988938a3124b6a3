/*
 * Drives EchossManager's licence check against the local VendorServer, whose auth reply lists no
 * app. Each test calls an init entry point, reads the request it sent from server.received, and
 * runs the reply on the main looper with awaitReply. It then compares the lines the listener
 * recorded in initResults. A registered state is reached only by registerApp or answer, which hand
 * DefaultHandler a crafted reply directly.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import stubs.VendorServer;

public class EchossManagerTest extends SdkTestCase {

	/**
	 * Builds an expected OnInitError line the way the listener formats it: the code, a space, then
	 * the current manager's text for that code.
	 */
	private static String message(String code) {
		return code + " " + EchossManager.getInstance().getMessage(code);
	}

	@Test
	public void initReachesTheServerWhichRefusesTheApp() throws Exception {
		EchossManager.initEchossLib(app, SERVICE_CODE, true, true, listener);

		VendorServer.Request request = request();
		assertEquals("/auth/auth/SB4010.action", request.path());
		Map<String, String> fields = request.fields();
		assertEquals("050001", fields.get("version"));
		assertTrue(fields.get("s").length() > 0 && fields.get("p").length() > 0 && fields.get("c").length() > 0);
		assertEquals("D", fields.get("sysGbn"));
		assertEquals("SA", fields.get("equipTyp"));
		assertEquals(SERVICE_CODE, fields.get("svcCd"));
		// Runs the reply on the main looper, and its empty rec list yields A002 with no OnInit.
		awaitReply();
		assertEquals(List.of(message("A002")), initResults);
	}

	@Test
	public void multiAuthEquipmentAndNoNetwork() throws Exception {
		EchossManager.initEchossMngrLib(app, SERVICE_CODE, true, false, listener);
		Map<String, String> fields = request().fields();
		assertEquals("MA", fields.get("equipTyp"));
		assertEquals("R", fields.get("sysGbn"));
		awaitReply();

		initResults.clear();
		// With both networks down, init reports A001 at once on the calling thread, before any
		// awaitReply, and posts nothing, so the poll below times out.
		setNetwork(false, false);
		EchossManager.initEchossLib(app, SERVICE_CODE, true, true, listener);
		assertEquals(List.of(message("A001")), initResults);
		assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void autoRetryTriesAgainUntilStopped() throws Exception {
		setNetwork(false, false);
		// 1000 is the wait before a retry: once the network is back and the main looper has idled
		// that long, a new auth request arrives.
		EchossManager.initEchossLibAutoRetry(app, SERVICE_CODE, true, true, listener, 1000);
		assertEquals(List.of(message("A001")), initResults);
		assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));

		setNetwork(true, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(SERVICE_CODE, request().fields().get("svcCd"));
		awaitReply();
		// The retry's refusal adds A002, and the earlier A001 is not reported again.
		assertEquals(List.of(message("A001"), message("A002")), initResults);

		// Port 1 is closed here, and outside the range a client's own port is taken from.
		System.setProperty("echoss.testServer", "http://127.0.0.1:1");
		// Nothing listens at this address, so each post fails in the network thread, and after
		// awaitReply runs the failure, another attempt is left scheduled on the main looper.
		EchossManager.initEchossLibAutoRetry(app, SERVICE_CODE, true, true, listener, 1000);
		awaitReply();
		assertFalse("a retry waits", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		awaitReply();
		assertFalse("another retry waits", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

		EchossManager.stopEchossLibAutoRetry();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		awaitReply();
		assertTrue("no retry after the stop", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		// The failed connections added no listener lines, so the list is the same as before the
		// unreachable address was set.
		assertEquals(List.of(message("A001"), message("A002")), initResults);
	}

	@Test
	public void registeredAppGetsOnInitAndTheServersSettings() throws Exception {
		// Settings arrive as strings or numbers: xdpi '320.5' is read as 320.5f, and ptnTyp '12'
		// enables patterns 1 and 2 but not 0 or 3.
		registerApp("{authProcDotCnt:4,xdpi:'320.5',ydpi:'321',expoMsg:'Press once more',ptnTyp:'12'}");

		// registerApp's real refusal records A002 first, then the crafted reply gives OnInit with
		// crdlUseTyp M and locUseTyp Y from the defaults.
		assertEquals(List.of(message("A002"), "OnInit M Y"), initResults);
		assertEquals(4, EchossManager.getAuthDotCount());
		assertEquals(320.5f, EchossManager.getXDpi(), 0f);
		assertEquals(321f, EchossManager.getYDpi(), 0f);
		assertEquals("Press once more", EchossManager.getInstance().getMessage("S001"));
		assertFalse(EchossManager.isPatternEnabled(0));
		assertTrue(EchossManager.isPatternEnabled(1) && EchossManager.isPatternEnabled(2));
		assertFalse(EchossManager.isPatternEnabled(3));

		// The first answer of a new manager replaces S001 before any message was read.
		setStatic("instance", null);
		// getInstance now builds a fresh manager, whose other messages, such as S002, keep their
		// default text.
		answer(registeredAnswer("{expoMsg:'Press once more'}"));
		assertEquals("Press once more", EchossManager.getInstance().getMessage("S001"));
		assertTrue(EchossManager.getInstance().getMessage("S002").startsWith("認証中"));
	}

	@Test
	public void excludedModelAndServerErrors() throws Exception {
		registerApp("{excptModlYn:'Y'}");
		// Index 0 holds registerApp's A002, and excptModlYn Y records A003 instead of OnInit, so
		// the next outcome below lands at index 2.
		assertEquals(message("A003"), initResults.get(1));
		HostStampView view = new HostStampView(app);
		stamp(view, 12);
		assertEquals(List.of("B002"), view.errors);

		// A resCd other than 0000 passes the server's own code and resMsg straight to OnInitError.
		answer(new JSONObject("{trxCd:'SB4010',resCd:'E101',resMsg:'unknown service'}"));
		assertEquals("E101 unknown service", initResults.get(2));
	}

	@Test
	public void stampsAreLoggedToTheServer() throws Exception {
		registerApp("{}");
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		EchossManager.setLoc(location);

		stamp(new HostStampView(app), 12);

		VendorServer.Request log = request();
		assertEquals("/log/log/SL0010.action", log.path());
		Map<String, String> fields = log.fields();
		assertEquals(SERVICE_CODE, fields.get("svcCd"));
		assertEquals(DEVICE_ID, fields.get("equipNo"));
		assertEquals("1", fields.get("tchTyp"));
		assertEquals("5", fields.get("inputDotCnt"));
		assertTrue(fields.get("tchDt").matches("\\d{8}") && fields.get("tchTm").matches("\\d{6}"));
		assertEquals("35.5", fields.get("lati"));
		assertEquals("139.25", fields.get("longti"));

		// With logTrsmDotCnt 6, a five-point stamp still reaches the view, but no log is posted.
		registerApp("{logTrsmDotCnt:6}");
		HostStampView view = new HostStampView(app);
		stamp(view, 12);
		assertEquals(1, view.stamps.size());
		assertNull("below logDotCount", server.received.poll(300, TimeUnit.MILLISECONDS));
	}
}
