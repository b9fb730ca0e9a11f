/*
 * Stand-in for com.obnorix.dc.ElDCServerException of the Java DC server library that the signing
 * applet (060_applet) was built with, which can't be had: ElDCStandardServer could not read a
 * request, or its signature didn't check out (the codes: see ElDCStandardServer.beginProcess).
 */
package com.obnorix.dc;

public class ElDCServerException extends Exception {

    private final int errorCode;

    public ElDCServerException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
