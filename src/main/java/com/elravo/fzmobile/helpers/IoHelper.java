/*
 * Stores strings and serialized objects in one private SharedPreferences file. Plain properties
 * are read and written by key. saveObject serializes a Serializable, encodes the bytes as letters
 * and stores the text under the object_ prefix. loadObject reverses both steps.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IoHelper {
	
	private final static Logger logger = Logger.getLogger(IoHelper.class.getName());

	/**
	 * Mode 0 keeps the file private to the app, and commit writes it before returning.
	 */
	public static synchronized void setProperty(Context context, String key, String value){
		context.
		getSharedPreferences(SHARED_PREFERENCES_NAME, 0).
		edit().putString(key, value).commit();
	}
	public static String getProperty(Context context, String key, String defaultValue){
		return context.
		getSharedPreferences(SHARED_PREFERENCES_NAME, 0).
		getString(key, defaultValue);
	}
	public static synchronized void removeProperty(Context context,String key){
		context.
		getSharedPreferences(SHARED_PREFERENCES_NAME, 0).
		edit().remove(key).commit();
	}
	
	public static void saveObject(Context context,String key, Serializable object){
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeObject(object);
			oout.close();
			byte[] data = out.toByteArray();
			// each byte is stored as two letters 'a'..'p', high nibble first
			StringBuffer encodedData = new StringBuffer();
			for (int i = 0; i < data.length; i++){
				// Shifting and masking work on the sign-extended byte, so 0xF0 (-16) becomes 'p'
				// then 'a', and 0x3C becomes 'd' then 'm'.
				encodedData.append((char)((int)((data[i]>>4)&0xF)+'a'));
				encodedData.append((char)((int)((data[i]&0xF)+'a')));
			}
			setProperty(context, OBJECT_PREFERENCES_PREFIX+key, encodedData.toString());
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Unable to save object",e);
		}
	}
	
	@SuppressWarnings("unchecked")
    public static <T extends Serializable> T loadObject(Context context,String key) throws IOException, ClassNotFoundException{
		String encodedData = getProperty(context, OBJECT_PREFERENCES_PREFIX+key, null);
		// A missing or empty entry is reported as FileNotFoundException.
		if (encodedData==null || encodedData.equals("")) throw new FileNotFoundException("Object "+key+" not found");
		try{
			byte[] data = new byte[encodedData.length()/2];
			for (int i = 0; i < encodedData.length(); i+=2){
				// Reverses the letter pairs: 'p' then 'a' gives 15 shifted to 240, which the byte
				// cast wraps to -16, and then adds 0.
				data[i/2] = (byte)((encodedData.charAt(i)-'a')<<4);
				data[i/2] += (byte)((encodedData.charAt(i+1)-'a'));
			}
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream oin = new ObjectInputStream(in);
			Object ret = oin.readObject();
			oin.close();
			// The cast is unchecked, so a stored object of another type fails with
			// ClassCastException only where the caller uses it as T.
			return (T) ret;
		}catch (IOException e) {
			logger.log(Level.SEVERE,"Unable to load object",e);
			throw e;
		}catch (ClassNotFoundException e) {
			logger.log(Level.SEVERE,"Unable to load object",e);
			throw e;
		}
	}
	
	public static void removeObject(Context context,String key){
		// Deletes any app-private file named by the bare key, then the prefixed preference entry.
		context.deleteFile(key);
		removeProperty(context, OBJECT_PREFERENCES_PREFIX+key);
	}
	
	private static String SHARED_PREFERENCES_NAME = "default";
	/**
	 * This prefix keeps serialized entries apart from plain properties stored in the same
	 * preferences file.
	 */
	private static String OBJECT_PREFERENCES_PREFIX = "object_";
}
