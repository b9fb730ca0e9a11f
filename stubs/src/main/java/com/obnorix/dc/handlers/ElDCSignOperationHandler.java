/*
 * Part of the stand-in for the Java DC server library that the signing applet (060_applet) was
 * built with, which can't be had: what its operation handlers share. Each hands on to an
 * ObnoRix.DC handler, which signs with the certificates gathered here: those of the key stores
 * added (for the chains that go back with the signature) and the signing certificate with its
 * private key.
 */
package com.obnorix.dc.handlers;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.DC.TElDCSignOperationHandler;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public abstract class ElDCSignOperationHandler {

    protected final TElMemoryCertStorage storage = new TElMemoryCertStorage();
    private final TElDCSignOperationHandler handler;

    protected ElDCSignOperationHandler(TElDCSignOperationHandler handler) {
        this.handler = handler;
    }

    /** The ObnoRix.DC handler that does the work. */
    public TElDCSignOperationHandler getHandler() {
        return handler;
    }

    /** Adds the X.509 certificates of the key store and of the chains of its key entries. */
    public void addKeyStore(KeyStore keyStore) throws GeneralSecurityException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null)
                chain = new Certificate[] { keyStore.getCertificate(alias) };
            for (Certificate c : chain)
                if (c instanceof X509Certificate)
                    add(c.getEncoded(), null);
        }
    }

    /**
     * The certificate to sign with and its private key, which must give its encoding (PKCS#8);
     * keys kept in a token don't.
     */
    public void setSigningCertificate(X509Certificate cert, Key key) throws GeneralSecurityException {
        if (key == null || key.getEncoded() == null)
            throw new GeneralSecurityException("The private key can't be read from its storage");
        add(cert.getEncoded(), key.getEncoded());
    }

    private void add(byte[] certificate, byte[] privateKey) {
        TElX509Certificate c = new TElX509Certificate();
        c.loadFromBuffer(certificate);
        if (privateKey != null)
            c.loadKeyFromBuffer(privateKey);
        else if (storage.isPresent(c))
            return;
        storage.add(c, true);
    }
}
