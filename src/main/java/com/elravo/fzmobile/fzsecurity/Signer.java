/*
 * A class that cannot be instantiated: its only constructor is private and it has no other
 * members.
 */
package com.elravo.fzmobile.fzsecurity;

/**
 * The request signer of the portal SDK. Only its class name is used (by com.elravo.crypto); it
 * holds no key and runs none of the crypto operations.
 */
public final class Signer {
    private Signer() {
    }
}
