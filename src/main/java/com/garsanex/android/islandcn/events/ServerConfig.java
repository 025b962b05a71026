package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.R;

/**
 * Address of the game server that takes crash reports. It is the setting R.string.server_url with path /ep.php,
 * read when the class is first used.
 */
public class ServerConfig {
	public static String serverUrl = org.cocos2d.g.c.g().b().getString(R.string.server_url) + "/ep.php";
}
