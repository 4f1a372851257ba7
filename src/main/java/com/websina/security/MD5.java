/*
 * Turns text into the MD5 digest of its UTF-8 bytes, written as upper-case hex with two characters
 * per byte.
 */
package com.websina.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
    /** the MD5 digest of the text as 32 upper-case hex characters */
    public static String hash(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                buff.append(String.format("%02X", digest[i] & 0xff));
            return buff.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
}
