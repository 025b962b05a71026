/*
 * Extends Serializable so an instance can travel inside Settings as an Intent extra;
 * implementations must keep their fields serializable too.
 */
package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The values a game gives the portal SDK. It travels to FzService inside the Settings.
 */
public interface GameValuesProvider extends Serializable {
    URI getHost();

    boolean isDebugMode();

    boolean isGcmEnabled();

    /**
     * Null or empty for the SDK's own sender id.
     */
    String getCustomGcmSenderID();
}
