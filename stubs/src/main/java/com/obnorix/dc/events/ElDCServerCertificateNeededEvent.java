/*
 * Stand-in for com.obnorix.dc.events.ElDCServerCertificateNeededEvent of the Java DC server
 * library that the signing applet (060_applet) was built with, which can't be had: a request
 * signature handler asks for the certificate that made the signature.
 */
package com.obnorix.dc.events;

import java.util.EventObject;

public class ElDCServerCertificateNeededEvent extends EventObject {

    public ElDCServerCertificateNeededEvent(Object source) {
        super(source);
    }
}
