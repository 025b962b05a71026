package com.google.orkut.oauth;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Basic implementation of OAuthRequest.
 *
 */
public class OAuthRequestImpl implements OAuthRequest {
  /**
   * Raw lists of Header and Parameter objects in insertion order; every entry is kept, even when a
   * key repeats.
   */
  private final ArrayList headers;
  private final ArrayList parameters;
  /**
   * Stored as given: the array is not copied or checked, so null is accepted and later changes by
   * the caller show through getBody().
   */
  private final byte[] body;
  private String token;
  private String tokenSecret;

  public OAuthRequestImpl(byte[] body) {
    this.body = body;
    headers = new ArrayList();
    parameters = new ArrayList();
  }

  /**
   * Gets the body of the request.
   */
  @Override
  public byte[] getBody() {
    return body;
  }

  /**
   * Gets the headers defined for the request.
   */
  @Override
  public Collection getHeaders() {
    // Returns the live list, not a copy; changing it changes this request.
    return headers;
  }

  /**
   * Gets the parameters defined for the request.
   */
  @Override
  public Collection getParameters() {
    return parameters;
  }

  /**
   * Adds an arbitrary http header to the request.
   *
   * @param key The header key.
   * @param value The header value.
   * @return An instance to this object.
   */
  @Override
  public OAuthRequest addHeader(String key, String value) {
    // Adding a key that is already present adds a second entry; nothing is replaced.
    headers.add(new Header(key, value));
    return this;
  }

  /**
   * Adds a query parameter to the request.
   *
   * @param key The parameter key.
   * @param value The parameter value.
   * @return An instance to this object.
   */
  @Override
  public OAuthRequest addParameter(String key, String value) {
    parameters.add(new Parameter(key, value));
    return this;
  }

  /**
   * For getting the token value set by {@link #setToken(String)}.
   *
   * @return The OAuth token value.
   */
  @Override
  public String getToken() {
    return token;
  }

  /**
   * For getting the token secret value set by {@link #setTokenSecret}.
   *
   * @return OAuth token secret.
   */
  @Override
  public String getTokenSecret() {
    return tokenSecret;
  }

  /**
   * Sets the OAuth token to be sent with this request.
   *
   * @param token OAuth token for this request.
   * @return The OAuth request.
   */
  @Override
  public OAuthRequest setToken(String token) {
    // Returning this lets setters chain, e.g. setToken(t).setTokenSecret(s).
    this.token = token;
    return this;
  }

  /**
   * Sets the OAuth token secret for this request.
   *
   * @param tokenSecret OAuth token secret for this request.
   * @return The OAuth request.
   */
  @Override
  public OAuthRequest setTokenSecret(String tokenSecret) {
    this.tokenSecret = tokenSecret;
    return this;
  }
}
