/*
 * Opens a game data file from the app assets as an InputStream, choosing by mode. Mode 2 reads the
 * plain asset. Mode 0 reads through the EncryptedAssetLoader decoder, but only when that loader
 * exists and is ready. Mode 1 wraps the plain asset in an Adler32 CheckedInputStream. Any other
 * case, and any IOException while opening, leaves getStream returning null.
 */
package com.garsanex.android.islandcn.util;

import android.app.Activity;
import android.util.Log;

import com.garsanex.android.common.EncryptedAssetLoader;
import com.garsanex.android.islandcn.IslandActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class GameFileStream
{
    private InputStream stream;
    private IslandActivity activity;
    private String fileName;
    private Checksum checksum;

    public GameFileStream(String fileName, int mode)
    {
    	// Delegates with org.cocos2d.g.c.a as the activity, which must be an IslandActivity.
    	this(org.cocos2d.g.c.a, fileName, mode);
    }
    
    public GameFileStream(Activity activity, String fileName, int mode)
    {
        try
        {
            this.fileName = fileName;
            // For any other Activity the cast throws ClassCastException, which the IOException
            // handler does not catch.
            this.activity = (IslandActivity) activity;
            EncryptedAssetLoader rm = this.activity.getResourceManager();
            boolean encryption = (rm != null && rm.isReady());
            
			// mode 2: open the plain asset, bypassing the resource manager
            if(mode == 2)
            {
            	stream = this.activity.getAssets().open(this.fileName);
            	Log.w(getClass().getSimpleName(), "using uncrypted file: "+this.fileName);
            }
            	
            else if(mode == 0 && encryption) // decoded through the resource manager
            {
                try
                {
                    stream = rm.openDecoded(fileName);
                } catch (Exception exception)
                {
                    // Because of this wrapping, a decode failure escapes the constructor instead
                    // of being logged like an IOException.
                    throw new RuntimeException(exception);
                }
                Log.w(getClass().getSimpleName(), "using crypted file: "+this.fileName);
            }
            if(mode == 1) // plain asset wrapped in an Adler32 checksum stream
            	openChecksumStream();
        }
        catch (IOException ex1)
        {
        	Log.e(getClass().getSimpleName(), "failed to open file: "+this.fileName); 
        }

    }
    private void openChecksumStream() throws IOException
    {
    	InputStream uncryptedState = activity.getAssets().open(fileName);
    	// The Adler32 value is updated only as bytes are read through the returned stream.
    	checksum = new Adler32();
    	CheckedInputStream cis = new CheckedInputStream(uncryptedState, checksum);
    	stream = cis;
    	Log.w(getClass().getSimpleName(), "using checksum: "+this.fileName);
    }
    

    public InputStream getStream()
    {
        return stream;
    }

}
