/*
 * Stand-in for the graph user of the Facebook SDK 3 (see GraphObject).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
    /**
     * The SDK's GraphUser also declares getName, getFirstName and other profile getters.
     */
    String getId();
}
