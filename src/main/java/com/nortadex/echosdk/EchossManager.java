/*
 * Authenticates the host app against a remote SDK server and keeps the results that the rest of
 * the SDK reads: whether the app id is valid, whether the device model is excluded, which patterns
 * are enabled, the dot-count thresholds, the DPI values and the message texts. The flow runs from
 * an init entry point to initLib, which gathers cell and signature data, then to requestAuth and a
 * NetworkThread, and back through DefaultHandler. DefaultHandler parses the reply into static
 * fields and reports to the listener through OnInit or OnInitError. Most configuration is static
 * and shared by every caller. Per-instance state (device id, last location, bitmap cache) lives in
 * a lazily created singleton. The class also sends touch logs with device, cell and location data,
 * and loads images for the SDK's views.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;
import android.widget.ImageView;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply data and settings live in static fields, so a later init overwrites what an earlier one
 * set. The device id, location and bitmap cache belong to the single instance returned by
 * getInstance.
 */
@SuppressWarnings("deprecation")
public class EchossManager {
	protected static boolean debugMode = false;
	private static boolean encryptRequests = true;	// 전송 데이터 암호화 (기본 true)
	protected static boolean autoStart = true;		// SDK 실행(기본 true)
	
	/**
	 * Built lazily on the first getMessage call. DefaultHandler may replace the S001 entry with
	 * text sent by the server.
	 */
	private HashMap<String, String> messages = null;
	/**
	 * Returns the text for a code such as "A001". Any unknown key returns "" rather than null, so
	 * callers can show the result directly.
	 */
	protected final String getMessage(String key) {
		if (messages == null) {
			messages = new HashMap<String, String>();
			messages.put("A001", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
			messages.put("A002", "App IDが正しくないため SDKはご利用いただけません。初期化を実施し、再度お試しください。");
			messages.put("A003", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
			
			messages.put("S001", "正確な承認のために再入力が必要です 改めて押してください。");
			messages.put("S002", "認証中です。結果を確認した後スタンプをください。");
			messages.put("S003", "ネットワーク状態が不安定です。ネットワーク状態を再確認し再度試してください。");
			
			messages.put("B001", "SDKが正常に初期化されず、SDK使用できません。");
			messages.put("B002", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
		}
		String message = messages.get(key);
		return (message == null) ? "" : message;
	}

	/**
	 * Picks which host table getAuthUrl and sendLogRequest use. "nationJapan" and "nationChina"
	 * have their own tables, and any other value falls to the last table.
	 */
	private static String nation = "nationJapan";			// 국가선택(중국 및 일본 사용시만)
	private static String sdkVersion = "050001";
	private static boolean isDevSystem = true;
	private static boolean isMultiAuthEquip = false;		//멀티인증장비 대상여부
	
	protected static int defaultDotCount = 5;
	/**
	 * Becomes true only when the auth reply lists this app's package name and does not mark the
	 * model as excluded. A network failure reported to DefaultHandler resets it to false.
	 */
	private static boolean appIdValid = false;
	private static String locationUseType = "X";
	private static String credentialUseType = "X";
	private static boolean excludedModel = false;			// SDK 사용 제한 단말 여부
	
	
	/**
	 * Device 정보 수집
	 */
	protected static String mcc = "";
	/**
	 * The mcc and mnc fields come from the network operator in initLib. The others are set by
	 * updateCellInfo. All of them are sent as text with every touch log.
	 */
	protected static String mnc = "";
	protected static String cellId = "";
	protected static String lac = "";
	protected static String networkType = "";
	/**
	 * The CDMA fields are only written when the cell is CDMA, and the GSM fields only when it is
	 * GSM. A value from an earlier reading of the other type therefore stays in place.
	 */
	protected static String baseStationId = "";
	protected static String cdmaLatitude = "";
	protected static String cdmaLongitude = "";
	private static boolean cellListening = false;	// the cell listener is registered once

	protected static int patternCount = 5;
	/**
	 * Sized from patternCount when the class loads, so changing patternCount later does not resize
	 * the array. Only pattern 0 is on until a ptnTyp reply sets the flags.
	 */
	private static boolean[] patternFlags = new boolean[patternCount];
	/**
	 * A pattern at or above patternCount reports false instead of indexing past the array. A
	 * negative pattern still throws ArrayIndexOutOfBoundsException.
	 */
	protected static boolean isPatternEnabled(int pattern) {
		return (pattern < patternCount) ? patternFlags[pattern] : false;
	}
	
	/**
	 * These thresholds start at the defaults shown and are replaced by server values only when the
	 * value is greater than 1.
	 */
	private static int detectDotCount = 3;					// 패턴인식 허용점수
	private static int authDotCount = 5;					// 승인처리 점수
	private static int logDotCount = 3;						// 로그 전송 점수
	private static int effectDotCount = 3;					// 효과메세지 나오기 위한 점수
	/**
	 * Indexed by dot count. DefaultHandler clears the array and sets the counts listed in
	 * mgcFgrDotInfo, or 3 and 4 when the server sends none.
	 */
	private static boolean magicFingerDots[] = new boolean[patternCount];	// 매직핑거를 실행시킬 패턴점수를 저장한다.
	
	/**
	 * These stay 0.0 until an auth reply carries non-empty xdpi and ydpi values.
	 */
	private static float xDpi = 0.0f;
	private static float yDpi = 0.0f;
	
	protected static int getDetectDotCount() { return detectDotCount; }
	protected static int getAuthDotCount() { return authDotCount; }
	protected static int getEffectDotCount() { return effectDotCount; }
	
	protected static float getXDpi() { return xDpi; }
	protected static float getYDpi() { return yDpi; }
	
	protected static boolean isAppIdValid() { return appIdValid; }
	protected static boolean isExcluded() { return excludedModel; }

	private static enum ServerType { DEV_SERVER, TEST_SERVER, LIVE_SERVER };
	
	/**
	 * This is null until initLib runs, so every host lookup before init falls to the final else
	 * branch and yields "".
	 */
	private static ServerType server;
	// The Japan test server's address: the setting echoss.testServer points runs at another one.
	private static String testServer() {
		return System.getProperty("echoss.testServer", "http://203.0.113.10:12210");
	}
	/**
	 * Returns the base URL to which requestAuth appends the action path. DefaultHandler also
	 * strips this prefix from a reply's url to recover the transaction code, so both must use the
	 * same value for a request.
	 */
	private static String getAuthUrl() {
		if (nation == "nationJapan") {
			
			if (server == ServerType.DEV_SERVER)	{ return ""; }
			else if (server == ServerType.TEST_SERVER) { return testServer() + "/auth"; }
			else if (server == ServerType.LIVE_SERVER) { return "https://japanauth.sdkvendor.example/auth"; }
			else { return ""; }
		} else if(nation == "nationChina") {
			if (server == ServerType.DEV_SERVER)	{ return ""; }
			else if (server == ServerType.TEST_SERVER) { return "http://203.0.113.20:12200"; }
			else if (server == ServerType.LIVE_SERVER) { return ""; }
			else { return ""; }
		} else {
			if (server == ServerType.DEV_SERVER)	{ return "http://203.0.113.30:12200"; }
			else if (server == ServerType.TEST_SERVER) { return "http://authdev.sdkvendor.example"; }
			else if (server == ServerType.LIVE_SERVER) { return "https://auth.sdkvendor.example"; }
			else { return ""; }
		}
	}
	
	/**
	 * Sent as svcCd in the auth request and in every touch log.
	 */
	protected static String serviceCode = "";
	/**
	 * This is the Base64 SHA digest of the app's signing certificate. signParams uses it as the
	 * AES key for the p parameter, so it must be set before any signed request.
	 */
	private static String appSignature = "";
	
	/**
	 * requestAuth and sendLogRequest share this field. Each request replaces it, so it only refers
	 * to the most recent thread.
	 */
	private NetworkThread networkThread = null;

	/**
	 * Exactly one of these callbacks fires per completed auth reply. OnInitError can also fire
	 * when the network is unavailable.
	 */
	public interface OnEchossManagerListener {
		public void OnInit(String credentialUseType, String locationUseType);
		public void OnInitError(String errorCode, String errorMessage);
	}
	private static OnEchossManagerListener listener = null;

	/**
	 * autoRetry and retryTime are set only by initEchossLibAutoRetry. retryStopped is set by
	 * stopEchossLibAutoRetry.
	 */
	private static boolean autoRetry = false;
	private static long retryTime = 0;
	/**
	 * Keeps the A001 error from reaching the listener more than once while auto-retry keeps
	 * failing. Nothing in this class resets it once it is set.
	 */
	private static boolean errorReported = false;
	private static boolean retryStopped = false;
	
	private static String appPackageName = null;
	private static Context appContext = null;
	private static EchossManager instance = null;

	/**
	 * An empty value means "not looked up yet", and getDeviceId fills it on first use.
	 */
	private String deviceId = "";
	
	private Location lastLocation = null;
	/**
	 * Both stay 0.0 until setLoc receives a non-null location.
	 */
	private double latitude;
	private double longitude;
	private LocationManager locationManager = null;
	/**
	 * Only onLocationChanged acts, and it passes each fix to setLoc. Provider status events are
	 * ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLoc(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onProviderDisabled(String provider) { }
	};
	
	/**
	 * Keyed by image name. It holds bitmaps from classpath resources and from the app's drawables,
	 * so each name is decoded at most once after a successful decode.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	/**
	 * Echoss 인증 초기화
	 * @param appContext Application Context를 지정
	 * @param serviceCode 서비스 코드를 지정
	 * @param isTestServer 테스트 서버 사용 여부 (false인 경우 실서버)
	 * @param isDevSystem 단말인증 대상 여부 설정
	 * @param listener 인증 결과에 따른 호출될 이벤트 리스너 지정
	 */
	public static void initEchossLib(Context appContext, String serviceCode, boolean isTestServer, boolean isDevSystem, OnEchossManagerListener listener) {
		// The public entry points only pass 1 (test) or 2 (live). The dev server type 0 is never
		// chosen from here.
		initLib(appContext, serviceCode, isTestServer ? 1 : 2, isDevSystem, false, null, listener);
	}
	
	/**
	 * Echoss 인증 초기화 (실패인 경우 계속적으로 재시도를 할 수 있다.)
	 * @param appContext Application Context를 지정
	 * @param serviceCode 서비스 코드를 지정
	 * @param isTestServer 테스트 서버 사용 여부 (false인 경우 실서버)
	 * @param isDevSystem 단말인증 대상 여부 설정
	 * @param listener 인증 결과에 따른 호출될 이벤트 리스너 지정
	 * @param retryTime 실패시 몇 Milliseconds 초 뒤에 retry를 할 것인지 지정
	 */
	public static void initEchossLibAutoRetry(Context appContext, String serviceCode, boolean isTestServer, boolean isDevSystem, OnEchossManagerListener listener, long retryTime) {
		// Clears any earlier stop request so a new auto-retry init can schedule retries again.
		retryStopped = false;
		autoRetry = true;
		EchossManager.retryTime = retryTime;
		initLib(appContext, serviceCode, isTestServer ? 1 : 2, isDevSystem, false, null, listener);
	}
	
	/**
	 * Echoss 초기화 (멀티인증장비용)
	 * @param appContext Application Context를 지정
	 * @param serviceCode 서비스 코드를 지정
	 * @param isTestServer 테스트 서버 사용 여부 (false인 경우 실서버)
	 * @param isDevSystem 단말인증 대상 여부 설정
	 * @param listener 인증 결과에 따른 호출될 이벤트 리스너 지정
	 */
	public static void initEchossMngrLib(Context appContext, String serviceCode, boolean isTestServer, boolean isDevSystem, OnEchossManagerListener listener) {
		initLib(appContext, serviceCode, isTestServer ? 1 : 2, isDevSystem, true, null, listener);
	}
	
	/**
	 * Runs in this order: create the instance, read cell data, record the signing hash and
	 * settings, then either schedule a retry when offline or send the SB4010 auth request. The
	 * reply is handled asynchronously by DefaultHandler.
	 */
	private static void initLib(Context appContext, String serviceCode, int serverType, boolean isDevSystem, boolean isMultiAuth, String uuid, OnEchossManagerListener listener) {
		// Must come first, because getDeviceId and getSignatureHash below depend on the instance
		// and appContext.
		EchossManager.initInstance(appContext);

		try {
			// Every telephony step sits inside one catch-all. A failure here, for example a
			// SecurityException from missing permissions, leaves the cell fields as they were and
			// does not stop init.
			CellLocation.requestLocationUpdate();
			
			TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = tm.getCellLocation();
			
			String simOperator = tm.getNetworkOperator();
			// The operator string starts with the 3-digit MCC, so "44010" gives mcc "440" and mnc
			// "10". An empty or null operator leaves both fields unchanged.
			if (simOperator != null && !simOperator.equals("")) {
				mcc = simOperator.substring(0, 3);
				mnc = simOperator.substring(3);
			}
			
			updateCellInfo(cellLocation);

			// Registers the cell listener only on the first init, so repeated inits do not stack
			// listeners.
			if (!cellListening) {
				tm.listen(new PhoneStateListener() {
					@Override
					public void onCellLocationChanged(CellLocation location) {
						updateCellInfo(location);
					}
				}, PhoneStateListener.LISTEN_CELL_LOCATION);
				cellListening = true;
			}
		} catch (Exception ex) { }

		// Must be set before signParams runs below, because it is the encryption key for the p
		// parameter.
		appSignature = getSignatureHash(appContext);

		EchossManager.appContext = appContext;
		EchossManager.serviceCode = serviceCode;
		EchossManager.isDevSystem = isDevSystem;
		EchossManager.isMultiAuthEquip = isMultiAuth;
		// Maps 0 to DEV, 1 to TEST, and any other value to LIVE.
		EchossManager.server = (serverType == 0) ? ServerType.DEV_SERVER : (serverType == 1) ? ServerType.TEST_SERVER : ServerType.LIVE_SERVER;
		EchossManager.listener = listener;
		// Cleared so that the reply handler reads the package name again from the new context.
		EchossManager.appPackageName = null;
		
		// When offline, no request is sent. retryInit reports A001 and may schedule a delayed
		// retry instead.
		if (!NetworkCheck.isAvailable(EchossManager.appContext)) {
			EchossManager.getInstance().retryInit();
			return;
		}
		
		// Only equipNo and modlNm are passed through signParams. When encryption is on they are
		// folded into the s, p and c values, and the fields added afterwards are sent in plain
		// form.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("equipNo", EchossManager.getInstance().getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));
		nameValuePairs = EchossManager.getInstance().signParams(nameValuePairs);
		nameValuePairs.add(new BasicNameValuePair("version", EchossManager.sdkVersion));
		nameValuePairs.add(new BasicNameValuePair("sysGbn", EchossManager.isDevSystem ? "D" : "R"));
		nameValuePairs.add(new BasicNameValuePair("equipTyp",EchossManager.isMultiAuthEquip? "MA":"SA"));
		nameValuePairs.add(new BasicNameValuePair("svcCd", EchossManager.serviceCode));
		EchossManager.getInstance().requestAuth("/auth/SB4010.action", nameValuePairs);
		
	}
	
	/**
	 * Always reports A001, whatever the cause of the failure. Without auto-retry it only notifies
	 * the listener. With auto-retry it notifies once and posts a single delayed request. If that
	 * request also fails, DefaultHandler calls this method again, so retries repeat until
	 * stopEchossLibAutoRetry is called.
	 */
	private void retryInit() {
		String errorCode = "A001";
		String errorMessage = EchossManager.getInstance().getMessage(errorCode);
		
		if (autoRetry) {
			if (!errorReported) {
				if (listener != null)
					listener.OnInitError(errorCode, errorMessage);
				errorReported = true;
			}
			if (!retryStopped) {
				// new Handler() binds to the calling thread's Looper, so this method must run on a
				// thread that has one. The delayed request then runs on that thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Builds the same signed parameters as initLib, with a fresh timestamp
						// from signParams, and sends them again.
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("equipNo", EchossManager.getInstance().getDeviceId()));
						nameValuePairs.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));
						nameValuePairs = EchossManager.getInstance().signParams(nameValuePairs);
						nameValuePairs.add(new BasicNameValuePair("version", EchossManager.sdkVersion));
						nameValuePairs.add(new BasicNameValuePair("sysGbn", EchossManager.isDevSystem ? "D" : "R"));
						nameValuePairs.add(new BasicNameValuePair("equipTyp",EchossManager.isMultiAuthEquip? "MA":"SA"));
						nameValuePairs.add(new BasicNameValuePair("svcCd", EchossManager.serviceCode));
						EchossManager.getInstance().requestAuth("/auth/SB4010.action", nameValuePairs);
					}
				}, retryTime);
			}
		} else if (listener != null) {
			listener.OnInitError(errorCode, errorMessage);
		}
	}
	
	public static void stopEchossLibAutoRetry() {
		retryStopped = true;
	}
	
	/**
	 * Hashes the first signature that can be digested and returns it as Base64. It returns "" when
	 * the package cannot be found or no digest succeeds.
	 */
	private static String getSignatureHash(Context context){
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				try {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					return Base64.encodeToString(md.digest(), Base64.DEFAULT);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * patternFlags is static, so every construction turns pattern 0 back on. A later ptnTyp reply
	 * can still turn it off.
	 */
	protected EchossManager() {
		// 0번 패턴은 기본으로 사용
		patternFlags[0] = true;	
	}

	protected static Context getContext() {
		return appContext;
	}

	/**
	 * Creates the instance on first use. appContext must be set (via initInstance or initLib)
	 * before methods that use it, such as getDeviceId, are called.
	 */
	protected static EchossManager getInstance() {
		if (instance == null) {
			synchronized(EchossManager.class) {
				instance = new EchossManager();
			}
		}
		return instance;
	}

	/**
	 * Same as getInstance, but it also replaces the stored context every time it is called.
	 */
	protected static EchossManager initInstance(Context appContext) {
		EchossManager.appContext = appContext;
		if (instance == null) {
			synchronized(EchossManager.class) {
				instance = new EchossManager();
			}
		}
		return instance;
	}
	
	/**
	 * A null location clears lastLocation but keeps the previous latitude and longitude.
	 */
	public static void setLoc(Location location) {
		EchossManager mgr = EchossManager.getInstance();
		mgr.lastLocation = location;
		if (mgr.lastLocation != null) {
			mgr.latitude = mgr.lastLocation.getLatitude();
			mgr.longitude = mgr.lastLocation.getLongitude();
		}
	}

	/**
	 * Sends one touch record only when maxCount reaches logDotCount. With the default of 3, a
	 * count of 2 sends nothing.
	 */
	protected final void sendTouchLog(final Context context, final int maxCount, final boolean magicfinger, final String code) {
		if (maxCount < logDotCount) return;
		
		// Formats the time as 14 digits. The first 8 become tchDt and the last 6 become tchTm.
		String date = DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss");

		EchossLog.d("LOG -- max Count : "+maxCount + " Magic Finger : "+ magicfinger + " code : "+ code);
		
		try {
			// Calling run() rather than start() runs this body on the current thread. The request
			// itself goes out on the NetworkThread that sendLogRequest starts.
			new Thread(new Runnable() {
				public void run() {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("svcCd", EchossManager.serviceCode));
					nameValuePairs.add(new BasicNameValuePair("equipNo", getDeviceId()));
					nameValuePairs.add(new BasicNameValuePair("osTyp", "A"));
					nameValuePairs.add(new BasicNameValuePair("osVer", android.os.Build.VERSION.RELEASE));
					nameValuePairs.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));
					nameValuePairs.add(new BasicNameValuePair("sdkVer", EchossManager.sdkVersion));
					nameValuePairs.add(new BasicNameValuePair("tchTyp", code));
					nameValuePairs.add(new BasicNameValuePair("inputDotCnt", String.valueOf(maxCount)));
					nameValuePairs.add(new BasicNameValuePair("mgcFgrYn", (magicfinger) ? "Y" : "N"));
					nameValuePairs.add(new BasicNameValuePair("tchDt", date.substring(0, 8)));
					nameValuePairs.add(new BasicNameValuePair("tchTm", date.substring(8, 14)));
					nameValuePairs.add(new BasicNameValuePair("netTyp", networkType));
					nameValuePairs.add(new BasicNameValuePair("mcc", mcc));
					nameValuePairs.add(new BasicNameValuePair("mnc", mnc));
					nameValuePairs.add(new BasicNameValuePair("lac", lac));
					nameValuePairs.add(new BasicNameValuePair("cellId", cellId));
					nameValuePairs.add(new BasicNameValuePair("basestationId", baseStationId));
					nameValuePairs.add(new BasicNameValuePair("cdmaLati", cdmaLatitude));
					nameValuePairs.add(new BasicNameValuePair("cdmaLongti", cdmaLongitude));
					
					double latitude;
					double longitude;
					LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
					// The stored coordinates are used only while the GPS or network provider is
					// enabled. Otherwise 0.0 is sent for both, even if an older fix is stored.
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
						latitude = EchossManager.initInstance(EchossManager.getContext()).getLatitude();
						longitude = EchossManager.initInstance(EchossManager.getContext()).getLongitude();
					}else{
						latitude = 0.0;
						longitude = 0.0;
					}
					nameValuePairs.add(new BasicNameValuePair("lati", String.valueOf(latitude)));
					nameValuePairs.add(new BasicNameValuePair("longti", String.valueOf(longitude)));
					
					EchossManager.this.sendLogRequest(context, "/log/SL0010.action", nameValuePairs);
				}
			}).run();
		} catch (Exception ex) { }
		
	}
	
	/**
	 * Skips sending entirely when there is no network. The log host comes from the same nation and
	 * server choice as getAuthUrl, so an unset server gives an empty host.
	 */
	final void sendLogRequest(Context context, String url, ArrayList<NameValuePair> nameValuePairs) {
		if (!NetworkCheck.isAvailable(context)) return;
		
		LogHandler logHandler = new LogHandler();
		logHandler._url = url;
		
		String logHost = "";
		if (nation == "nationJapan") {
			if (server == ServerType.DEV_SERVER)		{ logHost = ""; }
			else if (server == ServerType.TEST_SERVER)	{ logHost = testServer() + "/log"; }
			else if (server == ServerType.LIVE_SERVER)	{ logHost = "https://japanauth.sdkvendor.example/log"; }
			else { logHost = ""; }
		} else if (nation == "nationChina") {
			if (server == ServerType.DEV_SERVER)		{ logHost = ""; }
			else if (server == ServerType.TEST_SERVER)	{ logHost = "http://203.0.113.20:12300"; }
			else if (server == ServerType.LIVE_SERVER)	{ logHost = ""; }
			else { logHost = ""; }
		} else {
			if (server == ServerType.DEV_SERVER)		{ logHost = "http://203.0.113.30:12300"; }
			else if (server == ServerType.TEST_SERVER)	{ logHost = "http://logdev.sdkvendor.example"; }
			else if (server == ServerType.LIVE_SERVER)	{ logHost = "https://log.sdkvendor.example"; }
			else { logHost = ""; }
		}
		
		// The reply goes to LogHandler, which only writes the result code to the debug log.
		networkThread = new NetworkThread(logHost + url, nameValuePairs, logHandler);
		networkThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	protected class LogHandler extends Handler {
		public String _url = "";
		public void handleMessage(Message message) {
			EchossLog.d("Log Result : "+message.what);
		}
	}
	
	/**
	 * Created in requestAuth, so its messages arrive on the Looper of the thread that sent the
	 * request. The result fields it writes are static and are shared across all instances.
	 */
	@SuppressLint("HandlerLeak")
	protected class DefaultHandler extends Handler {
		public String _url = "";
		private EchossManager manager;
		
		public DefaultHandler() {
			super();
			manager = EchossManager.this;
		}

		public void handleMessage(Message message) {
			switch (message.what) {
			// The values -1 and -2 are both treated as a failed request. The app id is marked
			// invalid and the retry path runs.
			case -1:
			case -2:
				appIdValid = false;
				EchossManager.getInstance().retryInit();
				break;
			case 1:
				JSONObject result = (JSONObject)message.obj;
				String trxCd = "";
				try {
					// Without trxCd, the code comes from the reply url minus the auth base. For
					// example, base + "/auth/SB4010.action" becomes "/SB4010.action", which the
					// indexOf test matches. If neither key is present, trxCd stays "" and the
					// listener is not called.
					if (result.isNull("trxCd")) {
						String url = result.getString("url");
						trxCd = url.substring(getAuthUrl().length());
					} else {
						trxCd = result.getString("trxCd");
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				if (trxCd.equals("SB4010") || trxCd.indexOf("SB4010") >= 0) {
					try {
						String resCd = result.getString("resCd");
						// Only "0000" counts as success. Any other code goes to the listener
						// together with the server's resMsg.
						if (StringUtils.equals(resCd, "0000")) {
							JSONObject innerResult = result.getJSONObject("result");
							EchossLog.d("SB4010.action Result : " + innerResult.toString());
							JSONArray arry = innerResult.getJSONArray("rec");
							if (arry == null) {
								if (listener != null)
									listener.OnInitError("A002", manager.getMessage("A002"));
								return;
							}
							if (appPackageName == null) {
								appPackageName = appContext.getPackageName();
							}
							int index;
							// Stops at the first rec entry whose appId equals this app's package
							// name.
							for (index = 0; index < arry.length(); index++) {
								String packageName = arry.getJSONObject(index).getString("appId");
								if (packageName != null && packageName.equals(appPackageName)) {
									appIdValid = true;
									break;
								}
							}
							if (!appIdValid) {
								if (listener != null)
									listener.OnInitError("A002", manager.getMessage("A002"));
								return;
							} else if (innerResult.has("excptModlYn")) {
								String numere = innerResult.getString("excptModlYn");
								if (numere != null && numere.equals("Y")) {
									appIdValid = false;
									excludedModel = true;
									if (listener != null) {
										listener.OnInitError("A003", manager.getMessage("A003"));
									}
									return;
								}
							}
							
							// Both keys are required. If either is missing, getString throws and
							// the catch below reports code "9999".
							locationUseType = innerResult.getString("locUseTyp");
							credentialUseType = innerResult.getString("crdlUseTyp");

							/**
							 * 사용중인 패턴 정보
							 */
							if (innerResult.has("ptnTyp")) {
								// Each pattern number's digit is searched anywhere in the string.
								// For example, "0,2" enables patterns 0 and 2 and disables 1, 3
								// and 4.
								String patternTypes = innerResult.getString("ptnTyp");
								for (int i = 0; i < patternCount; i++) {
									patternFlags[i] = (patternTypes.indexOf(String.valueOf(i)) >= 0);
								}
							}
							
							/**
							 * 패턴인식 점수
							 */
							if (innerResult.has("tchDtectDotCnt") && !innerResult.isNull("tchDtectDotCnt")) {
								int tchDtectDotCnt = innerResult.getInt("tchDtectDotCnt");
								// Values of 1 or less keep the current threshold. For example, 0
								// from the server leaves detectDotCount at 3.
								detectDotCount = (tchDtectDotCnt > 1) ? tchDtectDotCnt : detectDotCount;
							}
							/**
							 * 승인처리 점수
							 */
							if (innerResult.has("authProcDotCnt") && !innerResult.isNull("authProcDotCnt")) {
								int authProcDotCnt = innerResult.getInt("authProcDotCnt");
								authDotCount = (authProcDotCnt > 1) ? authProcDotCnt : authDotCount;
							}
							/**
							 * 로그전송 점수
							 */
							if (innerResult.has("logTrsmDotCnt") && !innerResult.isNull("logTrsmDotCnt")) {
								int logTrsmDotCnt = innerResult.getInt("logTrsmDotCnt");
								logDotCount = (logTrsmDotCnt > 1) ? logTrsmDotCnt : logDotCount;
							}
							/**
							 * 효과 메세지가 나오기 위한 점수
							 */
							if (innerResult.has("efectAplyDotCnt") && !innerResult.isNull("efectAplyDotCnt")) {
				 				int efectAplyDotCnt = innerResult.getInt("efectAplyDotCnt");
								effectDotCount = (efectAplyDotCnt > 1)? efectAplyDotCnt : effectDotCount;
							}
							/**
							 * S001 메시지를 대체할 문구
							 */
							if (innerResult.has("expoMsg") && !innerResult.isNull("expoMsg")) {
								String expoMsg = innerResult.getString("expoMsg");
								if (!expoMsg.equals("")) {
									manager.getMessage("S001");	// loads the default messages if none are yet
									manager.messages.put("S001", expoMsg);
								}
							}
							
							/**
							 * 매직핑거 실행에 필요한 포인트들
							 */
							String magicFingerDotInfo = "3,4";
							// An absent, null or empty value keeps the default "3,4".
							if (innerResult.has("mgcFgrDotInfo") && !innerResult.isNull("mgcFgrDotInfo") && !innerResult.getString("mgcFgrDotInfo").equals("")) {
								magicFingerDotInfo = innerResult.getString("mgcFgrDotInfo");
							}
							// Cleared first so that counts from an earlier reply do not carry
							// over.
							for (int i = 0; i < magicFingerDots.length; i++) {
								magicFingerDots[i] = false;
							}
							String[] splitMagicFingerDotInfo = magicFingerDotInfo.split(",");
							for (int i = 0; i < splitMagicFingerDotInfo.length; i++) {
								// A non-numeric entry throws and is reported as "9999". Numbers
								// outside 0 to patternCount-1 are skipped.
								int dot = Integer.valueOf(splitMagicFingerDotInfo[i]);
								if (dot >= 0 && dot < patternCount)
									magicFingerDots[dot] = true;
							}

							// Both keys must be present, or the reply fails with "9999". An empty
							// value leaves the previous DPI in place.
							String pXDpi = innerResult.getString("xdpi");
							String pYDpi = innerResult.getString("ydpi");
							if (pXDpi != null && !pXDpi.equals(""))
								xDpi = (float)innerResult.getDouble("xdpi");
							if (pYDpi != null && !pYDpi.equals(""))
								yDpi = (float)innerResult.getDouble("ydpi");
							
							EchossLog.d(	"DPI : (" + pXDpi + "," + pYDpi + ")" +
								"\n터치 인식 허용 점수 : " + detectDotCount + "점 이상" +
								"\n승인처리 점수 : " + authDotCount + "점 이상" +
								"\n로그 전송 점수 : " + logDotCount + "점 이상" +
								"\n메시지 점수 : " + effectDotCount + "점 이상" +
								"\n매직핑거 실행 점수들 : " + magicFingerDotInfo +
								"\n전송메시지 : " + manager.getMessage("S001"));
							
							// Reached only after every check and setting above has succeeded.
							if (listener != null) {
								listener.OnInit(credentialUseType, locationUseType);
							}
						} else {
							if (listener != null)
								listener.OnInitError(resCd, result.getString("resMsg"));
							return;
						}
					} catch(Exception ex) {
						// Any parse failure, including missing required keys, ends as
						// OnInitError("9999") with the exception message.
						ex.printStackTrace();
						if (listener != null)
							listener.OnInitError("9999", ex.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Uses the telephony device id, trimmed, when available, and otherwise falls back to
	 * ANDROID_ID. The result is cached for this instance, and an empty result is looked up again
	 * on the next call.
	 */
	protected final String getDeviceId() {
		if (deviceId.equals("")) {
			TelephonyManager phone = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (phone != null && phone.getDeviceId() != null) {
				deviceId = phone.getDeviceId().trim();
			} else {
				deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		return deviceId;
	}
	
	protected final double getLatitude() {
		return latitude;
	}
	
	protected final double getLongitude() {
		return longitude;
	}
	
	/**
	 * When encryption is on, the given pairs are replaced by four fields. s is a digest of the
	 * millisecond timestamp plus the device id. p is the AES encryption of the timestamp plus the
	 * query string, keyed by appSignature. c is a digest over the timestamp, the query, s's raw
	 * hash and the version.
	 */
	protected final ArrayList<NameValuePair> signParams(ArrayList<NameValuePair> params) {
		if (!encryptRequests) return params;
		
		String date = null;
		String param = "";
		// Joins the pairs in list order as a query string, for example "equipNo=X&modlNm=Y".
		// Reordering the pairs therefore changes both p and c.
		for (int i = 0; i < params.size(); i++) {
			if (i == 0) {
				param += params.get(i).getName() + "=" + params.get(i).getValue();
			} else {
				param += "&" + params.get(i).getName() + "=" + params.get(i).getValue();
			}
		}
		String version = EchossManager.sdkVersion;
		String imei = getDeviceId();
		// The same timestamp feeds s, p and c, so all three describe one moment.
		date = String.valueOf(System.currentTimeMillis());
		MessageDigest sDigest = SecureUtil.getDigest();
		byte[] sHash = sDigest.digest(new StringBuilder(date).append(imei).toString().getBytes());
		
		String pParam = "";
		try {
			// If encryption fails, p is sent as "" while s and c are still computed.
			pParam = AES.encrypt(new StringBuilder(date).append(param).toString(), appSignature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Updates on a digest concatenate their inputs, so c covers date, then param, then sHash,
		// and finally version through digest().
		MessageDigest cDigest = SecureUtil.getDigest();
		cDigest.update(date.getBytes());
		cDigest.update(param.getBytes());
		cDigest.update(sHash);
		byte[] cHash = cDigest.digest(version.getBytes());
		
		String sParam = SecureUtil.encode(sHash);
		String cParam = SecureUtil.encode(cHash);
		
		ArrayList<NameValuePair> newParams = new ArrayList<NameValuePair>();
		newParams.add(new BasicNameValuePair("version", version));
		newParams.add(new BasicNameValuePair("s", sParam));
		newParams.add(new BasicNameValuePair("p", pParam));
		newParams.add(new BasicNameValuePair("c", cParam));
		
		return newParams;
	}
	
	/**
	 * Sends the parameters to the auth base plus the action path. The DefaultHandler is created on
	 * the calling thread and receives the reply there.
	 */
	private void requestAuth(String url, ArrayList<NameValuePair> nameValuePairs) {
		DefaultHandler defaultHandler = new DefaultHandler();
		defaultHandler._url = url;
		
		networkThread = new NetworkThread(getAuthUrl() + url, nameValuePairs, defaultHandler);
		networkThread.start();
	}
	
	/**
	 * 위치 업데이트 등록 요청.
	 */

	public static void startUpdateLocation(Context context){
		// The location manager is created once and reused, so endUpdateLocation can remove the
		// same listener later.
		EchossManager mgr = EchossManager.getInstance();
		if(mgr.locationManager == null){
			mgr.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Only enabled providers are considered, and coarse accuracy is enough. When none is
        // enabled, nothing is registered.
        String provider = mgr.locationManager.getBestProvider(criteria, true);
        if (provider == null) return;	// no provider is enabled
        // Asks for updates no more than every 1000 ms and 50 m apart. With a null Looper,
        // callbacks arrive on the calling thread's Looper.
        mgr.locationManager.requestLocationUpdates(provider, 1000, 50, mgr.locationListener, null);
	}

	/**
	 * 위치 업데이트 해제 요청.
	 */

	public static void endUpdateLocation(){
		
		// Does nothing if startUpdateLocation was never called.
		EchossManager mgr = EchossManager.getInstance();
		if(mgr.locationManager != null){
			mgr.locationManager.removeUpdates(mgr.locationListener);
		}
	}
	
	/**
	 *  Cell 정보 수집
	 * @param location	: 셀지점의 위치정보
	 */
	static void updateCellInfo(CellLocation location) {
		// Tries GSM first and treats a ClassCastException as a CDMA cell. A null location passes
		// the cast, then getCid throws, and the outer catch leaves the fields unchanged.
		try {
			try {
				GsmCellLocation gsmLocation = (GsmCellLocation)location;
				System.out.println(gsmLocation.getCid());
				cellId = String.valueOf(gsmLocation.getCid());
				lac = String.valueOf(gsmLocation.getLac());
				networkType = "GSM";
			} catch (ClassCastException cce) {
				CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
				baseStationId = String.valueOf(cdmaLocation.getBaseStationId());
				cdmaLatitude = String.valueOf(cdmaLocation.getBaseStationLatitude());
				cdmaLongitude = String.valueOf(cdmaLocation.getBaseStationLongitude());
				networkType = "CDMA";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 클래스패스 리소스에서 이미지를 읽어 캐시한다.
	private Bitmap loadBitmap(String imageName) {
		// A missing resource returns null without caching. A stream that fails to decode caches
		// null, so the next call reads it again.
		Bitmap bitmap = bitmapCache.get(imageName);
		if (bitmap == null) {
			InputStream resourceAsStream = EchossManager.class.getClassLoader().getResourceAsStream(imageName);
			if (resourceAsStream == null) return null;
			bitmap = BitmapFactory.decodeStream(resourceAsStream);
			try { resourceAsStream.close(); } catch (IOException e) { }
			bitmapCache.put(imageName, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Tries three sources in order: a cached bitmap or a classpath resource named imageName, then
	 * a field of the app's R.drawable class found by reflection, then the classpath file
	 * default_<imageName>.png.
	 */
	protected static void loadImage(String packageName, final ImageView imageView, String imageName) {
		if (imageName == null) return;
		
		Bitmap bitmap = EchossManager.getInstance().loadBitmap(imageName);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			EchossLog.d("Image Load From EchossManager : "+imageName);
			return;
		}
		
		int resId = 0;
		
		String type = "drawable";
		try {
			// Any reflection failure leaves resId at 0, which leads to the default image.
			Class<?> rClz = Class.forName(packageName + ".R");
			Class<?>[] typeClasses = rClz.getClasses();
			Class<?> typeClz = null;
			for(int i=0; i<typeClasses.length; i++) {
				// Nested R classes have names like "pkg.R$drawable", so index 1 after splitting on
				// "$" is the resource type.
				String[] splitedClassName = typeClasses[i].getName().split("\\$");
				if(splitedClassName[1].equals(type)){
					typeClz = typeClasses[i];
					break;
				}
			}
			if(typeClz != null)
				resId = typeClz.getField(imageName).getInt(typeClz);
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}

		/**
		 * 리소스에 지정된 이미지가 있으면 리소스에서 이미지를 가져오고, 
		 * 없으면 Default로 처리.
		 */
		String imageFileName = null;
		// A decoded drawable is set on the view and cached. If decoding gives null, the view is
		// cleared and nothing is cached.
		if(resId > 0){
			bitmap = BitmapFactory.decodeResource(EchossManager.getContext().getResources(), resId);
			imageView.setImageBitmap(bitmap);

			if (bitmap != null) {
				EchossManager.getInstance().bitmapCache.put(imageName, bitmap);
			}
			EchossLog.d("Image Load From Resource : "+resId);
		}else{
			// If the default file is also missing, loadBitmap returns null and the view ends up
			// with no image.
			imageFileName = "default_"+imageName+".png";
			bitmap = EchossManager.getInstance().loadBitmap(imageFileName);
			imageView.setImageBitmap(bitmap);
		}
	}
}
