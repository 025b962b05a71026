/*
 * A callback with no arguments that ActionDispatcher runs for a registered action.
 */
package com.garsanex.android.islandcn.dialogs;

public interface ActionHandler
{
	public void handle();
}
