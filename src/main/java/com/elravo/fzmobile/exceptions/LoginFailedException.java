/*
 * A checked exception carrying only a message.
 */
package com.elravo.fzmobile.exceptions;

/**
 * The portal refused the player's login.
 */
public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
