/*
 * Builds a SOAP request from a tree of parameters, posts it through an HTTP client as a single
 * body or as the root part of a multipart/related request, and parses the reply step by step. The
 * request is held as a DOM document plus a SOAP message. It is produced by generateMessage or one
 * of the loadMessage overloads, and the send methods generate it on first use when none exists.
 * Each send first drops the previous reply, posts the request, captures the body in a memory
 * stream and then calls processReply. processReply turns that stream into a document, then a SOAP
 * message, then either response parameters (2xx) or faults (5xx), stopping at the expected
 * response type. Setters for operation name, namespaces, version and prefix only reach the wire
 * the next time generateMessage runs.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XMLSecurity.EElXMLSOAPError;
import ObnoRix.XMLSecurity.TElXMLFormatter;
import ObnoRix.XMLSecurity.TElXMLSOAPElement;
import ObnoRix.XMLSecurity.TElXMLSOAPMessage;
import ObnoRix.XMLSecurity.TSBXMLFormatElementEvent;
import ObnoRix.XMLSecurity.TSBXMLFormatTextEvent;

import java.util.Date;

import org.freepascal.rtl.system;

/**
 * Owns the request document and message, the parameter trees, the fault list and the response
 * stream, and frees them in Destroy; the HTTP client it posts through is only referenced.
 */
public class TElXMLSOAPClient extends TSBBaseObject
{
    /**
     * Stores the reference only; Destroy and clear never free it, so the caller keeps ownership of
     * the HTTP client.
     */
    final public void setHTTPClient(TElHTTPSClient Value) {
        if (FHTTPClient != Value) {
            FHTTPClient = Value;
        }
    }

    /**
     * Raising the flag makes the send methods emit the action even when Value is empty, giving an
     * empty SOAPAction header for SOAP 1.1 or action="" in the content type otherwise.
     */
    final public void setSOAPAction(String Value) {
        FSOAPAction = Value;
        FSOAPActionIsSet = true;
    }

    /**
     * Faults in the list are owned here, so each one is freed and its slot nulled before the list
     * itself is emptied.
     */
    final protected void clearFaults() {
        int i = 0;
        for (i = 0; (i <= (FFaults.getCount() - 1)); i++) {
            ((TElXMLSOAPFault) FFaults.getItem(i)).Free();
            FFaults.setItem(i, null);
        }
        FFaults.clear();
    }

    /**
     * Frees only the request side; the one-element array lets freeAndNil null the reference, which
     * is then read back into the field.
     */
    final protected void clearMessage() {
        Object[] os = new Object[] { FSOAPMessage };
        SBUtils.freeAndNil(os);
        FSOAPMessage = (TElXMLSOAPMessage) os[0];
        Object[] os1 = new Object[] { FXMLDocument };
        SBUtils.freeAndNil(os1);
        FXMLDocument = (TElXMLDOMDocument) os1[0];
    }

    /**
     * Returns null when neither formatting event has a handler, so the DOM is built with plain
     * appends; otherwise the caller receives a new formatter and must free it, as generateMessage
     * does in its finally block.
     */
    final protected TElXMLCustomFormatter createFormatter() {
        TElXMLCustomFormatter result = null;
        if ((FOnFormatText.method.code == null) && (FOnFormatElement.method.code == null)) {
            result = null;
        } else {
            result = new TElXMLFormatter();
            ((TElXMLFormatter)result).setOnFormatElement(FOnFormatElement);
            ((TElXMLFormatter)result).setOnFormatText(FOnFormatText);
        }
        return result;
    }

    /**
     * Assumes the parsed-reply fields were already cleared; both callers do this, and the SOAP 2xx
     * branch depends on FOperationResponseXMLElement starting out null.
     */
    final protected void processReply() {
    	TElXMLSOAPFault Fault = null;
        TElXMLDOMElement El = null;
        int i = 0;
        // Each stage below raises FResponseType and runs only while it still differs from
        // FExpectedResponseType. With an expected type of XMLDocument, the document is loaded and
        // no SOAP message is built; with Stream, nothing is parsed at all.
        FResponseType = TSBXMLSOAPResponseType.Stream;
        // Only 2xx and 5xx bodies are parsed, since SOAP faults arrive with 5xx codes; any other
        // status throws, leaving the raw body in FResponseStream.
        if (((FHTTPStatusCode >= 200) && (FHTTPStatusCode <= 299)) || 
            ((FHTTPStatusCode >= 500) && (FHTTPStatusCode <= 599))) {
            if (FExpectedResponseType.fpcOrdinal() != FResponseType.fpcOrdinal()) {
                FResponseXMLDocument = new TElXMLDOMDocument();
                try  {
                    // Rewinds so the document is read from the start of the body whatever position
                    // earlier writing left behind.
                    FResponseStream.setPosition(0);
                    FResponseXMLDocument.loadFromStream(FResponseStream);
                }
                catch (Throwable e) {
                    // On a parse failure the half-built document is freed and nulled before
                    // rethrowing, so callers see no document and FResponseType stays Stream.
                    Object[] os = new Object[] { FResponseXMLDocument };
                    SBUtils.freeAndNil(os);
                    FResponseXMLDocument = (TElXMLDOMDocument) os[0];
                    throw e;
                }
                FResponseType = TSBXMLSOAPResponseType.XMLDocument;
                if (FExpectedResponseType.fpcOrdinal() != FResponseType.fpcOrdinal()) {
                    FResponseSOAPMessage = new TElXMLSOAPMessage(null);
                    try  {
                        FResponseSOAPMessage.loadFromXML(FResponseXMLDocument);
                    }
                    catch (Throwable e) {
                        // Same rollback for the SOAP message, leaving FResponseType at XMLDocument
                        // so the loaded document is still usable.
                        Object[] os = new Object[] { FResponseSOAPMessage };
                        SBUtils.freeAndNil(os);
                        FResponseSOAPMessage = (TElXMLSOAPMessage) os[0];
                        throw e;
                    }
                    FResponseType = TSBXMLSOAPResponseType.SOAPMessage;
                    // At this point the status is either 2xx or 5xx, so below 500 means success
                    // and the else branch handles faults.
                    if (FHTTPStatusCode < 500) {
                        // The loop does not break, so when several body entries match, the last
                        // one wins.
                        for (i = 0; (i <= (FResponseSOAPMessage.getEnvelope().getBody().getEntryCount() - 1)); i++) {
                            El = ((TElXMLCustomElement)FResponseSOAPMessage.getEnvelope().getBody().getEntry(i)).getXMLElement();
                            // namespace must be the response namespace, or the operation namespace when no response namespace is set
                            if ((system.fpc_unicodestr_compare_equal(El.getNamespaceURI(), FOperationResponseNamespaceURI) != 0) && 
                                (((FOperationResponseNamespaceURI != null) && (FOperationResponseNamespaceURI.length() != 0)) || (system.fpc_unicodestr_compare_equal(El.getNamespaceURI(), FOperationNamespaceURI) != 0))) {
                                continue;
                            }
                            // name must be the response name, or <operation>Response / <operation>Return when no response name is set
                            if ((system.fpc_unicodestr_compare_equal(El.getLocalName(), FOperationResponseName) != 0) && 
                                (((FOperationResponseName != null) && (FOperationResponseName.length() != 0)) || ((system.fpc_unicodestr_compare_equal(El.getLocalName(), ((FOperationName == null ? "" : FOperationName) + "Response")) != 0) && 
                                (system.fpc_unicodestr_compare_equal(El.getLocalName(), ((FOperationName == null ? "" : FOperationName) + "Return")) != 0)))) {
                                continue;
                            }
                            FOperationResponseXMLElement = El;
                        }
                        // Falls back to the first body entry when nothing matched by name and
                        // namespace; an empty body leaves the element null.
                        if ((FOperationResponseXMLElement == null) && (FResponseSOAPMessage.getEnvelope().getBody().getEntryCount() > 0)) 
                            FOperationResponseXMLElement = ((TElXMLCustomElement)FResponseSOAPMessage.getEnvelope().getBody().getEntry(0)).getXMLElement();
                        // Response parameters are filled only from the chosen element, so an empty
                        // body yields zero response parameters.
                        if (FOperationResponseXMLElement != null) 
                            FResponseRootParameter.loadItemsFromXML(FOperationResponseXMLElement);
                    } else {
                        // Every body entry is tried as a fault. Each fault is built with the
                        // reply's SOAP version and envelope namespace so it parses the matching
                        // fault layout.
                        for (i = 0; (i <= (FResponseSOAPMessage.getEnvelope().getBody().getEntryCount() - 1)); i++) {                           
                            El = ((TElXMLCustomElement)FResponseSOAPMessage.getEnvelope().getBody().getEntry(i)).getXMLElement();
                            Fault = new TElXMLSOAPFault(FResponseSOAPMessage.getSOAPVersion(), ((TElXMLSOAPElement)FResponseSOAPMessage.getEnvelope()).getNamespaceURI());
                            try  {
                                Fault.loadFromXML(El);
                                // The fault is added only after loadFromXML succeeds, so a failed
                                // entry is never left in the list.
                                FFaults.add(Fault);                           
                            }
                            catch (Exception e) {
                                // Unless the default handler asks for a rethrow, an entry that
                                // fails to parse as a fault is freed and skipped, and the loop
                                // continues with the next entry.
                                if (SBUtils.defaultExceptionHandler(e)) 
                                    throw e;
                                Object[] os = new Object[] { Fault };
                                SBUtils.freeAndNil(os);
                                Fault = (TElXMLSOAPFault) os[0];
                            }
                        }
                    }
                }
            }
        } else 
            throw new EElXMLSOAPError(729857, FHTTPStatusCode, "Unexpected HTTP status code: %d", FHTTPStatusCode);
    }

    /**
     * Counts only the top-level request parameters; children of compound parameters are not
     * included.
     */
    final public int getParameterCount() {
        int result = 0;
        result = FRootParameter.getCount();
        return result;
    }

    final protected TElXMLSOAPCustomParameter getParameter(int Index) {
        TElXMLSOAPCustomParameter result = null;
        result = (TElXMLSOAPCustomParameter) FRootParameter.getItems(Index);
        return result;
    }

    final protected String getParameterName(int Index) {
        String result = "";
        result = ((TElXMLSOAPCustomParameter) FRootParameter.getItems(Index)).getParameterName();
        return result;
    }

    /**
     * Parameters that are not base parameters, such as compound ones, have no string form and
     * yield an empty string.
     */
    final protected String getParameterValue(int Index) {
        String result = "";
        TElXMLSOAPCustomParameter Param = null;
        Param = (TElXMLSOAPCustomParameter) FRootParameter.getItems(Index);
        if (!(Param instanceof TElXMLSOAPBaseParameter)) {
            result = SBXMLDefs.EmptyXMLString;
        } else {
            result = ((TElXMLSOAPBaseParameter)Param).getStringValue();
        }
        return result;
    }

    final public int getResponseParameterCount() {
        int result = 0;
        result = FResponseRootParameter.getCount();
        return result;
    }

    final protected TElXMLSOAPCustomParameter getResponseParameter(int Index) {
        TElXMLSOAPCustomParameter result = null;
        result = (TElXMLSOAPCustomParameter) FResponseRootParameter.getItems(Index);
        return result;
    }

    final protected String getResponseParameterName(int Index) {
        String result = "";
        result = ((TElXMLSOAPCustomParameter) FResponseRootParameter.getItems(Index)).getParameterName();
        return result;
    }

    /**
     * Same rule as for request values: a compound response parameter yields an empty string rather
     * than its children's text.
     */
    final protected String getResponseParameterValue(int Index) {
        String result = "";
        TElXMLSOAPCustomParameter Param = null;
        Param = (TElXMLSOAPCustomParameter) FResponseRootParameter.getItems(Index);
        if (!(Param instanceof TElXMLSOAPBaseParameter)) {
            result = SBXMLDefs.EmptyXMLString;
        } else {
            result = ((TElXMLSOAPBaseParameter)Param).getStringValue();
        }
        return result;
    }

    final public int getFaultCount() {
        int result = 0;
        result = FFaults.getCount();
        return result;
    }

    /**
     * Checks bounds itself and raises a SOAP error, not the list's own exception; for example,
     * Index 2 with two faults throws.
     */
    final protected TElXMLSOAPFault getFault(int Index) {
        TElXMLSOAPFault result = null;
        if ((Index < 0) || (FFaults.getCount() <= Index)) 
            throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
        result = (TElXMLSOAPFault) FFaults.getItem(Index);
        return result;
    }

    /**
     * Reports only the first fault, and an empty string when none were parsed; this also covers
     * 2xx replies, which never fill the list.
     */
    final public String getFaultActor() {
        String result = "";
        if (FFaults.getCount() <= 0) {
            result = SBXMLDefs.EmptyXMLString;
        } else {
            result = ((TElXMLSOAPFault) FFaults.getItem(0)).getFaultActor();
        }
        return result;
    }

    final public String getFaultCode() {
        String result = "";
        if (FFaults.getCount() <= 0) {
            result = SBXMLDefs.EmptyXMLString;
        } else {
            result = ((TElXMLSOAPFault) FFaults.getItem(0)).getFaultCode();
        }
        return result;
    }

    final public String getFaultString() {
        String result = "";
        if (FFaults.getCount() <= 0) {
            result = SBXMLDefs.EmptyXMLString;
        } else {
            result = ((TElXMLSOAPFault) FFaults.getItem(0)).getFaultString();
        }
        return result;
    }

    /**
     * Sets the defaults: SOAP version 1, encoding utf-8, an expected response type of SOAPMessage,
     * empty names and namespaces, and empty parameter trees and fault list.
     */
    public TElXMLSOAPClient(TSBBaseObject AOwner) 
    {
        super();
        FOnFormatElement = new TSBXMLFormatElementEvent();
        FOnFormatText = new TSBXMLFormatTextEvent();
        
        FXMLDocument = null;
        FSOAPMessage = null;
        FSOAPVersion = 1;
        FSOAPPrefix = SBXMLDefs.EmptyXMLString;
        FMessageNSMap = new TElXMLNamespaceMap();
        // Removes whatever entries the new map starts with, so the envelope later receives only
        // the declarations the user adds.
        while (FMessageNSMap.getCount() > 0) 
            FMessageNSMap.removeNamespace(FMessageNSMap.getPrefix(0));
        FOperationName = SBXMLDefs.EmptyXMLString;
        FOperationNamespaceURI = SBXMLDefs.EmptyXMLString;
        FOperationResponseName = SBXMLDefs.EmptyXMLString;
        FOperationResponseNamespaceURI = SBXMLDefs.EmptyXMLString;
        FOperationResponseXMLElement = null;
        FEncoding = "utf-8";
        FSOAPAction = "";
        FSOAPActionIsSet = false;
        FRootParameter = new TElXMLSOAPCompoundParameter();
        FResponseRootParameter = new TElXMLSOAPCompoundParameter();
        FHTTPStatusCode = 0;
        FExpectedResponseType = TSBXMLSOAPResponseType.SOAPMessage;
        FResponseType = TSBXMLSOAPResponseType.None;
        FResponseStream = null;
        FResponseXMLDocument = null;
        FResponseSOAPMessage = null;
        FFaults = new ArrayList();
        FURL = "";
    }

    /**
     * Applies the same defaults as the owner-taking constructor.
     */
    public TElXMLSOAPClient() 
    {
        super();
        FOnFormatElement = new TSBXMLFormatElementEvent();
        FOnFormatText = new TSBXMLFormatTextEvent();
        
        FXMLDocument = null;
        FSOAPMessage = null;
        FSOAPVersion = 1;
        FSOAPPrefix = SBXMLDefs.EmptyXMLString;
        FMessageNSMap = new TElXMLNamespaceMap();
        while (FMessageNSMap.getCount() > 0) 
            FMessageNSMap.removeNamespace(FMessageNSMap.getPrefix(0));
        FOperationName = SBXMLDefs.EmptyXMLString;
        FOperationNamespaceURI = SBXMLDefs.EmptyXMLString;
        FOperationResponseName = SBXMLDefs.EmptyXMLString;
        FOperationResponseNamespaceURI = SBXMLDefs.EmptyXMLString;
        FOperationResponseXMLElement = null;
        FEncoding = "utf-8";
        FSOAPAction = "";
        FSOAPActionIsSet = false;
        FRootParameter = new TElXMLSOAPCompoundParameter();
        FResponseRootParameter = new TElXMLSOAPCompoundParameter();
        FHTTPStatusCode = 0;
        FExpectedResponseType = TSBXMLSOAPResponseType.SOAPMessage;
        FResponseType = TSBXMLSOAPResponseType.None;
        FResponseStream = null;
        FResponseXMLDocument = null;
        FResponseSOAPMessage = null;
        FFaults = new ArrayList();
        FURL = "";
        
    }

    @Override
    public void Destroy() {
        // clear runs first so that the request message, the response stream and the parsed reply
        // are freed before the containers they use.
        clear();
        Object[] os = new Object[] { FMessageNSMap };
        SBUtils.freeAndNil(os);
        FMessageNSMap = (TElXMLNamespaceMap) os[0];
        Object[] os1 = new Object[] { FRootParameter };
        SBUtils.freeAndNil(os1);
        FRootParameter = (TElXMLSOAPCompoundParameter) os1[0];
        Object[] os2 = new Object[] { FResponseRootParameter };
        SBUtils.freeAndNil(os2);
        FResponseRootParameter = (TElXMLSOAPCompoundParameter) os2[0];
        Object[] os3 = new Object[] { FFaults };
        SBUtils.freeAndNil(os3);
        FFaults = (ArrayList) os3[0];
        // The HTTP client is only dropped, not freed, matching setHTTPClient storing a borrowed
        // reference.
        FHTTPClient = null;
        String[] ss = new String[] { FSOAPPrefix };
        SBUtils.releaseString(ss);
        FSOAPPrefix = ss[0];
        String[] ss1 = new String[] { FOperationName };
        SBUtils.releaseString(ss1);
        FOperationName = ss1[0];
        String[] ss2 = new String[] { FOperationNamespaceURI };
        SBUtils.releaseString(ss2);
        FOperationNamespaceURI = ss2[0];
        String[] ss3 = new String[] { FOperationResponseName };
        SBUtils.releaseString(ss3);
        FOperationResponseName = ss3[0];
        String[] ss4 = new String[] { FOperationResponseNamespaceURI };
        SBUtils.releaseString(ss4);
        FOperationResponseNamespaceURI = ss4[0];
        FOperationResponseXMLElement = null;
        String[] ss5 = new String[] { FEncoding };
        SBUtils.releaseString(ss5);
        FEncoding = ss5[0];
        String[] ss6 = new String[] { FSOAPAction };
        SBUtils.releaseString(ss6);
        FSOAPAction = ss6[0];
        String[] ss7 = new String[] { FURL };
        SBUtils.releaseString(ss7);
        FURL = ss7[0];
        super.Destroy();
    }

    /**
     * Resets the request side and the reply to constructor defaults, but keeps the HTTP client,
     * the expected response type and the formatting handlers.
     */
    final public void clear() {
        clearMessage();
        clearResponse();
        FRootParameter.clear();
        FOperationName = SBXMLDefs.EmptyXMLString;
        FOperationNamespaceURI = SBXMLDefs.EmptyXMLString;
        FOperationResponseName = SBXMLDefs.EmptyXMLString;
        FOperationResponseNamespaceURI = SBXMLDefs.EmptyXMLString;
        FEncoding = "utf-8";
        FSOAPAction = "";
        FSOAPActionIsSet = false;
        FMessageNSMap.clear();
        while (FMessageNSMap.getCount() > 0) 
            FMessageNSMap.removeNamespace(FMessageNSMap.getPrefix(0));
        FSOAPVersion = 1;
        FSOAPPrefix = SBXMLDefs.EmptyXMLString;
        FURL = "";
    }

    /**
     * Detaching the output stream stops the HTTP client from keeping a reference to the response
     * stream that was just freed.
     */
    final public void clearResponse() {
        clearParsedReply();
        Object[] os = new Object[] { FResponseStream };
        SBUtils.freeAndNil(os);
        FResponseStream = (TElMemoryStream) os[0];
        FResponseType = TSBXMLSOAPResponseType.None;
        FHTTPStatusCode = 0;
        if (FHTTPClient != null) 
            FHTTPClient.setOutputStream(null);
    }

    /**
     * Drops the faults, document, message and parameters parsed from the last reply. The response
     * stream, status code and response type are left alone.
     */
    private void clearParsedReply() {
        clearFaults();
        FOperationResponseXMLElement = null;
        Object[] os1 = new Object[] { FResponseXMLDocument };
        SBUtils.freeAndNil(os1);
        FResponseXMLDocument = (TElXMLDOMDocument) os1[0];
        Object[] os2 = new Object[] { FResponseSOAPMessage };
        SBUtils.freeAndNil(os2);
        FResponseSOAPMessage = (TElXMLSOAPMessage) os2[0];
        FResponseRootParameter.clear();
    }

    /**
     * Always rebuilds from scratch, so any earlier generated or loaded message is discarded. Call
     * it after changing the version, prefix, namespaces, operation or parameters, because the send
     * methods reuse an existing message.
     */
    final public void generateMessage() {
    	TElXMLCustomFormatter Formatter = null;
        TElXMLDOMElement OpElement = null;
        int i = 0;
        clearMessage();
        FXMLDocument = new TElXMLDOMDocument();
        FSOAPMessage = new TElXMLSOAPMessage(null);
        // An empty prefix selects the createEnvelope overload without a prefix, leaving the
        // envelope prefix to that method.
        if ((FSOAPPrefix == null) || (FSOAPPrefix.length() <= 0)) 
            FSOAPMessage.createEnvelope(FXMLDocument, FSOAPVersion);
        else 
            FSOAPMessage.createEnvelope(FXMLDocument, FSOAPVersion, FSOAPPrefix);
        // Each namespace map entry becomes an xmlns:prefix attribute on the envelope element, so
        // parameters can refer to those prefixes.
        for (i = 0; (i <= (FMessageNSMap.getCount() - 1)); i++)
            ((TElXMLCustomElement) FSOAPMessage.getEnvelope()).getXMLElement().setAttributeNS("", ("xmlns:" + FMessageNSMap.getPrefix(i)), FMessageNSMap.getURI(i));
        Formatter = createFormatter();
        try  {
            FSOAPMessage.getEnvelope().createBody();
            ((TElXMLCustomElement)FSOAPMessage.getEnvelope().getBody()).getXMLElement().setAttributeNS(((TElXMLCustomElement)FSOAPMessage.getEnvelope()).getXMLElement().getNamespaceURI(), "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
            OpElement = FXMLDocument.createElementNS(FOperationNamespaceURI, FOperationName);
            // With a formatter present, the operation element is appended through it, so the
            // formatting events can act on it.
            if (Formatter == null) 
                ((TElXMLCustomElement) FSOAPMessage.getEnvelope().getBody()).getXMLElement().appendChild(OpElement);
            else 
                Formatter.appendElement(((TElXMLCustomElement)FSOAPMessage.getEnvelope().getBody()).getXMLElement(), OpElement);
            // The body's entry list is rebuilt because the operation element was attached at the
            // DOM level and the list would otherwise not contain it.
            FSOAPMessage.getEnvelope().getBody().reloadEntries();
            // Parameters are written only after the operation element sits in the tree; the
            // formatter, possibly null, is passed on for each item.
            FRootParameter.saveItemsToXML(OpElement, FXMLDocument, Formatter);
        }
        finally {
            // Runs even when building fails, freeing the formatter; freeAndNil is given the null
            // reference when no formatter was made.
            Object[] os = new Object[] { Formatter };
            SBUtils.freeAndNil(os);
            Formatter = (TElXMLCustomFormatter) os[0];
        }
    }

    /**
     * Clones every top-level node into a new document owned by this client, so the caller keeps
     * and frees its own document.
     */
    final public void loadMessage(TElXMLDOMDocument ADocument) {
    	TElXMLDOMNode Node = null;
        clearMessage();
        FXMLDocument = new TElXMLDOMDocument();
        FSOAPMessage = new TElXMLSOAPMessage(null);
        Node = ((TElXMLDOMNode) ADocument).getFirstChild();
        while (Node != null) 
        {
            FXMLDocument.appendChild(Node.cloneNode(true, FXMLDocument));
            Node = Node.getNextSibling();
        }
        FSOAPMessage.loadFromXML(FXMLDocument);
    }

    /**
     * Reads the whole request from the stream and then wraps the result as a SOAP message; the
     * document stays owned here.
     */
    final public void loadMessage(TElStream AStream) {
        clearMessage();
        FXMLDocument = new TElXMLDOMDocument();
        FSOAPMessage = new TElXMLSOAPMessage(null);
        FXMLDocument.loadFromStream(AStream);
        FSOAPMessage.loadFromXML(FXMLDocument);
    }

    final public void loadMessage(String AFileName) {
        clearMessage();
        FXMLDocument = new TElXMLDOMDocument();
        FSOAPMessage = new TElXMLSOAPMessage(null);
        FXMLDocument.loadFromFile(AFileName);
        FSOAPMessage.loadFromXML(FXMLDocument);
    }

    /**
     * The message is generated only when none exists, so repeated sends post the same envelope
     * until it is regenerated or cleared.
     */
    final public void sendMessage() {
        String CType = "";
        TElMemoryStream RequestStream = null;
        if ((FXMLDocument == null) || (FSOAPMessage == null)) 
            generateMessage();
        clearResponse();
        if (FHTTPClient != null) 
        {
            RequestStream = new TElMemoryStream();
            try  {
                // Serializes with FEncoding so the bytes match the charset advertised in the
                // content type built below.
                FXMLDocument.saveToStream(RequestStream, (short) 0, FEncoding);
                RequestStream.setPosition(0);
                FResponseStream = new TElMemoryStream();
                try  {
                    FHTTPClient.setOutputStream(FResponseStream);
                    // Any version other than 1 takes the SOAP 1.2 path. For example, version 2,
                    // utf-8 and action "urn:do" give application/soap+xml; charset=utf-8;
                    // action="urn:do".
                    if (FSOAPVersion != 1) {
                        CType = "application/soap+xml";
                        if ((FEncoding != null) && (FEncoding.length() > 0)) 
                            CType = CType + "; charset=" + FEncoding;
                        if ((FSOAPActionIsSet) || ((FSOAPAction != null) && (FSOAPAction.length() > 0))) 
                            CType = CType + "; action=\"" + (FSOAPAction == null ? "" : FSOAPAction) + "\"";
                        FHTTPClient.getRequestParameters().setContentType(CType);
                    } else 
                    {
                        // For SOAP 1.1 the action goes into a SOAPAction header instead of the
                        // content type, giving text/xml; charset=utf-8 for the default encoding.
                        CType = "text/xml";
                        if ((FEncoding != null) && (FEncoding.length() > 0)) 
                            CType = CType + "; charset=" + FEncoding;
                        FHTTPClient.getRequestParameters().setContentType(CType);
                        if (FSOAPActionIsSet) 
                            TElHTTPUtils.setHeaderByName(FHTTPClient.getRequestParameters().getCustomHeaders(), "SOAPAction", FSOAPAction);
                        else if ((FSOAPAction != null) && (FSOAPAction.length() > 0)) 
                            TElHTTPUtils.setHeaderByName(FHTTPClient.getRequestParameters().getCustomHeaders(), "SOAPAction", FSOAPAction);
                    }
                    FHTTPStatusCode = FHTTPClient.post(FURL, RequestStream, false);
                }
                catch (Throwable e) {
                    // If posting throws, the response stream is freed so no partial body stays
                    // reachable; clearResponse has already reset the status code to 0.
                    Object[] os = new Object[] { FResponseStream };
                    SBUtils.freeAndNil(os);
                    FResponseStream = (TElMemoryStream) os[0];
                    throw e;
                }
            }
            finally 
            {
                Object[] os = new Object[] { RequestStream };
                SBUtils.freeAndNil(os);
                RequestStream = (TElMemoryStream) os[0];
            }
            // Runs after the request stream is freed; it throws for statuses outside 2xx and 5xx,
            // leaving the body in FResponseStream.
            processReply();
        } else 
            throw new EElXMLSOAPError(729858, "HTTPClient is missing");
    }

    /**
     * Wraps one attachment in a temporary parts list that is freed afterwards, and uses empty
     * start info and related type, so the type defaults to the SOAP part's base type.
     */
    final public void sendMessageWithAttachment(String PrimaryMessageID, String ContentID, String ContentType, TElStream ContentStream, boolean CloseStream) {
        TElHTTPMultipartList PartsList = null;
        PartsList = new TElHTTPMultipartList();
        try  {
            PartsList.addContentStream(ContentID, ContentType, ContentStream, CloseStream);
            sendMessageWithAttachments(PrimaryMessageID, "", "", PartsList);
        }
        finally {
            Object[] os = new Object[] { PartsList };
            SBUtils.freeAndNil(os);
            PartsList = (TElHTTPMultipartList) os[0];
        }
    }

    final public void sendMessageWithAttachments(String PrimaryMessageID, TElHTTPMultipartList PartsList) {
        sendMessageWithAttachments(PrimaryMessageID, "", "", PartsList);
    }

    /**
     * Builds the same content type as sendMessage, but attaches it to a SOAP part inserted first
     * in the caller's list as the root of a multipart/related post.
     */
    final public void sendMessageWithAttachments(String PrimaryMessageID, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList) {
        String CType = "";
        TElMemoryStream RequestStream = null;
        TElHTTPMultipartPart SOAPPart = null;
        if ((FXMLDocument == null) || (FSOAPMessage == null)) 
            generateMessage();
        clearResponse();
        if (FHTTPClient != null) 
        {
            if (PartsList != null) 
            {
                CType = "";
                RequestStream = new TElMemoryStream();
                try  {
                    FXMLDocument.saveToStream(RequestStream, (short) 0, FEncoding);
                    RequestStream.setPosition(0);
                    FResponseStream = new TElMemoryStream();
                    try  {
                        FHTTPClient.setOutputStream(FResponseStream);
                        if (FSOAPVersion != 1) {
                            CType = "application/soap+xml";
                            // The related type defaults to the bare media type, set before the
                            // charset and action are appended, so it carries no parameters, for
                            // example "text/xml".
                            if ((RelatedType == null) || (RelatedType.length() == 0)) 
                                RelatedType = CType;
                            if ((FEncoding != null) && (FEncoding.length() > 0)) 
                                CType = CType + "; charset=" + FEncoding;
                            if ((FSOAPActionIsSet) || ((FSOAPAction != null) && (FSOAPAction.length() > 0))) 
                                CType = CType + "; action=\"" + (FSOAPAction == null ? "" : FSOAPAction) + "\"";
                        } else 
                        {
                            CType = "text/xml";
                            if ((RelatedType == null) || (RelatedType.length() == 0)) 
                                RelatedType = CType;
                            if ((FEncoding != null) && (FEncoding.length() > 0)) 
                                CType = CType + "; charset=" + FEncoding;
                            if (FSOAPActionIsSet) 
                                TElHTTPUtils.setHeaderByName(FHTTPClient.getRequestParameters().getCustomHeaders(), "SOAPAction", FSOAPAction);
                            else if ((FSOAPAction != null) && (FSOAPAction.length() > 0)) 
                                TElHTTPUtils.setHeaderByName(FHTTPClient.getRequestParameters().getCustomHeaders(), "SOAPAction", FSOAPAction);
                        }
                        // The SOAP part gets PrimaryMessageID as its content ID, which is passed
                        // again as the multipart start reference, so the server finds the envelope
                        // among the attachments.
                        SOAPPart = new TElHTTPMultipartPart();
                        PartsList.insert(0, SOAPPart);
                        SOAPPart.setContentID(PrimaryMessageID);
                        SOAPPart.setContentType(CType);
                        SOAPPart.setContentTransferEncoding("8bit");
                        // The part reads RequestStream, which this method still owns and frees in
                        // its finally block.
                        SOAPPart.setStream(RequestStream);
                        SOAPPart.setCloseStream(false);
                        try  {
                            FHTTPStatusCode = FHTTPClient.postMultipart(FURL, TSBHTTPMultipartMode.hmpRelated, PrimaryMessageID, RelatedStartInfo, RelatedType, PartsList);
                        }
                        finally {
                            // Removes the inserted SOAP part whether or not the post succeeds,
                            // leaving the caller's list with only its own parts.
                            PartsList.delete(0);
                        }
                    }
                    catch (Throwable e) {
                        Object[] os = new Object[] { FResponseStream };
                        SBUtils.freeAndNil(os);
                        FResponseStream = (TElMemoryStream) os[0];
                        throw e;
                    }
                }
                finally 
                {
                    Object[] os = new Object[] { RequestStream };
                    SBUtils.freeAndNil(os);
                    RequestStream = (TElMemoryStream) os[0];
                }
                processReply();
            } else 
                throw new EElXMLSOAPError(729859, "Invalid PartsList parameter");
        } else 
            throw new EElXMLSOAPError(729858, "HTTPClient is missing");
    }

    /**
     * Parses a reply obtained elsewhere. The status is stored first because processReply checks
     * it, and the stream's content is copied into a new stream owned by this client.
     */
    final public void processReply(int AHTTPStatusCode, TElStream AResponseStream) 
    {
        FHTTPStatusCode = AHTTPStatusCode;
        clearParsedReply();
        // With a null stream, the existing response stream, if any, is parsed again under the new
        // status code.
        if (AResponseStream != null) 
        {
            Object[] os = new Object[] { FResponseStream };
            SBUtils.freeAndNil(os);
            FResponseStream = (TElMemoryStream) os[0];
            FResponseStream = new TElMemoryStream();
            SBStreams.copyStream(AResponseStream, FResponseStream, 0, AResponseStream.getLength(), true);
        }
        processReply();
    }

    /**
     * Returns the index the root parameter assigns; the parameter is appended after those already
     * present.
     */
    final public int addParameter(TElXMLSOAPCustomParameter Param) {
        int result = 0;
        result = FRootParameter.add(Param);
        return result;
    }

    /**
     * Uses the operation namespace as it is at call time and enables NEL normalization, so set the
     * operation namespace before adding parameters.
     */
    final public int addStringParameter(String ParamName, String Value) {
        int result = 0;
        result = addStringParameter(ParamName, getOperationNamespaceURI(), Value, true);
        return result;
    }

    final public int addStringParameter(String ParamName, String Value, boolean NormalizeNEL) {
        int result = 0;
        result = addStringParameter(ParamName, getOperationNamespaceURI(), Value, NormalizeNEL);
        return result;
    }

    /**
     * This overload also passes true for NEL normalization; use the four-argument form to turn it
     * off.
     */
    final public int addStringParameter(String ParamName, String ParamNamespaceURI, String Value) {
        int result = 0;
        result = FRootParameter.addString(ParamName, ParamNamespaceURI, Value, true);
        return result;
    }

    final public int addStringParameter(String ParamName, String ParamNamespaceURI, String Value, boolean NormalizeNEL) {
        int result = 0;
        result = FRootParameter.addString(ParamName, ParamNamespaceURI, Value, NormalizeNEL);
        return result;
    }

    final public int addBooleanParameter(String ParamName, boolean Value) {
        int result = 0;
        result = addBooleanParameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addBooleanParameter(String ParamName, String ParamNamespaceURI, boolean Value) {
        int result = 0;
        result = FRootParameter.addBoolean(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addIntegerParameter(String ParamName, int Value) {
        int result = 0;
        result = addIntegerParameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addIntegerParameter(String ParamName, String ParamNamespaceURI, int Value) {
        int result = 0;
        result = FRootParameter.addInteger(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addInt64Parameter(String ParamName, long Value) {
        int result = 0;
        result = addInt64Parameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addInt64Parameter(String ParamName, String ParamNamespaceURI, long Value) {
        int result = 0;
        result = FRootParameter.addInt64(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addDoubleParameter(String ParamName, double Value) {
        int result = 0;
        result = addDoubleParameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addDoubleParameter(String ParamName, String ParamNamespaceURI, double Value) {
        int result = 0;
        result = FRootParameter.addDouble(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addDateTimeParameter(String ParamName, Date Value) {
        int result = 0;
        result = addDateTimeParameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addDateTimeParameter(String ParamName, String ParamNamespaceURI, Date Value) {
        int result = 0;
        result = FRootParameter.addDateTime(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addBase64BinaryParameter(String ParamName, byte[] Value) {
        int result = 0;
        result = addBase64BinaryParameter(ParamName, getOperationNamespaceURI(), Value);
        return result;
    }

    final public int addBase64BinaryParameter(String ParamName, String ParamNamespaceURI, byte[] Value) {
        int result = 0;
        result = FRootParameter.addBase64Binary(ParamName, ParamNamespaceURI, Value);
        return result;
    }

    final public int addCompoundParameter(String ParamName) {
        int result = 0;
        result = addCompoundParameter(ParamName, getOperationNamespaceURI());
        return result;
    }

    final public int addCompoundParameter(String ParamName, String ParamNamespaceURI) {
        int result = 0;
        result = FRootParameter.addCompound(ParamName, ParamNamespaceURI);
        return result;
    }

    /**
     * Removes a top-level parameter by index; later indices shift down by one.
     */
    final public void deleteParameter(int Index) {
        FRootParameter.delete(Index);
    }

    /**
     * Null until generateMessage or loadMessage runs, and again after clear.
     */
    public TElXMLDOMDocument getXMLDocument() 
    {
        TElXMLDOMDocument result = null;
        result = FXMLDocument;
        return result;
    }

    public TElXMLSOAPMessage getSOAPMessage() 
    {
        TElXMLSOAPMessage result = null;
        result = FSOAPMessage;
        return result;
    }

    public short getSOAPVersion() {
        short result = 0;
        result = FSOAPVersion;
        return result;
    }

    /**
     * The value 1 selects text/xml with a SOAPAction header; any other value uses
     * application/soap+xml. The envelope uses it only on the next generateMessage.
     */
    public void setSOAPVersion(short Value) 
    {
    	FSOAPVersion = Value;
    }

    public String getSOAPPrefix() {
        String result = "";
        result = FSOAPPrefix;
        return result;
    }

    /**
     * An empty prefix makes generateMessage use the default-prefix envelope.
     */
    public void setSOAPPrefix(String Value) 
    {
    	FSOAPPrefix = Value;
    }

    /**
     * Returns the live map; entries added here become xmlns declarations on the envelope the next
     * time the message is generated.
     */
    public TElXMLNamespaceMap getMessageNamespaces() 
    {
        TElXMLNamespaceMap result = null;
        result = FMessageNSMap;
        return result;
    }

    public String getOperationName() {
        String result = "";
        result = FOperationName;
        return result;
    }

    /**
     * Besides naming the request element, this is the fallback for reply matching: without a
     * response name, elements named Name plus "Response" or Name plus "Return" are accepted.
     */
    public void setOperationName(String Value) 
    {
    	FOperationName = Value;
    }

    public String getOperationNamespaceURI() {
        String result = "";
        result = FOperationNamespaceURI;
        return result;
    }

    public void setOperationNamespaceURI(String Value) 
    {
    	FOperationNamespaceURI = Value;
    }

    public String getOperationResponseName() {
        String result = "";
        result = FOperationResponseName;
        return result;
    }

    /**
     * When this is left empty, reply matching falls back to names derived from the operation name.
     */
    public void setOperationResponseName(String Value) 
    {
    	FOperationResponseName = Value;
    }

    public String getOperationResponseNamespaceURI() {
        String result = "";
        result = FOperationResponseNamespaceURI;
        return result;
    }

    /**
     * When this is left empty, reply elements in the operation namespace are accepted as well.
     */
    public void setOperationResponseNamespaceURI(String Value) 
    {
    	FOperationResponseNamespaceURI = Value;
    }

    public String getEncoding() {
        String result = "";
        result = FEncoding;
        return result;
    }

    /**
     * Used for serializing the request and for the charset parameter; an empty value leaves out
     * the charset.
     */
    public void setEncoding(String Value) 
    {
    	FEncoding = Value;
    }

    public String getSOAPAction() {
        String result = "";
        result = FSOAPAction;
        return result;
    }

    /**
     * Returns the live tree; generateMessage serializes its items under the operation element.
     */
    public TElXMLSOAPCompoundParameter getRootParameter() {
        TElXMLSOAPCompoundParameter result = null;
        result = FRootParameter;
        return result;
    }

    public final TElXMLSOAPCustomParameter getParameters(int Index) {
        TElXMLSOAPCustomParameter result = null;
        result = getParameter(Index);
        return result;
    }

    public final String getParameterNames(int Index) {
        String result = "";
        result = getParameterName(Index);
        return result;
    }

    public final String getParameterValues(int Index) {
        String result = "";
        result = getParameterValue(Index);
        return result;
    }

    /**
     * Zero until a post completes, and reset to zero by clearResponse and at the start of each
     * send.
     */
    public int getHTTPStatusCode() {
        int result = 0;
        result = FHTTPStatusCode;
        return result;
    }

    public TSBXMLSOAPResponseType getExpectedResponseType() {
        TSBXMLSOAPResponseType result = TSBXMLSOAPResponseType.None;
        result = FExpectedResponseType;
        return result;
    }

    /**
     * Sets the stage where processReply stops: Stream keeps only raw bytes, XMLDocument stops
     * before SOAP parsing, and SOAPMessage parses fully.
     */
    public void setExpectedResponseType(TSBXMLSOAPResponseType Value) 
    {
    	FExpectedResponseType = Value;
    }

    /**
     * Shows how far parsing of the last reply got; it stays below the expected type when a stage
     * threw.
     */
    public TSBXMLSOAPResponseType getResponseType() {
        TSBXMLSOAPResponseType result = TSBXMLSOAPResponseType.None;
        result = FResponseType;
        return result;
    }

    /**
     * Owned by this client and freed by clearResponse and by every send, so callers must not keep
     * it across calls.
     */
    public TElMemoryStream getResponseStream() 
    {
        TElMemoryStream result = null;
        result = FResponseStream;
        return result;
    }

    public TElXMLDOMDocument getResponseXMLDocument() 
    {
        TElXMLDOMDocument result = null;
        result = FResponseXMLDocument;
        return result;
    }

    public TElXMLSOAPMessage getResponseSOAPMessage() 
    {
        TElXMLSOAPMessage result = null;
        result = FResponseSOAPMessage;
        return result;
    }

    /**
     * Taken from the parsed response message and nulled along with it, so it is only valid until
     * the reply is cleared.
     */
    public TElXMLDOMElement getOperationResponseXMLElement() 
    {
        TElXMLDOMElement result = null;
        result = FOperationResponseXMLElement;
        return result;
    }

    public TElXMLSOAPCompoundParameter getResponseRootParameter() 
    {
        TElXMLSOAPCompoundParameter result = null;
        result = FResponseRootParameter;
        return result;
    }

    public final TElXMLSOAPCustomParameter getResponseParameters(int Index) {
        TElXMLSOAPCustomParameter result = null;
        result = getResponseParameter(Index);
        return result;
    }

    public final String getResponseParameterNames(int Index) {
        String result = "";
        result = getResponseParameterName(Index);
        return result;
    }

    public final String getResponseParameterValues(int Index) {
        String result = "";
        result = getResponseParameterValue(Index);
        return result;
    }

    public final TElXMLSOAPFault getFaults(int Index) {
        TElXMLSOAPFault result = null;
        result = getFault(Index);
        return result;
    }

    public TElHTTPSClient getHTTPClient() 
    {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public String getURL() {
        String result = "";
        result = FURL;
        return result;
    }

    public void setURL(String Value) {
    	FURL = Value;
    }

    /**
     * Returns a copy of the stored handler, so changing the result has no effect until it is
     * passed to the setter.
     */
    public TSBXMLFormatElementEvent getOnFormatElement() {
        TSBXMLFormatElementEvent result = new TSBXMLFormatElementEvent();
        FOnFormatElement.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the handler into the field; createFormatter reads it when generateMessage runs.
     */
    public void setOnFormatElement(TSBXMLFormatElementEvent Value) {
    	Value.fpcDeepCopy(FOnFormatElement);
    }

    public TSBXMLFormatTextEvent getOnFormatText() {
        TSBXMLFormatTextEvent result = new TSBXMLFormatTextEvent();
        FOnFormatText.fpcDeepCopy(result);
        return result;
    }

    public void setOnFormatText(TSBXMLFormatTextEvent Value) {
    	Value.fpcDeepCopy(FOnFormatText);
    }

    /**
     * Request document; null means the send methods will generate a message first.
     */
    protected TElXMLDOMDocument FXMLDocument;
    protected TElXMLSOAPMessage FSOAPMessage;
    protected short FSOAPVersion;
    protected String FSOAPPrefix;
    protected TElXMLNamespaceMap FMessageNSMap;
    protected String FOperationName;
    protected String FOperationNamespaceURI;
    protected String FOperationResponseName;
    protected String FOperationResponseNamespaceURI;
    protected TElXMLDOMElement FOperationResponseXMLElement;
    protected String FEncoding;
    protected String FSOAPAction;
    /**
     * Records an explicit setSOAPAction call, so an empty action is still sent.
     */
    protected boolean FSOAPActionIsSet;
    protected TElXMLSOAPCompoundParameter FRootParameter;
    protected TElXMLSOAPCompoundParameter FResponseRootParameter;
    protected int FHTTPStatusCode;
    /**
     * Parsing stage at which processReply stops.
     */
    protected TSBXMLSOAPResponseType FExpectedResponseType;
    /**
     * Last stage processReply reached: None after clearResponse, then Stream, XMLDocument or
     * SOAPMessage.
     */
    protected TSBXMLSOAPResponseType FResponseType;
    protected TElMemoryStream FResponseStream;
    protected TElXMLDOMDocument FResponseXMLDocument;
    protected TElXMLSOAPMessage FResponseSOAPMessage;
    /**
     * Owned TElXMLSOAPFault objects, filled only from 5xx replies and freed by clearFaults.
     */
    protected ArrayList FFaults;
    /**
     * Borrowed HTTP client; each send fails with an error while it is null.
     */
    protected TElHTTPSClient FHTTPClient;
    protected String FURL;
    protected TSBXMLFormatElementEvent FOnFormatElement;
    protected TSBXMLFormatTextEvent FOnFormatText;
}
