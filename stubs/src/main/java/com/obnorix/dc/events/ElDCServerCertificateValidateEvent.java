/*
 * Stand-in for com.obnorix.dc.events.ElDCServerCertificateValidateEvent of the Java DC server
 * library that the signing applet (060_applet) was built with, which can't be had: a request
 * signature handler asks whether the certificate that made the signature is trusted; the other
 * certificates are those the signature carries.
 */
package com.obnorix.dc.events;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EventObject;

public class ElDCServerCertificateValidateEvent extends EventObject {

    private final Certificate signingCertificate;
    private final ArrayList<Certificate> otherCertificates;

    public ElDCServerCertificateValidateEvent(Object source, Certificate signingCertificate, ArrayList<Certificate> otherCertificates) {
        super(source);
        this.signingCertificate = signingCertificate;
        this.otherCertificates = otherCertificates;
    }

    public Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public ArrayList<Certificate> getOtherCertificates() {
        return otherCertificates;
    }
}
