/*
 * Stand-in for com.obnorix.dc.events.ElDCServerCertificateValidateListener of the Java DC server
 * library that the signing applet (060_applet) was built with, which can't be had: tells whether
 * the certificate that made a request signature is trusted.
 */
package com.obnorix.dc.events;

import java.util.EventListener;

public interface ElDCServerCertificateValidateListener extends EventListener {

    boolean isValidCertificate(ElDCServerCertificateValidateEvent aEvent);
}
