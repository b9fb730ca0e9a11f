/*
 * Stand-in for com.obnorix.dc.ElDCStandardServer of the Java DC server library that the signing
 * applet (060_applet) was built with, which can't be had. It hands on to ObnoRix.DC's
 * TElDCStandardServer, so the applet reads and answers the DC states of ObnoRix.Base that the
 * requesting side (TElDCRequestFactory) makes. Those states carry no request signature: every
 * request loads unsigned, and the request signature handlers added here are kept but never asked.
 */
package com.obnorix.dc;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.DC.TElDCStandardServer;

import com.obnorix.dc.handlers.ElDCServerPKCS1RequestSignatureHandler;
import com.obnorix.dc.handlers.ElDCSignOperationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ElDCStandardServer {

    private final TElDCStandardServer server = new TElDCStandardServer();
    private final ArrayList<ElDCServerPKCS1RequestSignatureHandler> signatureHandlers = new ArrayList<ElDCServerPKCS1RequestSignatureHandler>();
    private final ArrayList<ElDCSignOperationHandler> operationHandlers = new ArrayList<ElDCSignOperationHandler>();

    public void addRequestSignatureHandler(ElDCServerPKCS1RequestSignatureHandler handler) {
        signatureHandlers.add(handler);
    }

    public void addOperationHandler(ElDCSignOperationHandler handler) {
        operationHandlers.add(handler);
        server.addOperationHandler(handler.getHandler());
    }

    /** Reads the request (a saved TElDCAsyncState); ElDCServerException when it can't. */
    public ElDCServerRequest beginProcess(InputStream input) throws ElDCServerException, IOException {
        try {
            return new ElDCServerRequest(server.beginProcess(input.readAllBytes()));
        }
        catch (EObnoRixError e) {
            throw new ElDCServerException(e.getErrorCode(), e.getMessage(), e);
        }
    }

    /**
     * Signs the operations of the request with the handlers added and writes the state with the
     * responses to output. The handlers here take any operation ID, so the IDs of the request are
     * added to those their ObnoRix.DC handlers accept.
     */
    public void endProcess(ElDCServerRequest request, OutputStream output) throws IOException {
        for (TElDCOperationRequestMessage op : request.getOperations())
            for (ElDCSignOperationHandler h : operationHandlers)
                if (h.getHandler().getAcceptedOperationIDs().indexOf(op.getOperationID()) < 0)
                    h.getHandler().getAcceptedOperationIDs().add(op.getOperationID());
        output.write(server.endProcess(request.state));
    }
}
