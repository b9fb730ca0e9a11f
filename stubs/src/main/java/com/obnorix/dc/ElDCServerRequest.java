/*
 * Stand-in for com.obnorix.dc.ElDCServerRequest of the Java DC server library that the signing
 * applet (060_applet) was built with, which can't be had: a request that ElDCStandardServer read,
 * the DC state of ObnoRix.Base (TElDCAsyncState) with its operation requests.
 */
package com.obnorix.dc;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElRelativeDistinguishedName;

import com.obnorix.dc.messages.ElDCMessageParameter;

import java.util.ArrayList;

public class ElDCServerRequest {

    final TElDCAsyncState state;

    ElDCServerRequest(TElDCAsyncState state) {
        this.state = state;
    }

    /** The operation requests of the state, in order. */
    ArrayList<TElDCOperationRequestMessage> getOperations() {
        ArrayList<TElDCOperationRequestMessage> result = new ArrayList<TElDCOperationRequestMessage>();
        for (int i = 0; i < state.getMessages().getCount(); i++)
            if (state.getMessages().getMessage(i) instanceof TElDCOperationRequestMessage)
                result.add((TElDCOperationRequestMessage) state.getMessages().getMessage(i));
        return result;
    }

    /** The parameters of the operation requests, in order. */
    public ArrayList<ElDCMessageParameter> getParameters() {
        ArrayList<ElDCMessageParameter> result = new ArrayList<ElDCMessageParameter>();
        for (TElDCOperationRequestMessage op : getOperations()) {
            TElRelativeDistinguishedName pars = op.getPars();
            for (int i = 0; i < pars.getCount(); i++)
                result.add(new ElDCMessageParameter(pars.getOID(i), pars.getValue(i)));
        }
        return result;
    }

    /**
     * The subject attributes the signing certificate must have. The DC requests of ObnoRix.Base
     * name none (TElDCStandardServer signs with any certificate that has a key), so the list is
     * empty.
     */
    public ArrayList<ElDCMessageParameter> getSigningCertInfo() {
        return new ArrayList<ElDCMessageParameter>();
    }
}
