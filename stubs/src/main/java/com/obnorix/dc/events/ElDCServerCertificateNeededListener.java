/*
 * Stand-in for com.obnorix.dc.events.ElDCServerCertificateNeededListener of the Java DC server
 * library that the signing applet (060_applet) was built with, which can't be had: gives the
 * certificate that made a request signature (null when it is not known).
 */
package com.obnorix.dc.events;

import java.security.cert.Certificate;
import java.util.EventListener;

public interface ElDCServerCertificateNeededListener extends EventListener {

    Certificate getCertificate(ElDCServerCertificateNeededEvent aEvent);
}
