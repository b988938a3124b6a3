/*
 * Builds the parameter list for a stamp request when the inherited layout reports a successful
 * stamp, then hands the signed list to onStamp for subclasses to send. The list is assembled in a
 * fixed order: pending touch form data, device and service fields, coordinates, network and cell
 * data, the touch log, and any caller-supplied extras from setAppendData. init must have stored
 * the context, because the location check in onStampSuccess reads it.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StampBaseView extends EchossLayout{

	private Context context;

	public StampBaseView(Context context) {
		super(context);
		init(context);
	}

	public StampBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StampBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		// In the layout editor preview this returns early and leaves context null, so stamping
		// relies on the view running outside edit mode.
		if (this.isInEditMode()) return;
		
		this.context = context;
	}
	
	/**
	 * Extra pairs appended after all built-in fields; null means none. Only the reference is kept,
	 * so changes the caller makes to this list later show up in the next request.
	 */
	private ArrayList<NameValuePair> appendData = null;
	
	public void setAppendData(ArrayList<NameValuePair> params) {
		appendData = params;
	}

	/**
	 * Final, so subclasses cannot change how the request is assembled and receive the result only
	 * through onStamp.
	 */
	@Override
	protected final void onStampSuccess() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(_touchFormData);
		
        params.add(new BasicNameValuePair("equipNo", EchossManager.initInstance(getContext()).getDeviceId()));
        params.add(new BasicNameValuePair("svcCd", EchossManager.serviceCode));
        params.add(new BasicNameValuePair("equipTyp", "SA"));
                
		// GPS 정보 설정
		double latitude = 0d;
		// Both coordinates stay 0 when neither the GPS nor the network provider is enabled;
		// String.valueOf then sends them as "0.0".
		double longitude = 0d;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) || lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER )){
			latitude 	= EchossManager.initInstance(getContext()).getLatitude();
			longitude 	= EchossManager.initInstance(getContext()).getLongitude();
		}				
		params.add(new BasicNameValuePair("curLati", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("curLongti", String.valueOf(longitude)));
        
		// Network 정보 설정
		params.add(new BasicNameValuePair("netTyp", EchossManager.networkType));
        
        // MCC 정보 설정
		params.add(new BasicNameValuePair("mcc", EchossManager.mcc));
        
        // MNC 정보 설정
		params.add(new BasicNameValuePair("mnc", EchossManager.mnc));
        
        // Lac 정보 설정
		params.add(new BasicNameValuePair("lac", EchossManager.lac));
		
        // Cell Id 정보 설정
		params.add(new BasicNameValuePair("cellId", EchossManager.cellId));
		
        // 기지국 아이디 정보 설정
		params.add(new BasicNameValuePair("basestationId", EchossManager.baseStationId));
		
        // CDMA 기지국 위도 좌표 정보 설정
		params.add(new BasicNameValuePair("cdmaLati", EchossManager.cdmaLatitude));
		
        // CDMA 기지국 경도 좌표 정보 설정
		params.add(new BasicNameValuePair("cdmaLongti", EchossManager.cdmaLongitude));
		
        // touchLog is inherited from the base layout and is sent as is.
        params.add(new BasicNameValuePair("cl", touchLog));
        
        if(appendData != null) params.addAll(appendData);
        
        // signParams receives the complete list, so the extras above are covered by the signature;
        // onStamp runs synchronously before the clearing below.
        onStamp(EchossManager.initInstance(getContext()).signParams(params));
        
        // Clearing is safe for the request just sent, because params received copies of these
        // entries at the start; the next stamp begins with empty form data.
        if(_touchFormData != null && !_touchFormData.isEmpty()) {
            _touchFormData.clear();
        }
	}
	
	/**
	 * Empty hook that subclasses override to receive the signed parameters.
	 */
	public void onStamp(ArrayList<NameValuePair> params) {
		
	}
}
