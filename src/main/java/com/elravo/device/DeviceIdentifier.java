/*
 * Collects device identifiers and builds a stable per-device UDID and hash. getUdid checks this
 * app's stored file first, then the same relative path in other installed apps' data directories,
 * and otherwise makes a random UUID. The result is persisted so that later calls find it locally.
 * getDeviceHash caches the Android ID, the telephony device ID, the serial and their SHA-1 in
 * static fields, once per process.
 */
package com.elravo.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.logging.GameLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

/**
 * Device identifiers and a hash built from them
 */
public class DeviceIdentifier {
	public static final String TAG = DeviceIdentifier.class.getSimpleName();

	/**
	 * Static caches: once set they are never refreshed, and they are shared by all callers.
	 */
	private static String deviceHash = null;
	private static String serialNumber = null;
	private static String androidId = null;
	private static String deviceId = null;

	public static String getMacAddress(Context context){
		// "0" is returned when Wi-Fi is unavailable or reports no address.
		String mac = "0";
		try{
			WifiManager w_mgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo=w_mgr.getConnectionInfo();
			mac = winfo.getMacAddress() !=null ? winfo.getMacAddress() : "0";
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return mac;
	}

	public static String getAndroidId(Context context) {
		// Reads ANDROID_ID through Settings.System and may return null, unlike readAndroidId.
		return android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
	}

	/**
	 * Get UDID from local storage, or from another installed app,
	 * or generate new one
	 */
	public static String getUdid(Context context) {
		final String udid_storage = "store_for_udid";
		/* get from local folder */
		String udid = readStoredUdid(context, udid_storage);
		GameLog.debug(TAG, "local udid is " + udid);
		/* from other installed apps */
		if (udid == null) {
			// Runs only when no local file exists.
			udid = readUdidFromOtherApps(context, udid_storage);
			GameLog.debug(TAG, "udid from other apps is " + udid);
			if (udid == null) {
				udid = UUID.randomUUID().toString();
				GameLog.debug(TAG, "new random udid is " + udid);
			}
			// Written only when the local read failed, so later calls take the local path.
			ObjectStorage.writeString(context, udid_storage, udid);
		}
		return udid;
	}

	/**
	 * Read UDID from app storage
	 */
	private static String readStoredUdid(Context context, String folder) {
		String udid = null;
		/* file in this app's storage */
		File file = context.getFileStreamPath(folder);
		// A missing file yields null. An existing file is read through ObjectStorage.
		if (file.exists())
			udid = ObjectStorage.readString(file);
		return udid;
	}

	/**
	 * Read UDID from the same file of another installed app,
	 * falling back to this app's own file
	 */
	private static String readUdidFromOtherApps(Context context, String folder) {
		File file = context.getFileStreamPath(folder);
		try {
		/* get package manager */
			PackageManager manager = context.getPackageManager();
			ApplicationInfo currentAppInfo = null;
			try {
				currentAppInfo = manager.getApplicationInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String canonicalPath = file.getCanonicalPath();
			// The relative part of the path is kept so that the same location can be checked under
			// every app. For example, <dataDir>/files/store_for_udid becomes
			// /files/store_for_udid.
			if (currentAppInfo != null && canonicalPath.startsWith(currentAppInfo.dataDir)) {
				canonicalPath = canonicalPath.substring(currentAppInfo.dataDir.length());
				List<ApplicationInfo> apps = manager.getInstalledApplications(0);
				File found = null;
				// The installed list can include this app. The first app whose file exists wins.
				for (ApplicationInfo info : apps) {
					/* create file for every app */
					File appFile = new File(info.dataDir, canonicalPath);
					if (appFile.exists()) {
						found = appFile;
						break;
					}
				}
				/* the finally block still reads this app's own file if present */
				if (found == null)
					return null;
				file = found;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// A return in finally replaces any earlier return, so whenever file exists it is read,
			// even after an IOException.
			if (file.exists())
				return ObjectStorage.readString(file);
		}
		// Reached only when the chosen file does not exist.
		return null;
	}

	public static String getDeviceHash(Context ctx){
		// Computed lazily on first call. A missing part becomes "" rather than null, so the hash
		// is still defined.
		if(deviceHash == null){
			if(androidId == null){
				androidId = readAndroidId(ctx);
			}
			if(deviceId == null){
				deviceId = readDeviceId(ctx);
			}
			if(serialNumber == null){
				serialNumber = getSerialNumber();
			}
			// The parts are joined without separators. If all three fail, the hash is of the empty
			// string.
			deviceHash = sha1Hex(androidId + deviceId + serialNumber);
		}
		return deviceHash;
	}


	private static String toHex(byte[] data) {
		final StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// >>> binds tighter than &, and the mask drops sign-extension bits. Byte 0xAF gives 10
			// and then 15, which is "af".
			int v = data[i] >>> 4 & 15;
			// high nibble first, then low nibble
			for (int j = 0;;) {
				if (v >= 0 && v <= 9) {
					hex.append((char)('0' + v));
				} else {
					hex.append((char)('a' + (v - 10)));
				}
				v = data[i] & 15;
				if (j++ >= 1) {
					break;
				}
			}
		}
		return hex.toString();
	}
	private static String sha1Hex(String input) {
		// Stays "" if hashing fails.
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Byte count is input.length(), which matches because ISO-8859-1 encodes each char as
			// one byte.
			md.update(input.getBytes("iso-8859-1"), 0, input.length());
			byte[] sha1hash = md.digest();
			result = toHex(sha1hash);
		} catch (Exception e) {
		}
		return result;
	}

	private static String getSerialNumber() {
		String cpu = "";
		try {
			java.lang.Process p = Runtime.getRuntime().exec("/system/bin/getprop ro.serialno");
			DataInputStream dis = new DataInputStream(p.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			String line;
			// The loop ends when readLine returns null and read reports end of stream.
			while (((line = br.readLine()) != null) || (br.read() != -1)) {
				// Lines are joined with no separators. If exec fails, the result is "".
				cpu += line;
			}
		} catch (IOException ioe ) {
			ioe.printStackTrace();
		}
		return cpu;
	}

	private static String readAndroidId(Context context) {
		String result = "";
		try {
			result = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// A null ID is normalized to "" so concatenation never yields "null".
			if (result == null) {
				result = "";
			}
		} catch (Exception e) {
			result ="";
		}
		return result;
	}

	private static String readDeviceId(Context context) {
		String result = "";
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			// Missing service, permission errors or a null ID all give "".
			result = TelephonyMgr.getDeviceId() != null ? TelephonyMgr.getDeviceId() : "";
		} catch (Exception e) {
			result ="";
		}
		return result;
	}
}
