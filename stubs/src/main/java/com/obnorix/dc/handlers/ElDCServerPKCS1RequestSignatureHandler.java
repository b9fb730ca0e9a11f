/*
 * Stand-in for com.obnorix.dc.handlers.ElDCServerPKCS1RequestSignatureHandler of the Java DC
 * server library that the signing applet (060_applet) was built with, which can't be had: the
 * check of a request signature, with one listener that gives the signer's certificate and one that
 * tells whether it is trusted. It hands on to ObnoRix.DC's TElDCServerCMSRequestSignatureHandler,
 * the check of the signatures that TElDCRequestFactory.signRequest makes, and its listeners to
 * that handler's events.
 */
package com.obnorix.dc.handlers;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.DC.TElDCServerCMSRequestSignatureHandler;
import ObnoRix.DC.TElDCServerRequestSignatureHandler;
import ObnoRix.DC.TSBDCServerCertificateNeededEvent;
import ObnoRix.DC.TSBDCServerCertificateValidateEvent;

import com.obnorix.dc.events.ElDCServerCertificateNeededEvent;
import com.obnorix.dc.events.ElDCServerCertificateNeededListener;
import com.obnorix.dc.events.ElDCServerCertificateValidateEvent;
import com.obnorix.dc.events.ElDCServerCertificateValidateListener;

import org.freepascal.rtl.TObject;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.TooManyListenersException;

public class ElDCServerPKCS1RequestSignatureHandler {

    private ElDCServerCertificateNeededListener certificateNeededListener;
    private ElDCServerCertificateValidateListener certificateValidateListener;
    private final TElDCServerCMSRequestSignatureHandler handler = new TElDCServerCMSRequestSignatureHandler();

    /** The ObnoRix.DC handler that does the work. */
    public TElDCServerRequestSignatureHandler getHandler() {
        return handler;
    }

    /** TooManyListenersException when one is already set. */
    public void addCertificateNeededListener(ElDCServerCertificateNeededListener listener) throws TooManyListenersException {
        if (certificateNeededListener != null)
            throw new TooManyListenersException();
        certificateNeededListener = listener;
        handler.setOnCertificateNeeded(new TSBDCServerCertificateNeededEvent(this, "certificateNeeded",
                new Class[] { TObject.class, TObject.class, TElX509Certificate[].class, TSBBoolean.class }));
    }

    /** TooManyListenersException when one is already set. */
    public void addCertificateValidateListener(ElDCServerCertificateValidateListener listener) throws TooManyListenersException {
        if (certificateValidateListener != null)
            throw new TooManyListenersException();
        certificateValidateListener = listener;
        handler.setOnCertificateValidate(new TSBDCServerCertificateValidateEvent(this, "certificateValidate",
                new Class[] { TObject.class, TElX509Certificate.class, TElMemoryCertStorage.class, TSBBoolean.class }));
    }

    private void certificateNeeded(TObject sender, TObject info, TElX509Certificate[] cert, TSBBoolean freeOnFinish) {
        Certificate c = certificateNeededListener.getCertificate(new ElDCServerCertificateNeededEvent(this));
        cert[0] = null;
        if (c == null)
            return;
        try {
            cert[0] = new TElX509Certificate();
            cert[0].loadFromBuffer(c.getEncoded());
        }
        catch (GeneralSecurityException e) {
            throw new EObnoRixError(e.getMessage(), e);
        }
        TSBBoolean.assign(true).fpcDeepCopy(freeOnFinish);
    }

    private void certificateValidate(TObject sender, TElX509Certificate signingCert, TElMemoryCertStorage otherCerts, TSBBoolean valid) {
        ArrayList<Certificate> others = new ArrayList<Certificate>();
        for (int i = 0; i < otherCerts.getCount(); i++)
            others.add(certificate(otherCerts.getCertificate(i)));
        TSBBoolean.assign(certificateValidateListener.isValidCertificate(
                new ElDCServerCertificateValidateEvent(this, certificate(signingCert), others))).fpcDeepCopy(valid);
    }

    private static Certificate certificate(TElX509Certificate cert) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getCertificateBinary()));
        }
        catch (GeneralSecurityException e) {
            throw new EObnoRixError(e.getMessage(), e);
        }
    }
}
