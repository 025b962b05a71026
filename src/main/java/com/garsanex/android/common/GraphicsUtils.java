/*
 * Bitmap and file helpers for game graphics: capturing the GL frame into a Bitmap, opening
 * app-internal files and assets, and cropping, trimming and flipping bitmaps. openBuildingIcon
 * ties them together. It tries asset icons first, then a PNG cached in internal storage, then cuts
 * the frame out of a sprite sheet with loadSpriteBitmap and caches it through saveFile, so later
 * calls find the file. openFile, internalFileExists and saveFile each split paths on "/" and
 * rebuild them under getFilesDir().
 */
package com.garsanex.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.SpriteInfo;
import com.garsanex.android.islandcn.SpriteRegistry;
import com.garsanex.android.islandcn.graphics.SpriteFrameData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class GraphicsUtils 
{
	/**
	 * Read once when the class is first loaded and shared by every caller.
	 */
	public static final float density = org.cocos2d.g.c.g().b().getResources().getDisplayMetrics().density;
	
	public static Bitmap captureScreen() 
	{
		int w = (int)org.cocos2d.g.c.g().j().a;
		int h = (int)org.cocos2d.g.c.g().j().b;
		
		// Two buffers are used because rows are written in reverse order. Copying in place would
		// overwrite rows not yet read.
		int[]  bitmapBuffer = new  int[w * h];
		int[]  bitmapSource = new  int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);

		org.cocos2d.g.c.d_3. glReadPixels( 0, 0,  w,  h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

		// If glGetError reports any error after the read, the capture gives null.
		if ( org.cocos2d.g.c.d_3.glGetError() != GL10.GL_NO_ERROR ) 
		{
			return null;
		}

		// Flip the rows and swap the red and blue channels
		int offset1, offset2;
		// glReadPixels fills rows starting from the bottom of the frame, so row i goes to row
		// h-i-1: with h 480, row 0 becomes row 479. Within each int, bits 16-23 and bits 0-7 trade
		// places while alpha and green stay, matching Bitmap's ARGB layout.
		for (int i = 0; i < h; i++) 
		{
			offset1 = i * w;
			offset2 = (h - i - 1) * w;
			for (int j = 0; j < w; j++) 
			{
				int texturePixel = bitmapBuffer[offset1+j];
				int blue = (texturePixel >> 16) & 0xff;
				int red = (texturePixel << 16) & 0x00ff0000 ;
				int pixel = (texturePixel & 0xff00ff00 ) | red | blue;
				bitmapSource[ offset2+j] = pixel;
			}
		}

		Bitmap bmp = Bitmap.createBitmap(bitmapSource, w , h , Bitmap.Config.ARGB_8888);
		return bmp;
	}

	
	/**
	 * Returns null, after printing the stack trace, when the file is missing.
	 */
	public static InputStream openFile(String filename)
	{
		 InputStream is = null;
		 
		 File files = ServiceLocator.getGameController().getActivity().getFilesDir(); 	
		 String[] dirs = filename.split("/");
		 for(int i=0;i<dirs.length-1;i++)
		 {
			 files = new File(files, dirs[i]);
		 }
		 
		 try 
		 {
			 File file = new File(files,dirs[dirs.length-1]);
			 is = new FileInputStream(file);
		} 
		 catch (FileNotFoundException e) 
		 {
			e.printStackTrace();
		 }
		
		 return is;
	}
	
	/**
	 * Returns null when the asset cannot be opened.
	 */
	public static InputStream openAsset(String filename)
	{
		 InputStream is = null;
		 Context context = ServiceLocator.getGameController().getActivity();
		 try 
		 {
			 is = context.getAssets().open(filename);
		} 
		 catch (FileNotFoundException e) 
		 {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 return is;
	}
	
	/**
	 * Existence is judged only by whether opening the asset throws.
	 */
	public static boolean assetExists(String filename)
	{
		boolean ret = false;
		try 
		{
			ServiceLocator.getGameController().getActivity().getAssets().open(filename);
			ret = true;
		} catch (Exception e) 
		{
		}

		return ret;
	}
	
	/**
	 * Creates the files directory and every intermediate directory of the path along the way, so
	 * even a check leaves those directories behind.
	 */
	public static boolean internalFileExists(String filename)
	{
		File files = ServiceLocator.getGameController().getActivity().getFilesDir(); 
		files.mkdir();
		String[] dirs = filename.split("/");
		for(int i=0;i<dirs.length-1;i++)
		{
			files = new File(files, dirs[i]);
			files.mkdir();
		}
		
		File file = new File(files,dirs[dirs.length-1]);
		return file.exists();
	}

	/**
	 * The four rect fields are passed to createBitmap as the x, y, width and height of the region
	 * to copy.
	 */
	private static Bitmap cropBitmap(Bitmap bmp, org.cocos2d.l.f rect)
	{
		Bitmap croppedBitmap = Bitmap.createBitmap(bmp,
				(int)rect.a.a,
				(int)rect.a.b, 
				(int)rect.b.a, 
				(int)rect.b.b);
		return croppedBitmap;
	}
	
	private static Bitmap loadSpriteBitmap(String spriteName)
	{
		Bitmap ret = null;
		SpriteInfo info = SpriteRegistry.instance.getSpriteInfo(spriteName);
		// Returns null when the sprite is unknown or has no frame name.
		if(info!= null && info.frameName!=null)
		{
			org.cocos2d.g.k data = org.cocos2d.g.l.a().a(info.frameName);
			// The whole sheet is decoded before the frame is cut out.
			Bitmap sheet = CommonUtils.decodeBitmap(openAsset(((SpriteFrameData) data).getAssetPath()));
			ret = cropBitmap(sheet, data.c());
		}
		return ret;
	}
	
	private static void saveFile(byte[] data,String filename)
	{
		File files = ServiceLocator.getGameController().getActivity().getFilesDir();	
		files.mkdir();
		String[] dirs = filename.split("/");
		for(int i=0;i<dirs.length-1;i++)
		{
			files = new File(files, dirs[i]);
			files.mkdir();
		}
		File file = new File(files,dirs[dirs.length-1]);
		
		try 
		{
			 // A failure here returns before anything is written. An existing file is kept, then
			 // truncated and rewritten by the stream.
			 file.createNewFile();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		
		try 
		{
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static boolean isMoneyIcon(String icon)
	{
		// Exact, case-sensitive name match; a null icon throws.
		return icon.equals("money_bucks.png")            ||
			   icon.equals("money_piastre.png")          ||
			   icon.equals("fly_xp_light.png")           ||
			   icon.equals("dollarsSmall.png")           ||
			   icon.equals("piastrSmall.png")            ||
			   icon.equals("fly_buck_light.png")		 ||
			   icon.equals("action_energy_drop.png")	 ||
			   icon.equals("achiv_small_xp.png")	     ||
			   icon.equals("snipe_gold.png")			 ||
			   icon.equals("snipe_green.png")			 ||
			   icon.equals("blueprint-drop.png");
	}
	
	public static Bitmap loadAssetBitmap(String filename)
	{
		return CommonUtils.decodeBitmap(openAsset(filename));
	}
	
	public static InputStream openBuildingIcon(String cardname)
	{
		InputStream is;
		
		if(cardname == null)
		{
			is = null;
		}
		else
		{
			// A trailing ".png" is stripped so that "farm.png" and "farm" look up the same
			// building. The length check leaves ".png" on its own unchanged.
			if(cardname.length() > 4 && cardname.substring(cardname.length()-4, cardname.length()).equals(".png"))
				cardname = cardname.substring(0, cardname.length()-4);
			
			HashMap card = ServiceLocator.getStorageRegistry().getBuilding(cardname);
			
			String internalPath = "/buildings/"+cardname+".png";
			// Lookup order is an asset named after the card, then the asset named by the building
			// record's "icon" entry, then the cached internal file.
			if(assetExists("icons/"+cardname+".png"))
			{
				is = openAsset("icons/"+cardname+".png");
			}
			else if(card !=null && assetExists("icons/"+(String)card.get("icon")))
			{
				is = openAsset("icons/"+(String)card.get("icon"));
			}
			else if(internalFileExists(internalPath))
			{
				is = openFile(internalPath);
			}
			else
			{
				// Render the icon from the sprite sheet and cache it in internal storage
				try 
				{
					// An unknown sprite gives a null bmp, so compress throws and control reaches
					// the default icon below, as with any other failure.
					Bitmap bmp = loadSpriteBitmap(cardname);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
					byte[] data = bos.toByteArray();
					saveFile(data,internalPath);
					is = openFile(internalPath);
				} catch (Exception e) 
				{
					e.printStackTrace();
					try 
					{
						// The Russian default icon is chosen only when the device language is
						// "ru"; every other language gets the English one.
						String iconName = Locale.getDefault().getLanguage().equals("ru") ? "icons/default_building_ru.png" : "icons/default_building_en.png";
						is = openAsset(iconName);
						
					} catch (Exception innerException) 
					{
						e.printStackTrace();
						innerException.printStackTrace();
						is = null;
					}
				}
			}
		}
		return is;
	}
	
	public static Bitmap trimTransparent(Bitmap bmp)
	{
		Point min = new Point(bmp.getWidth(),bmp.getHeight());
		Point max = new Point(-1,-1);
		for(int i=0;i<bmp.getWidth();i++)
		{
			for(int j=0;j<bmp.getHeight();j++)
			{
				// Only a pixel whose ARGB int is exactly 0 counts as empty. A transparent pixel
				// with colour bits still counts as content.
				if(bmp.getPixel(i, j) != 0)
				{
					if(i<min.x) min.x = i;
					if(j<min.y) min.y = j;
					if(i>max.x) max.x = i;
					if(j>max.y) max.y = j;
				}
			}
		}
		
		// If max.x is still -1, no non-zero pixel was found, and the bitmap is returned unchanged.
		if(max.x < 0)
			return bmp;
		
		org.cocos2d.l.e pos = new org.cocos2d.l.e();
		pos.b(min.x, min.y);
		// The +1 is needed because the bounds are inclusive: content in columns 2..5 and rows 3..7
		// gives a 4x5 crop at (2,3).
		org.cocos2d.l.g size = org.cocos2d.l.g.a(max.x - min.x + 1, max.y - min.y + 1);
		org.cocos2d.l.f rect = new org.cocos2d.l.f(pos, size);
		return cropBitmap(bmp, rect);
	}
	
	
	public static Bitmap flipBitmap (Bitmap source, int mode)
	{
		  Matrix matrix = new Matrix();
		  // Mode 0 mirrors top to bottom and mode 1 mirrors left to right; any other mode gives
		  // null.
		  switch (mode)
		  {
			  case 0: matrix.preScale(1.0f, -1.0f); break;
			  case 1: matrix.preScale(-1.0f, 1.0f); break;
			  default:return null; 
		  }
		  Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		  return result;
	}	
	

}
