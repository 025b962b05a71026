package com.google.orkut.oauth;

/**
 * Basic implementation of a RequestFactory.
 *
 */
public class RequestFactoryImpl implements RequestFactory {
  /** 
   * Create an OAuthRequest using the specified body
   * @param body The body of the request.
   */
  @Override
  public OAuthRequest createRequest(byte[] body) {
    // Each call gives a new request with empty headers and parameters and no token or secret.
    return new OAuthRequestImpl(body);
  }
}
