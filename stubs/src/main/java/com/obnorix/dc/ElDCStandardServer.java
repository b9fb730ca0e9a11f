/*
 * Stand-in for com.obnorix.dc.ElDCStandardServer of the Java DC server library that the signing
 * applet (060_applet) was built with, which can't be had. It hands on to ObnoRix.DC's
 * TElDCStandardServer, so the applet reads and answers the DC states of ObnoRix.Base that the
 * requesting side (TElDCRequestFactory) makes; the request signature handlers added here check
 * the signature of a signed one.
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
    private final ArrayList<ElDCSignOperationHandler> operationHandlers = new ArrayList<ElDCSignOperationHandler>();

    public void addRequestSignatureHandler(ElDCServerPKCS1RequestSignatureHandler handler) {
        server.addRequestSignatureHandler(handler.getHandler());
    }

    public void addOperationHandler(ElDCSignOperationHandler handler) {
        operationHandlers.add(handler);
        server.addOperationHandler(handler.getHandler());
    }

    /**
     * Reads the request (a saved TElDCAsyncState); ElDCServerException when it can't or its
     * signature doesn't check out. Its code is 769 when the signer's certificate is not found, 770
     * when the signature is invalid, that of the ObnoRix error otherwise.
     */
    public ElDCServerRequest beginProcess(InputStream input) throws ElDCServerException, IOException {
        try {
            return new ElDCServerRequest(server.beginProcess(input.readAllBytes()));
        }
        catch (EObnoRixError e) {
            int code = "Originator's certificate was not found".equals(e.getMessage()) ? 769
                    : "Invalid signature".equals(e.getMessage()) ? 770 : e.getErrorCode();
            throw new ElDCServerException(code, e.getMessage(), e);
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
