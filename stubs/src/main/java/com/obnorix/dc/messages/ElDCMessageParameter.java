/*
 * Stand-in for com.obnorix.dc.messages.ElDCMessageParameter of the Java DC server library that the
 * signing applet (060_applet) was built with, which can't be had: one parameter of a DC request,
 * an OID (or name) and a value, as ObnoRix.Base's TElDCOperationRequestMessage holds them.
 */
package com.obnorix.dc.messages;

import java.nio.charset.Charset;

public class ElDCMessageParameter {

    private final byte[] oid;
    private final byte[] value;

    public ElDCMessageParameter(byte[] oid, byte[] value) {
        this.oid = oid == null ? new byte[0] : oid.clone();
        this.value = value == null ? new byte[0] : value.clone();
    }

    public byte[] getOID() {
        return oid.clone();
    }

    /** The OID's bytes read as text in the charset (for parameters named by text). */
    public String getOID(String charset) {
        return new String(oid, Charset.forName(charset));
    }

    public String getValue(String charset) {
        return new String(value, Charset.forName(charset));
    }
}
