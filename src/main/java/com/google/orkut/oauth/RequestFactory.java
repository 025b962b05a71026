package com.google.orkut.oauth;

/**
 * Factory interface for creating Request objects.
 *
 */
public interface RequestFactory {
  /** 
   * Create an OAuthRequest using the specified body.
   * @param body The body of the request.
   * @return OAuthRequest
   */
  public OAuthRequest createRequest(byte[] body);
}
