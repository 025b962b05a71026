/*
 * Routes action strings received through MessageSink.send to the handler registered under the same
 * string, and ignores strings that have no handler.
 */
package com.garsanex.android.islandcn.dialogs;

import com.garsanex.android.islandcn.r.MessageSink;

import java.util.HashMap;

public class ActionDispatcher implements MessageSink
{
	private HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();
	
	public void register(String action, ActionHandler handler)
	{
		// Registering an action a second time replaces its earlier handler.
		handlers.put(action, handler);
	}
	
	@Override public void send(String action)
	{
		if(handlers.containsKey(action))
			handlers.get(action).handle();
	}
}
