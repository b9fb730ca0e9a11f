/*
 * Stand-in for com.obnorix.dc.handlers.ElDCX509SignOperationHandler of the Java DC server library
 * that the signing applet (060_applet) was built with, which can't be had: the PKCS#1 sign
 * operation, handed on to ObnoRix.DC's TElDCX509SignOperationHandler.
 */
package com.obnorix.dc.handlers;

import ObnoRix.DC.TElDCX509SignOperationHandler;

public class ElDCX509SignOperationHandler extends ElDCSignOperationHandler {

    public ElDCX509SignOperationHandler() {
        super(new TElDCX509SignOperationHandler());
        ((TElDCX509SignOperationHandler) getHandler()).setCertStorage(storage);
    }
}
