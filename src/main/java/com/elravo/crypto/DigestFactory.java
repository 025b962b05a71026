/*
 * Looks up a MessageDigest by algorithm name, turning the checked lookup failure into an unchecked
 * exception.
 */
package com.elravo.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestFactory
{
    public static MessageDigest getDigest(String alg)
    {
        try
        {
            return MessageDigest.getInstance(alg);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new RuntimeException(e.getMessage());
        }
    }


}
