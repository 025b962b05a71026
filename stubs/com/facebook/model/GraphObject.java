/*
 * Stand-in for the graph object of the Facebook SDK 3: an interface whose getters read the fields
 * of an object the Graph API answered (see Response.getGraphObjectAs).
 */
package com.facebook.model;

/**
 * The SDK's interface also declares getProperty, setProperty, asMap and cast.
 */
public interface GraphObject {
}
