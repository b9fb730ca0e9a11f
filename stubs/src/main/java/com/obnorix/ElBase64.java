/*
 * Stand-in for com.obnorix.ElBase64 of the Java DC server library that the signing applet
 * (060_applet) was built with, which can't be had: the Base64 of the request the applet is given
 * and of the signature it sends back, handed on to java.util.Base64.
 */
package com.obnorix;

import java.util.Base64;

public final class ElBase64 {

    /**
     * Decodes Base64 text, white space (line breaks) skipped; IllegalArgumentException when the
     * text is not Base64.
     */
    public static byte[] decodeString(String value) {
        return Base64.getDecoder().decode(value.replaceAll("\\s", ""));
    }

    public static String encodeString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
