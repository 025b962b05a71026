/*
 * Encodes bytes as Base64 on one line, using the platform codec with NO_WRAP so no line breaks are
 * inserted.
 */
package com.elravo.crypto;

import android.util.Base64;

/**
 * Base64 for the crypto operations. Only encoding is offered: the data these operations would
 * decode is hidden on purpose and is not decoded in this project.
 */
public final class Base64Codec {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        throw new UnsupportedOperationException("hidden data is not decoded");
    }
}
