package com.google.orkut.config;

/**
 * Interface of a provider of the URL of the OAuth server.
 *
 */
public interface ServerUrlProvider {
  /**
   * Get the server URL.
   * @return The server URL
   */
  String getServerUrl();
}
