/*
 * Carries the game's values provider to the service as a serializable extra and exposes its host.
 * The provider must be serializable for the extra to be written, and non-null for getHost to work.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * What the game hands to FzService when it starts it (Intent extra KEY_SETTINGS).
 */
public class Settings implements Serializable {
    private static final long serialVersionUID = 1L;

    private final GameValuesProvider gameValuesProvider;

    public Settings(GameValuesProvider gameValuesProvider) {
        this.gameValuesProvider = gameValuesProvider;
    }

    public GameValuesProvider getGameValuesProvider() {
        return gameValuesProvider;
    }

    public URI getHost() {
        return gameValuesProvider.getHost();
    }
}
