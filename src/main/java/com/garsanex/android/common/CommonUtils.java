/*
 * Static helpers shared across the game: loose conversion of Object values to numbers and
 * booleans, random values, number and duration formatting, string resource lookup by name or id,
 * bitmap decoding, and small byte and list helpers. No method keeps state. The duration formatters
 * chain, with formatDurationAuto choosing between TimeFormatter and formatDurationLocalized.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.TimeFormatter;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

public class CommonUtils {
    public static int getAppVersionCode(Activity activity)
	{
		// -1 stays as the result when the package manager cannot find this app's own package.
		int res = -1;
		try 
		{
			res = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; 
		} 
		catch (PackageManager.NameNotFoundException e) {
		}
		return res;
	}	

	
	
	/**
	 * Number inputs are truncated by intValue. Strings that do not parse, other types and null all
	 * give 0.
	 */
	public static int toInt(Object value) {
		int result = 0;
		if (value != null) 
		{
			if (value instanceof Number) {
				result = ((Number) value).intValue();
			} else if (value instanceof String) {
				try {
					result = Integer.parseInt((String) value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike toInt, a non-numeric string is not caught here, so Long.parseLong's
	 * NumberFormatException reaches the caller. Null and other types give 0.
	 */
	public static long toLong(Object value) {
		if (value != null) 
		{
			if (value instanceof Number) {
				return ((Number) value).longValue();
			} else if (value instanceof String) {
				return Long.parseLong((String) value);
			}
		}
		return 0;
	}
	
	/**
	 * As in toLong, a malformed string throws NumberFormatException instead of giving 0.
	 */
	public static float toFloat(Object value) {
		if (value != null) 
		{
			if (value instanceof Number) {
				return ((Number) value).floatValue();
			} else if (value instanceof String) {
				return Float.parseFloat((String) value);
			}
		}
		return 0;
	}

	public static double toDouble(Object value) 
	{
		double result = 0.0f;
		if (value != null) 
		{
			if (value instanceof Number) {
				result = ((Number) value).doubleValue();
			} else if (value instanceof String) {
				try {
					result = Double.parseDouble((String) value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Strings go through Boolean.parseBoolean, so only "true" in any letter case gives true. Null
	 * and other types give false.
	 */
	public static boolean toBoolean(Object value) 
	{
		boolean result = false;
		if (value != null) {
			if (value instanceof Boolean) {
				result = (Boolean) value;
			} else if (value instanceof String) {
				try {
					result = Boolean.parseBoolean((String) value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Math.random() is in [0,1), so the factor lies in (1-coef, 1+coef]. Value 1000 with coef 0.1
	 * gives about 900 to 1100, truncated by the cast.
	 */
	public static long jitterValue(long value,double coef)
	{
		double jitterCoef = 1.0f + coef*(1.0f - 2*Math.random());
		return (long)( (double)value*jitterCoef);
	}
	
	
	/**
	 * The upper bound is exclusive: min 2 and max 5 give 2, 3 or 4, because the product stays
	 * below 3 before truncation.
	 */
	public static int randomInt (int min, int max)
	{	
		return (int)(min+Math.random()*(max-min));
	}
	
	public static float randomFloat (float min, float max)
	{	
		return (float)Math.random()*(max-min)+min;
	}
	
 	public static String formatNumber(long value)
	{
 		DecimalFormat formatter = new DecimalFormat("###,###,###");
 		return formatter.format(value);
	}

	/**
	 * Space grouping is applied only when the decimal text is longer than four characters, minus
	 * sign included. 1234 stays "1234" and 12345 becomes "12 345".
	 */
	public static String formatNumberSpaced(long value)
	{

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');

        return String.valueOf(value).length()>4 ? new DecimalFormat("###,###,###", symbols).format(value) : String.valueOf(value);
	}

	/**
	 * Hours appear only when non-zero: 3725 gives "1:02:05" and 125 gives "2:05".
	 */
	public static String formatDuration(int seconds)
	{
		int secondsLeft = seconds % 60; 
		int minutes = seconds/60;
		int minutesLeft = minutes % 60; 
		int hours = minutes/60;
		if(hours > 0)
		{
			return String.format("%d:%02d:%02d", hours,minutesLeft,secondsLeft);
		}
		else
		{
			return String.format("%d:%02d",minutesLeft,secondsLeft);
		}


	}

	/**
	 * Shows at most the two largest non-zero units with localized suffixes, so seconds are dropped
	 * once hours appear. 3725 gives one hour and two minutes.
	 */
	public static String formatDurationLocalized(int seconds)
	{
		int secondsLeft = seconds % 60; 
		int minutes = seconds/60;
		int minutesLeft = minutes % 60; 
		int hours = minutes/60;
		if(hours > 0)
		{
			return String.format("%d%s %d%s", hours,IslandGameManager.localizeId(R.string.hourChar),minutesLeft,IslandGameManager.localizeId(R.string.minChar));
		}
		else if(minutesLeft > 0)
		{
			return String.format("%d%s %d%s",minutesLeft,IslandGameManager.localizeId(R.string.minChar),secondsLeft,IslandGameManager.localizeId(R.string.secChar));
		}
		else
		{
			return String.format("%d%s",secondsLeft,IslandGameManager.localizeId(R.string.secChar));
		}
	}
	
	/**
	 * Exactly 86400 seconds is not over the limit, so it still goes to formatDurationLocalized and
	 * shows as 24 hours.
	 */
	public static String formatDurationAuto(int seconds)
	{
		// More than one day
		if(seconds > 86400)
		{
			return TimeFormatter.format(seconds, true);			
		}
		else
		{
			return formatDurationLocalized(seconds);
		}
	}

	public static boolean hasStringResource(Activity activity, String name)
	{
		boolean res = false;
		final Resources resources = activity.getResources();
		// getIdentifier returns 0 when no string resource of that name exists in this package.
		int id = resources.getIdentifier(name, "string", activity.getPackageName());
		if (id != 0) 
		{
			try 
			{
				activity.getString(id);
				res = true;
			} 
			catch (Exception e) {
                            
			}
		}
		return res;
	}
        
    public static String defaultIfEmpty(String value, String defaultValue) {
        return ((value == null || value.length() == 0)) ? defaultValue : value;
    }

	
	/**
	 * Falls back to the name itself when no resource matches, so the caller gets the key back as
	 * text.
	 */
	public static String getStringByName(Activity activity, String name)
	{
		String res = name;
		final Resources resources = activity.getResources();
		int id = resources.getIdentifier(name, "string", activity.getPackageName());
		if (id != 0) 
		{
			try 
			{
				res = activity.getString(id);
			} 
			catch (Exception e) {
			}
		}
		return res;
	}
	

	public static String getStringById(Activity activity, int id)
	{
		final Resources resources = activity.getResources();
		// This text is returned as is when the id is not found.
		String res = "no_translation";
		try
		{
			res = resources.getString(id);
		}
		catch (Resources.NotFoundException e) {
		}
		return res;
	}
	
	public static Bitmap decodeBitmap(InputStream is) {
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    return BitmapFactory.decodeStream(is,null,opt);
	}
	
	/**
	 * An empty string passes, because the loop never runs.
	 */
	public static boolean isNumeric(String str)  
	{  
	  for (char c : str.toCharArray())
	  {
	    if (!Character.isDigit(c)) return false;
	  }
	  return true;
	}  
	
	/**
	 * Each comma-separated piece is trimmed and parsed, so "1, 2,3" gives [1, 2, 3]. An empty
	 * string or an empty piece throws NumberFormatException.
	 */
	public static ArrayList<Integer> parseIntList(String str)
	{
		String[] chunks = str.split(",");
		ArrayList<Integer> ret = new ArrayList<Integer>(chunks.length);
		for(String s : chunks)
		{
			ret.add(Integer.parseInt(s.trim()));
		}
		return ret;
	}
	
	/**
	 * Copies src[start] through src[end-1]. The end is exclusive, so start 2 and end 5 give three
	 * bytes.
	 */
	public static byte[] copyByteRange(byte[] src,int start,int end)
	{
		int len = end - start;
		byte[] ret = new byte[len];
		for(int i=start; i<end;i++)
			ret[i-start] = src[i];
		
		return ret;
	}
	
	/**
	 * Little-endian order: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	 */
	public static byte[] intToBytes(int x)
	{
		byte[] ret = new byte[4];
		ret[0] = (byte)(x & 0xff);
		ret[1] = (byte)(x >> 8 & 0xff);
		ret[2] = (byte)(x >> 16 & 0xff);
		ret[3] = (byte)(x >> 24 & 0xff);
		return ret;
	}
	
	/**
	 * Shuffling the indices 0..total-1 and marking the first num of them sets exactly num distinct
	 * entries true. A num above total throws IndexOutOfBoundsException.
	 */
	public static ArrayList<Boolean> randomBooleans(int total,int num)
	{
		ArrayList<Boolean> linArray = new ArrayList<Boolean>(total);
		
		ArrayList<Integer> indexAray = new ArrayList<Integer>();
		for(int i=0;i<total;i++)
		{
			indexAray.add(i,i);
			linArray.add(i,new Boolean(false));
		}
		Collections.shuffle(indexAray);
				
		for(int i=0;i<num;i++)		
		{			
			linArray.set(indexAray.get(i),new Boolean(true));
		}
		
		return linArray;
	}
	
	
}
