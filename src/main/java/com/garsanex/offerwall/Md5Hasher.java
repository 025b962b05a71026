/*
 * Computes lowercase hexadecimal MD5 digests, used for the request hash and for checking the
 * signature on offer responses. md5 encodes the text as ISO-8859-1 bytes, digests them and passes
 * the result to toHex.
 */
package com.garsanex.offerwall;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5Hasher {

    /**
     * Writes each byte as two characters, high nibble first; >>> and & 0xf keep each nibble in
     * 0..15 despite sign extension, so the byte 0xA3 (-93) gives 'a' then '3'.
     */
    private static String toHex(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();

        for(int i=0; i < bytes.length; i++)
        {
            for(int j = 1; j >= 0; j--)
            {
                int currByte = (bytes[i] >>> (j*4)) & 0xf;

                if ((0 <= currByte) && (currByte <= 9))
                    sb.append((char) (currByte + 48));
                else
                    sb.append((char) (currByte - 10 + 97));
            }
        }

        return sb.toString();
    }

    public static String md5(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String result;

        byte[] buf = text.getBytes("iso-8859-1");
        md.update(buf, 0, text.length());
        buf = md.digest();
        result = toHex(buf);

        return result;
    }

}
