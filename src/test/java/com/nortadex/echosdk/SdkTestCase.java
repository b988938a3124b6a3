/*
 * Base for the SDK tests under Robolectric. Before each test it grants permissions, installs a
 * package signature, sets the device id and cell location, and turns Wi-Fi on. It also starts
 * VendorServer on a free port, points echoss.testServer at it, and resets EchossManager's static
 * flags and instance through reflection. Tests then drive the SDK with the init calls or
 * registerApp, wait for network replies with awaitReply, and stamp a HostStampView whose callbacks
 * record what the SDK delivered.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.VendorServer;

/**
 * The device as the SDK expects it (signing certificate, device id, permissions, network), the
 * vendor server's stand-in on this machine, and a host app's listener and stamp view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	static final String SERVICE_CODE = "SVC01";
	static final String DEVICE_ID = "356938035643809";
	static final byte[] CERTIFICATE = {48, -126, 1, 10, 2, 1, 3, 4, 5, 6, 7, 8};

	protected Application app;
	protected VendorServer server;
	/** What the host's OnEchossManagerListener got, one line a call. */
	protected final List<String> initResults = new ArrayList<>();
	protected final EchossManager.OnEchossManagerListener listener = new EchossManager.OnEchossManagerListener() {
		// Formats OnInit as "OnInit <credential> <location>", so "OnInit M Y" means crdlUseTyp M
		// and locUseTyp Y.
		public void OnInit(String credentialUseType, String locationUseType) {
			initResults.add("OnInit " + credentialUseType + " " + locationUseType);
		}

		public void OnInitError(String errorCode, String errorMessage) {
			initResults.add(errorCode + " " + errorMessage);
		}
	};

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// A single fixed certificate is installed as the package signature, and StampTest hashes
		// the same bytes to rebuild the key for p.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(CERTIFICATE) };
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(new GsmCellLocation());
		setNetwork(true, false);
		// Port 0 lets the system pick a free port, and the property then routes the SDK to it.
		server = VendorServer.start(0);
		System.setProperty("echoss.testServer", "http://127.0.0.1:" + server.port());
		// EchossManager's static state lives on between the tests of one sandbox.
		for (String name : new String[] { "appIdValid", "excludedModel", "autoRetry", "errorReported", "retryStopped" }) {
			setStatic(name, false);
		}
		// With instance null, the next getInstance builds a new manager with default messages and
		// settings.
		setStatic("instance", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void setStatic(String name, Object value) throws Exception {
		Field field = EchossManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	void setNetwork(boolean wifi, boolean mobile) {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// Each type's NetworkInfo is available but is connected only when its flag is set; NetTest
		// shows NetworkCheck accepts either one.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The next request the stand-in took. */
	VendorServer.Request request() throws InterruptedException {
		VendorServer.Request request = server.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the server", request);
		return request;
	}

	/** Waits for a network thread's reply to reach the main looper, and runs it. */
	static void awaitReply() throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// An idle main looper means no reply has been posted yet. Once the network thread's
		// message is queued, idle() runs everything due now, but not delayed tasks such as a
		// pending retry.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			if (System.nanoTime() > end) fail("no reply reached the main looper");
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers as a host app does: the stand-in refuses (A002), so the test's own call then
	 * hands DefaultHandler the answer a registered app would get, with these settings over the
	 * defaults.
	 */
	void registerApp(String settings) throws Exception {
		EchossManager.initEchossLib(app, SERVICE_CODE, true, true, listener);
		// Takes the auth request off server.received so that a test's later request() calls see
		// only new traffic.
		request();
		awaitReply();
		answer(registeredAnswer(settings));
	}

	/** The answer a registered app would get, with these settings over the defaults. */
	JSONObject registeredAnswer(String settings) throws Exception {
		// The crafted reply starts from these defaults, and each key in settings overwrites one of
		// them, so "{logTrsmDotCnt:6}" changes only that value.
		JSONObject inner = new JSONObject("{locUseTyp:'Y',crdlUseTyp:'M',xdpi:'0',ydpi:'0',ptnTyp:'0',tchDtectDotCnt:3,"
				+ "authProcDotCnt:5,logTrsmDotCnt:3,efectAplyDotCnt:3,excptModlYn:'N'}");
		// A rec entry naming this app's package, whereas the refusal VendorServer sends has an
		// empty rec.
		inner.put("rec", new org.json.JSONArray().put(new JSONObject().put("appId", app.getPackageName())));
		JSONObject extra = new JSONObject(settings);
		for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext();) {
			String key = keys.next();
			inner.put(key, extra.get(key));
		}
		return new JSONObject().put("trxCd", "SB4010").put("resCd", "0000").put("result", inner);
	}

	void answer(JSONObject result) {
		// Calls handleMessage directly on the test thread, so the reply takes effect
		// synchronously, with no NetworkThread or looper involved. The inner handler needs a
		// manager instance, so getInstance runs first.
		EchossManager.DefaultHandler handler = EchossManager.getInstance().new DefaultHandler();
		handler.handleMessage(Message.obtain(handler, 1, result));
	}

	/** A host app's stamp view that records what the SDK hands it. */
	static class HostStampView extends StampBaseView {
		final List<ArrayList<NameValuePair>> stamps = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		final List<String> logs = new ArrayList<>();

		HostStampView(Context context) {
			super(context);
			// The view uses the app's display metrics, the same dpi stampGesture converts with, so
			// both agree on millimetres.
			init(context.getResources().getDisplayMetrics());
		}

		@Override
		public void onStamp(ArrayList<NameValuePair> params) {
			stamps.add(params);
		}

		@Override
		public void onError(String errorCode, String errorMessage) {
			errors.add(errorCode);
		}

		@Override
		public void onLogData(String logList) {
			logs.add(logList);
		}
	}

	/**
	 * Five pointers put down one by one on a circle of the given radius (in mm on the display's
	 * dpi) around (150, 200) px, moved, held and lifted again.
	 */
	static List<MotionEvent> stampGesture(Context context, float radiusMm) {
		float xdpi = context.getResources().getDisplayMetrics().xdpi;
		float ydpi = context.getResources().getDisplayMetrics().ydpi;
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[5];
		for (int i = 0; i < 5; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			// Converts the radius from mm to px per axis as r / 25.4 inches times dpi; for
			// example, 12 mm at 160 dpi is about 75.6 px. Adjacent pointers on the pentagon are
			// 2r·sin 36° apart, about 14.1 mm for r = 12.
			coords[i].x = 150 + (float) Math.cos(i * 2 * Math.PI / 5) * radiusMm / 25.4f * xdpi;
			coords[i].y = 200 + (float) Math.sin(i * 2 * Math.PI / 5) * radiusMm / 25.4f * ydpi;
			coords[i].size = 0.1f;
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		long down = SystemClock.uptimeMillis();
		List<MotionEvent> events = new ArrayList<>();
		// Pointer count per event: four pointer-downs after the first down, one move with all
		// five, then pointer-ups down to the final up, 11 events in all.
		int[] counts = { 1, 2, 3, 4, 5, 5, 5, 4, 3, 2, 1 };
		for (int step = 0; step < counts.length; step++) {
			int count = counts[step];
			int action;
			// For a pointer down or up, the index packed into the action is the last pointer,
			// count - 1. For example, the first pointer-up has count 5 and lifts index 4 while the
			// event still lists five pointers.
			if (step == 0) action = MotionEvent.ACTION_DOWN;
			else if (step == counts.length - 1) action = MotionEvent.ACTION_UP;
			else if (step == 5) action = MotionEvent.ACTION_MOVE;
			else if (step < 5) action = MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			else action = MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			// Events are 20 ms apart from one down time, so the gesture spans 200 ms, and each
			// event takes the first count entries of the shared arrays.
			events.add(MotionEvent.obtain(down, down + step * 20L, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		return events;
	}

	static void stamp(HostStampView view, float radiusMm) {
		for (MotionEvent event : stampGesture(view.getContext(), radiusMm)) {
			view.dispatchTouchEvent(event);
		}
	}
}
