/*
 * Event handler that also exposes conditions, which GameEvent.toConditionMap copies under
 * "conditions".
 */
package com.garsanex.android.islandcn.events;

public interface ConditionalEvent extends EventHandler {
     Object getConditions();
}
