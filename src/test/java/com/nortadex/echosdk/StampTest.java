/*
 * Tests what a stamp gives the host. The parameters handed to onStamp are decrypted and re-hashed
 * as the server would. Errors are checked for unregistered, offline, repeated and too-small
 * stamps, along with which touch events pass on to the view's own listener and the location
 * carried inside p. newView attaches each view to a live activity before stamping.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StampTest extends SdkTestCase {

	private Activity activity;

	@Before
	public void setUpActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HostStampView newView() {
		HostStampView view = new HostStampView(activity);
		activity.setContentView(view);
		return view;
	}

	private static Map<String, String> fields(List<NameValuePair> pairs) {
		Map<String, String> fields = new HashMap<>();
		for (NameValuePair pair : pairs) fields.put(pair.getName(), pair.getValue());
		return fields;
	}

	/** p decrypted as the server would: the key is the signature hash, padded to 16 characters. */
	private static String decrypt(String hex) throws Exception {
		// The key is the first 16 characters of the Base64 of the certificate's SHA digest, used
		// as AES-128 key bytes. DEFAULT only adds a trailing newline to this short value, so these
		// characters match the NO_WRAP form.
		String key = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(CERTIFICATE), Base64.DEFAULT).substring(0, 16);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		return new String(cipher.doFinal(data));
	}

	@Test
	public void stampGivesSignedParameters() throws Exception {
		registerApp("{}");
		HostStampView view = newView();
		ArrayList<NameValuePair> append = new ArrayList<>();
		append.add(new BasicNameValuePair("orderNo", "42"));
		view.setAppendData(append);

		stamp(view, 12);

		assertEquals(List.of(), view.errors);
		assertEquals(1, view.stamps.size());
		// One log line per event of the gesture; index 6 is the first pointer-up, which still
		// counts five pointers.
		assertEquals(11, view.logs.size());
		assertTrue(view.logs.get(0), view.logs.get(0).startsWith("e:[Down] Count:[1]"));
		assertTrue(view.logs.get(1), view.logs.get(1).startsWith("e:[Pointer Down] Count:[2]"));
		assertTrue(view.logs.get(6), view.logs.get(6).startsWith("e:[Pointer Up] Count:[5]"));
		List<NameValuePair> params = view.stamps.get(0);
		// The first four parameters are the signature fields, in this order, and the appended data
		// travels inside p.
		assertEquals("version s p c", params.get(0).getName() + " " + params.get(1).getName() + " "
				+ params.get(2).getName() + " " + params.get(3).getName());
		Map<String, String> signed = fields(params);
		assertEquals("050001", signed.get("version"));

		String plain = decrypt(signed.get("p"));
		// The plaintext of p starts with 13 digits, which s and c also hash, followed by the
		// form-encoded stamp fields with the appended pairs last.
		String date = plain.substring(0, 13);
		assertTrue(plain, date.matches("\\d{13}") && plain.substring(13).startsWith("modlNm="));
		assertTrue(plain, plain.contains("&p_x1=") && plain.contains("&s_5=") && plain.contains("&cl=2+020+D,"));
		assertTrue(plain, plain.contains("&equipNo=" + DEVICE_ID + "&svcCd=" + SERVICE_CODE + "&"));
		assertTrue(plain, plain.endsWith("&orderNo=42"));

		MessageDigest digest = MessageDigest.getInstance("SHA");
		// s is SHA over those 13 digits followed by the device id.
		byte[] s = digest.digest((date + DEVICE_ID).getBytes());
		assertEquals(Base64.encodeToString(s, Base64.NO_WRAP), signed.get("s"));
		// c chains one digest: the digits, the rest of the plaintext, the bytes of s, then the
		// version string. The digest call above reset it, so it starts clean.
		digest.update(date.getBytes());
		digest.update(plain.substring(13).getBytes());
		digest.update(s);
		assertEquals(Base64.encodeToString(digest.digest("050001".getBytes()), Base64.NO_WRAP), signed.get("c"));
	}

	@Test
	public void errorPaths() throws Exception {
		HostStampView view = newView();
		// No auth reply has marked the app valid yet, so the stamp reports B001.
		stamp(view, 12);
		assertEquals("not registered", List.of("B001"), view.errors);

		registerApp("{}");
		setNetwork(false, false);
		view = newView();
		stamp(view, 12);
		assertEquals("no network", List.of("S003"), view.errors);

		setNetwork(false, true);
		view = newView();
		stamp(view, 12);
		stamp(view, 12);
		// The second gesture follows the first at once on the same view, so it is refused with
		// S002 and only one stamp is delivered.
		assertEquals("within a second", List.of("S002"), view.errors);
		assertEquals(1, view.stamps.size());

		view = newView();
		// At 6 mm, neighbouring pointers are 2·6·sin 36° ≈ 7.05 mm apart, under the 8.42 mm
		// minimum, so the gesture is dropped with no error and no stamp.
		stamp(view, 6);
		assertEquals("closer than 8.42 mm", List.of(), view.errors);
		assertEquals(0, view.stamps.size());
	}

	/** The pointer counts of the events that the view hands on to its own touch handling. */
	private static List<Integer> handedOn(HostStampView view) {
		List<Integer> pointerCounts = new ArrayList<>();
		// The listener returns add's result, true, so each event it receives counts as consumed.
		view.setOnTouchListener((v, event) -> pointerCounts.add(event.getPointerCount()));
		stamp(view, 12);
		return pointerCounts;
	}

	@Test
	public void touchOptions() throws Exception {
		registerApp("{}");
		HostStampView view = newView();
		view.setInputStamp(false);
		assertEquals("no stamp input", List.of(1, 2, 3, 4, 5, 5, 5, 4, 3, 2, 1), handedOn(view));
		assertEquals(0, view.stamps.size());
		assertEquals(0, view.logs.size());

		view = newView();
		assertEquals("single touch", List.of(1), handedOn(view));
		view = newView();
		view.enableMultiTouch(true);
		// Multi-touch withholds the three five-pointer events and the final up, leaving counts 1
		// to 4 and back to 2, while a stamp is still delivered.
		assertEquals("multi-touch", List.of(1, 2, 3, 4, 4, 3, 2), handedOn(view));
		assertEquals(1, view.stamps.size());
	}

	@Test
	public void stampCarriesTheDevicesLocationWhileUpdatesRun() throws Exception {
		registerApp("{}");
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).setProviderEnabled(provider, false);
		}
		EchossManager.startUpdateLocation(app);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The first start ran with every provider off, and this second one runs with GPS and
		// network enabled; the stamp carries the fix reported after it.
		EchossManager.startUpdateLocation(app);
		report(locationManager, 35.6812, 139.7671);
		EchossManager.endUpdateLocation();
		// This fix is reported after endUpdateLocation, and the stamp still shows 35.6812,
		// 139.7671.
		report(locationManager, 1.5, 2.5);

		HostStampView view = newView();
		stamp(view, 12);
		Map<String, String> plain = new HashMap<>();
		for (String pair : decrypt(fields(view.stamps.get(0)).get("p")).split("&")) {
			plain.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		assertEquals("35.6812", plain.get("curLati"));
		assertEquals("139.7671", plain.get("curLongti"));
	}

	private static void report(LocationManager locationManager, double latitude, double longitude) {
		for (String provider : locationManager.getProviders(true)) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			shadowOf(locationManager).simulateLocation(location);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
