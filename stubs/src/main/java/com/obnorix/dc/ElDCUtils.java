/*
 * Stand-in for com.obnorix.dc.ElDCUtils of the Java DC server library that the signing applet
 * (060_applet) was built with, which can't be had: the helpers the applet calls, handed on to the
 * JDK's key stores and certificate paths.
 */
package com.obnorix.dc;

import ObnoRix.Base.SBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public final class ElDCUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * "true", "yes", "on" and "1" give true, "false", "no", "off" and "0" false (any case);
     * anything else gives defaultValue.
     */
    public static boolean stringToBoolean(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        String s = value.trim().toLowerCase();
        if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1"))
            return true;
        if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0"))
            return false;
        return defaultValue;
    }

    /** Upper-case hexadecimal digits, two a byte. */
    public static String base16Encode(byte[] data) {
        return SBUtils.binaryToString(data);
    }

    /** True when the certificate names itself as issuer and its signature checks with its own key. */
    public static boolean isSelfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
            return false;
        try {
            cert.verify(cert.getPublicKey());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /** The X.509 path of the certificates, in order; null when they don't make one. */
    public static CertPath createCertPath(ArrayList<Certificate> certs) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertPath(certs);
        }
        catch (Exception e) {
            return null;
        }
    }

    /** The JDK's trusted certificates (lib/security/cacerts); null when they can't be read. */
    public static KeyStore getJavaTrustedStorage() {
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, null);
            return ks;
        }
        catch (Exception e) {
            return null;
        }
    }

    /** The user's Windows certificate store ("Windows-MY"); null where there is none. */
    public static KeyStore getWindowsUserStorage() {
        return openStore("Windows-MY");
    }

    /** The Windows trusted root certificates ("Windows-ROOT"); null where there are none. */
    public static KeyStore getWindowsTrustedStorage() {
        return openStore("Windows-ROOT");
    }

    private static KeyStore openStore(String type) {
        try {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(null, null);
            return ks;
        }
        catch (Exception e) {
            return null;
        }
    }
}
