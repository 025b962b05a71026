package com.google.orkut.oauth;

import java.util.Collection;

/**
 * OAuthRequest is an object used by OAuth clients for processing requests.
 *
 */
public interface OAuthRequest {

  /** Gets the header values defined for the request. */
  public Collection getHeaders();

  /** Gets the parameters defined for the request. */
  public Collection getParameters();

  /** Gets the body of the request. */
  public byte[] getBody();

  /** OAuth token of the request. */
  public String getToken();

  /** For setting the token value returned by getToken(). */
  public OAuthRequest setToken(String token);

  /** OAuth token secret of the request. */
  public String getTokenSecret();

  /** For setting the token secret value returned by getTokenSecret(). */
  public OAuthRequest setTokenSecret(String tokenSecret);

  /** Adds a HTTP header to the request with the specified values. */
  public OAuthRequest addHeader(String key, String value);

  /** Adds a parameter to the request with the specified values. */
  public OAuthRequest addParameter(String key, String value);

  /**
   * Name value pair of a parameter of the request.
   */
  static class Parameter {
    /**
     * Fields are package-private and not final, so code in this package can change them after
     * construction; other callers only see the getters.
     */
    String name;
    String value;

    /**
     * Only this package can create instances; no null or duplicate checks are made on name or
     * value.
     */
    Parameter(String name, String value) {
      this.name = name;
      this.value = value;
    }

    /**
     * Gets the name of the parameter.
     * @return The name of the parameter.
     */
    public String getName() {
      return name;
    }

    /**
     * Gets the value of the parameter.
     * @return The value of the parameter.
     */
    public String getValue() {
      return value;
    }
  }

  /**
   * HTTP Headers to be added to the request.
   */
  static class Header {
    /**
     * Same layout as Parameter: package-private, mutable fields and a package-private constructor,
     * with no checks on name or value.
     */
    String name;
    String value;

    Header(String name, String value) {
      this.name = name;
      this.value = value;
    }

    /**
     * Gets the name of the header.
     * @return The name of the header.
     */
    public String getName() {
      return name;
    }

    /**
     * Gets the value of the header.
     * @return The value of the header.
     */
    public String getValue() {
      return value;
    }
  }
}
