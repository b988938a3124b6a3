/*
 * Reports whether the device has a usable connection by asking the system ConnectivityManager
 * about the Wi-Fi and mobile network types separately; isAvailable returns true if either private
 * check finds its network both available and connected.
 */
package com.nortadex.echosdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {
	 
    /**
     * インターネット接続チェック
     * @param 	context : コンテキスト
     * @return	boolean : true = 接続確認, false = 未接続
     */
    public static boolean isAvailable(final Context context){
        // Both checks always run, and each looks up the ConnectivityManager on its own, so they
        // share no state.
        boolean wifi = NetworkCheck.isWifiConnected(context);
        boolean mobile = NetworkCheck.isMobileConnected(context);
        return wifi || mobile;
    }
 
    /**
     * wifi接続チェック
     * @param 	context : コンテキスト
     * @return	boolean : true = 接続確認, false = 未接続
     */
    private static boolean isWifiConnected(final Context context){
        boolean ret = false;
        final ConnectivityManager connectivity = (ConnectivityManager) 
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity == null){
            //not connect
            return ret;
        }
         
        try{
            final NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A network that is available but still connecting counts as unconnected; any
            // exception, such as a NullPointerException when the device has no Wi-Fi NetworkInfo,
            // lands in the catch and yields false.
            if(wifiInfo.isAvailable() && wifiInfo.isConnected()){
                ret = true;                 
            }
        }catch(Exception e){
            ret = false;             
        }
         
        return ret;
    }
     
    /**
     * モバイルネットワーク接続チェック
     * @param 	context : コンテキスト
     * @return	boolean : true = 接続確認, false = 未接続
     */
    private static boolean isMobileConnected(final Context context){
        boolean ret = false;
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity == null){
            //not connect
            return ret;
        }
         
        try{
            final NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Same rule as the Wi-Fi check: both flags must be true, and a failed lookup returns
            // false rather than throwing.
            if(mobileInfo.isAvailable() && mobileInfo.isConnected()){
                ret = true;
            }
        }catch(Exception e){
            ret = false;
        }
         
        return ret;
    }
}
