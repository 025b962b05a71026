/*
 * Unchecked, so methods that throw it need not declare it; it carries only a message.
 */
package com.garsanex.android.islandcn;

/**
 * Thrown when the game state turns out inconsistent (for example a map that can't be switched to).
 */
public class GameStateException extends RuntimeException {
    public GameStateException(String message) {
        super(message);
    }
}
