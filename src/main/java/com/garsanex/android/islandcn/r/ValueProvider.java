/*
 * Single keyed lookup that returns an untyped Object; ServiceLocator holds two such providers.
 */
package com.garsanex.android.islandcn.r;

public interface ValueProvider {
    Object getValue(String key);
}
