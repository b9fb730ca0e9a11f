/*
 * Stand-in for com.obnorix.dc.handlers.ElDCServerPKCS1RequestSignatureHandler of the Java DC
 * server library that the signing applet (060_applet) was built with, which can't be had: the
 * check of a PKCS#1 request signature, with one listener that gives the signer's certificate and
 * one that tells whether it is trusted. The DC states of ObnoRix.Base carry no request signature,
 * so ElDCStandardServer never asks it (see there).
 */
package com.obnorix.dc.handlers;

import com.obnorix.dc.events.ElDCServerCertificateNeededListener;
import com.obnorix.dc.events.ElDCServerCertificateValidateListener;

import java.util.TooManyListenersException;

public class ElDCServerPKCS1RequestSignatureHandler {

    private ElDCServerCertificateNeededListener certificateNeededListener;
    private ElDCServerCertificateValidateListener certificateValidateListener;

    /** TooManyListenersException when one is already set. */
    public void addCertificateNeededListener(ElDCServerCertificateNeededListener listener) throws TooManyListenersException {
        if (certificateNeededListener != null)
            throw new TooManyListenersException();
        certificateNeededListener = listener;
    }

    /** TooManyListenersException when one is already set. */
    public void addCertificateValidateListener(ElDCServerCertificateValidateListener listener) throws TooManyListenersException {
        if (certificateValidateListener != null)
            throw new TooManyListenersException();
        certificateValidateListener = listener;
    }
}
