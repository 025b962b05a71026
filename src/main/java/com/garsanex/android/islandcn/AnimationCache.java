/*
 * Builds animations on demand from definitions parsed once from animations.plist, and keeps each
 * one by name so repeated requests for a name share one instance. It also maps a definition's
 * "low" setting to a numeric code.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.g.l;
import org.cocos2d.utils.g;

public class AnimationCache
{
	private static final AnimationCache instance = new AnimationCache();
	
	public static AnimationCache getInstance()
	{
		return instance;
	}
	
	HashMap<String, org.cocos2d.g.a_2> animationsCache = new HashMap();
	HashMap<String, Object> animationDefinitions = g.a(new GameFileStream("animations.plist", 2).getStream());
	
	private org.cocos2d.g.a_2 createAnimation(String name)
	{
		HashMap<String, Object> d = (HashMap<String, Object>)animationDefinitions.get(name);
		// fps 12 gives a delay of about 0.083; fps 0 gives float infinity rather than an
		// exception.
		float delay = 1.0f / ((Integer)d.get("fps")).intValue();
		org.cocos2d.g.a_2 a = org.cocos2d.g.a_2.a(name, delay);
		l f = l.a();
		
		ArrayList<String> l = (ArrayList<String>)d.get("frames");
		if (l != null)
		{
			for (String s: l)
			{
				a.a(f.c(s));
			}
			return a;
		}
		
		// count is an exclusive end index, not a frame total: start 1 and count 4 build names for
		// 1, 2 and 3 through the format string.
		int count = ((Integer)d.get("count")).intValue();
		int start = ((Integer)d.get("start")).intValue();
		String format = (String)d.get("format");
		
		
		
		for (int i = start; i < count; i++)
		{
			String fname = String.format(format, i);		
			a.a(f.c(fname));
		}

		return a;			
	}
	
	public org.cocos2d.g.a_2 getAnimation(String name)
	{
		org.cocos2d.g.a_2 a = animationsCache.get(name);
		if (a != null) return a;
		a = createAnimation(name);
		animationsCache.put(name, a);
		return a;
	}
	
	public int getLowMode(String name)
	{
		HashMap<String, Object> def = (HashMap<String, Object>)animationDefinitions.get(name);
		// Unknown names give 0, "play" 2, "still" 3, "empty" 4, and any other or missing "low"
		// value gives 1.
		if (def == null) return 0;
        String lowMode = def.containsKey("low") ? (String)def.get("low") : "";
		if (lowMode.equals("play"))
		{
			return 2;
		}
		else if (lowMode.equals("empty"))
		{
			return 4;
		}
		else if (lowMode.equals("still"))
		{
			return 3;
		}
		
		return 1;
	}
}
