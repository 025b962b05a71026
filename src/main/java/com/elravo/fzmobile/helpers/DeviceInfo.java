/*
 * Collects device and locale facts: a SHA-1 device hash built from the telephony device id, the
 * Android id and the Wi-Fi MAC address, plus language and locale strings, brand and model, the OS
 * release, and an id from FzUDID_manager. Every method is static and queries platform services
 * each time it is called.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.text.MessageFormat;
import java.util.Locale;

public class DeviceInfo {
	/**
	 * Рассчитывает хеш идентифицирующий это устройство.
	 */
	public static String getDeviceHash(Context context){
		if (context == null) throw new NullPointerException("context must not be null");

		// Appending an empty string turns a null identifier into the text "null" instead of
		// throwing, so the hash can still be computed.
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() + "";
		String androidId = getAndroidId(context) + "";
		StringBuilder builder = new StringBuilder();
		builder.append(deviceId).append(androidId).append(getWifiMacAddress(context));
		// getBytes uses the platform default charset, and the hex result is 40 lowercase
		// characters.
		byte[] binaryData = org.apache.commons.codec.digest.DigestUtils.sha1(builder.toString().getBytes());
		return new String(org.apache.commons.codec.binary.Hex.encodeHex(binaryData));
	}
	
	public static String getWifiMacAddress(Context context){
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
	}

	public static String getLanguage(){ 
		// For example "en" here and "en_US" from getLocale.
		return Locale.getDefault().getLanguage(); 
	}
	public static String getLocale(){
		return Locale.getDefault().toString();
	}

	public static String getDeviceModel() { 
		// Brand and model joined by a single space.
		return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL); 
	}

	public static String getOsVersion() { 
		return Build.VERSION.RELEASE; 
	}

	public static String getFzUdid() { 
		// After FzUDID_manager.waitForData returns, an id that is still not ready yields null
		// instead of the exception.
		FzUDID_manager.waitForData(); 

		String result;
		try{ 
			result = FzUDID_manager.getFzUDID(); 
		}
		catch (FzNotReadyException ex){ 
			result = null;
		}
		return result; 
	}
	
	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static void sleep(long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

}
