/*
 * Default GameValuesProvider values for subclasses to override: a fixed host, debug mode off, GCM
 * enabled and no custom GCM sender id.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GameValuesProviderBase implements GameValuesProvider {
    private static final long serialVersionUID = -134769589400007255L;

    private final transient Logger logger = Logger.getLogger(this.getClass().getName());

    @Override
    public URI getHost() {
        URI result = null;
        try {
            result = new URI("https://api.service.example");
        } catch (URISyntaxException e) {
            logger.log(Level.SEVERE, "Unexpected exception at GameValuesProviderBase.getHost", e);
        }
        return result;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

	@Override
	public boolean isGcmEnabled() {
		return true;
	}
	@Override
	public String getCustomGcmSenderID() {
		// Returning null makes FzService.registerForGCM fall back to its fixed sender id when GCM
		// is enabled.
		return null;
	}
}
