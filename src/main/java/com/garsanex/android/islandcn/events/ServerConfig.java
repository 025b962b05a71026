/*
 * Builds one static server address by appending a fixed path to what RequestManager returns; it is
 * computed once, when the class loads.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.RequestManager;

/**
 * Address of the game server that takes crash reports. It is the setting server_url with path /ep.php,
 * read when the class is first used.
 */
public class ServerConfig {
	public static String serverUrl = RequestManager.getServerUrl(org.cocos2d.g.c.g().b()) + "/ep.php";
}
