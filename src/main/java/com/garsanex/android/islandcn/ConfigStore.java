/*
 * Fills a map once, in either constructor, from the stream of a GameFileStream over the given
 * file, then answers ValueProvider lookups from that map; keys not present give null.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;

import com.garsanex.android.islandcn.r.ValueProvider;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.HashMap;

import org.cocos2d.utils.g;

public class ConfigStore implements ValueProvider
{
	private HashMap<String, Object> values;
	
	public ConfigStore(String filename, long siteId)
	{
		values = g.a(new GameFileStream(filename, 0).getStream());
	}
	
	public ConfigStore(Activity activity, String filename, long siteId)
	{
		values = g.a(new GameFileStream(activity, filename, 0).getStream());
	}
	
	@Override
	public Object getValue(String key)
	{
		return values.get(key);
	}
}
