/*
 * Stand-in for com.obnorix.dc.handlers.ElDCPKCS7SignOperationHandler of the Java DC server library
 * that the signing applet (060_applet) was built with, which can't be had: the PKCS#7 sign
 * operation, handed on to ObnoRix.DC's TElDCPKCS7SignOperationHandler.
 */
package com.obnorix.dc.handlers;

import ObnoRix.DC.TElDCPKCS7SignOperationHandler;

public class ElDCPKCS7SignOperationHandler extends ElDCSignOperationHandler {

    public ElDCPKCS7SignOperationHandler() {
        super(new TElDCPKCS7SignOperationHandler());
        ((TElDCPKCS7SignOperationHandler) getHandler()).setCertStorage(storage);
    }
}
