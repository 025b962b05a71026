/*
 * Sends text to the server through RequestManager and runs the actions the server returns. send()
 * posts without a callback. sendWithRetry builds a statistics request from counters and may repeat
 * it once. sendBinary turns bytes into text first and sends it through send(). sendAll passes each
 * returned action to the ActionManager, and isConnected asks RequestManager whether the network is
 * available.
 */
package com.garsanex.android.islandcn.events;

import android.text.TextUtils;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.r.NetworkSender;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game's channel to its server: reports and statistics are posted to reportUrl (the setting
 * server_url, path /ep.php), and actions the server hands back are run by the ActionManager
 * handlers registered under their names.
 */
public class Advertising implements NetworkSender {
	/**
	 * Built once when the class loads, so a later change to the server URL setting is not seen.
	 */
	public static String reportUrl = RequestManager.getServerUrl(org.cocos2d.g.c.g().b()) + "/ep.php";

	@Override
	public void send(String data) {
		RequestManager.getInstance().post(reportUrl, data, 0, 1, null);
	}

	/**
	 * Posts the named counters with their current values, for example "stat&type=s&metrics=a:b&a=3&b=0".
	 * With retry set, a failed post is sent once more.
	 */
	@Override
	public void sendWithRetry(final String type, final boolean retry, final ArrayList<String> metrics) {
		// 200 is only the starting size; the builder grows as needed.
		StringBuilder request = new StringBuilder(200);
		request.append("stat&type=").append(type);
		// An empty metric list gives "metrics=" with no value pairs after it.
		request.append("&metrics=").append(TextUtils.join(":", metrics));
		for (String metric : metrics) {
			request.append("&").append(metric).append("=").append(AchievementManager.getInstance().getCounter(metric));
		}
		final String data = request.toString();
		// Of the callbacks only onFailure does anything, so a successful response is ignored.
		RequestManager.getInstance().post(reportUrl, data, 0, 1, new RequestManager.RequestCallback() {
			@Override
			public void onResponse(int requestId, byte[] response) {
			}

			@Override
			public void onData(ByteArrayOutputStream accumulatedResponse) {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public void onFailure() {
				if (retry) {
					// The retry goes through send(), which posts with no callback, so a failure is
					// sent again at most once.
					send(data);
				}
			}
		});
	}

	/**
	 * Each entry names its action under "action" and carries the action's parameters beside it,
	 * for example {action: "questAction", act: 0, quest: "quest_albert"}. Unknown actions are
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void sendAll(ArrayList<Object> actions) {
		if (actions == null) {
			return;
		}
		for (Object entry : actions) {
			// Entries that are not maps, or that have no string under "action", are skipped
			// without notice.
			if (entry instanceof HashMap) {
				HashMap<String, Object> action = (HashMap<String, Object>) entry;
				Object name = action.get("action");
				if (name instanceof String) {
					// The handler gets the whole entry, its "action" key included, as its
					// parameters.
					ActionManager.getInstance().execute((String) name, action);
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		return RequestManager.getInstance().isNetworkAvailable();
	}

	/**
	 * The bytes travel as text after the message type, for example "bin&type=2&data=…".
	 */
	@Override
	public void sendBinary(int type, byte[] data) {
		// URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_WRAP adds no line breaks, so
		// the data stays one token in the request.
		send("bin&type=" + type + "&data=" + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE));
	}
}
