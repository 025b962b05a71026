/*
 * Snapshots a provider's four values in the constructor and returns them unchanged afterwards, so
 * later changes in the source provider are not seen. Being package-private, it can only be built
 * by code in the service package.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * A copy of a provider's values, taken once, that can be stored whatever class the game's own
 * provider is.
 */
class SafeProvider implements GameValuesProvider {
    private static final long serialVersionUID = 1L;

    private final URI host;
    private final boolean debugMode;
    private final boolean gcmEnabled;
    private final String customGcmSenderID;

    SafeProvider(GameValuesProvider provider) {
        // Each getter of the source is called exactly once, here; a null provider fails at this
        // line.
        host = provider.getHost();
        debugMode = provider.isDebugMode();
        gcmEnabled = provider.isGcmEnabled();
        customGcmSenderID = provider.getCustomGcmSenderID();
    }

    @Override
    public URI getHost() {
        return host;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public boolean isGcmEnabled() {
        return gcmEnabled;
    }

    @Override
    public String getCustomGcmSenderID() {
        return customGcmSenderID;
    }

    @Override
    public String toString() {
        // The sender id is left out of the text form.
        return "SafeProvider{host=" + host + ", debug=" + debugMode + ", gcm=" + gcmEnabled + "}";
    }
}
