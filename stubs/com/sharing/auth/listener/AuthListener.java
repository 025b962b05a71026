/*
 * Stand-in for the listener interface of the VK sign-in library that SocialSharing uses (no
 * registry serves it): how a VK authorization ends.
 */
package com.sharing.auth.listener;

public interface AuthListener {
    void onError(int code, String message);

    void onComplete(String token);
}
