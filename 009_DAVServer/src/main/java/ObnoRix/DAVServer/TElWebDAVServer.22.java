package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject {

    protected String FResponseContentType;
    protected String FServerName;
    protected TElHTTPServerRequestParams FCurrentRequest;
    protected TElHTTPServerResponseParams FCurrentResponse;
    protected TElMemoryStream FData;
    protected TElMemoryStream FResponse;
    protected TSBWebDAVResponseEvent FOnResponse;
    protected TElCardDAVOptions FCardDAVOptions;
    protected TElCalDAVOptions FCalDAVOptions;

    // Holds the server instance for the response builder of processMkCalendarReq
    static final class MkCalendarFrame {

        TElWebDAVServer self;
    }


    /**
     * Handles REPORT. Empty body gives 400, missing resource 404, and an unknown or malformed
     * report root 400.
     */
    protected final void processReportReq() {
        TSBWebDAVDepth Depth;
        TElXMLDOMDocument InDoc;
        TElXMLDOMElement Root;

        InDoc = null;

        if (FData.getLength() != 0L) {
            TSBBoolean IsPrincipal = new TSBBoolean();
            TSBInteger Priv;
            if (resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
                // -1 sets every bit, so a provider that returns true without assigning Priv still
                // passes the read check.
                Priv = TSBInteger.assign(-1);
                // The read bit is enforced only when doGetUserPrivileges returns true; on false
                // the report runs without a privilege check.
                if ((doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                    reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                } else {
                    try {
                        Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
                    } catch (Exception e) {
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        // A Depth header that strToDepth rejects falls back to depth zero instead
                        // of failing the request.
                        Depth = TSBWebDAVDepth.wddZero;
                    }

                    InDoc = new TElXMLDOMDocument();
                    try {
                        try {
                            InDoc.loadFromStream(FData);
                        } catch (Exception e) {
                            if (SBUtils.defaultExceptionHandler(e)) {
                                throw e;
                            }
                            doStatusCode(400);
                            return;
                        }
                        Root = InDoc.getDocumentElement();

                        if ((SBStrUtils.stringEquals(Root.getLocalName(), "acl-principal-prop-set")) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "DAV:"))) {
                            processACLPrincipalPropSetReport(Depth, InDoc.getDocumentElement());
                        } else {
                            if ((SBStrUtils.stringEquals(Root.getLocalName(), "principal-match")) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "DAV:"))) {
                                processPrincipalMatchReport(Depth, InDoc.getDocumentElement(), TSBInteger.assign(Priv));
                            } else {
                                // These two reports are matched on local name alone, in any
                                // namespace.
                                if (SBStrUtils.stringEquals(Root.getLocalName(), "principal-property-search")) {
                                    processPrincipalPropertySearchReport(Depth, InDoc.getDocumentElement(), TSBInteger.assign(Priv));
                                } else {
                                    if (SBStrUtils.stringEquals(Root.getLocalName(), "principal-search-property-set")) {
                                        processPrincipalSearchPropertySetReport(Depth, InDoc.getDocumentElement());
                                    } else {
                                        // CardDAV and CalDAV reports are recognized only while the
                                        // matching option is enabled; otherwise they fall through
                                        // to 400.
                                        if ((FCardDAVOptions.getUseCardDAV()) && ((SBStrUtils.stringEquals(Root.getLocalName(), "addressbook-query")) || (SBStrUtils.stringEquals(Root.getLocalName(), "addressbook-multiget"))) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav"))) {
                                            processAddressBookQueryReport(Depth, InDoc.getDocumentElement());
                                        } else {
                                            if ((FCalDAVOptions.getUseCalDAV()) && ((SBStrUtils.stringEquals(Root.getLocalName(), "calendar-query")) || (SBStrUtils.stringEquals(Root.getLocalName(), "calendar-multiget"))) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav"))) {
                                                processCalendarQueryReport(Depth, InDoc.getDocumentElement());
                                            } else {
                                                doStatusCode(400);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        {
                            // Runs on every exit, including the early 400 returns, so the document
                            // is always released.
                            Object[] InDocRef = new Object[] { InDoc };
                            SBUtils.freeAndNil(InDocRef);
                            InDoc = (TElXMLDOMDocument) InDocRef[0];
                        }
                    }
                }
            } else {
                doStatusCode(404);
            }
        } else {
            doStatusCode(400);
        }
    }


    /**
     * Handles MKCALENDAR. It creates the collection first, writes default properties, then applies
     * the properties requested in the body, removing the collection if a later step fails.
     */
    protected final void processMkCalendarReq() {
        MkCalendarFrame frame = new MkCalendarFrame();
        frame.self = this;

        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TSBBoolean Success = new TSBBoolean();
        String Parent = "";
        TElWebDAVProperty Prop = null;
        int Res;
        TElXMLDOMDocument InDoc = null;
        TElXMLDOMDocument OutDoc = null;
        TElXMLCodec Codec = null;
        TElXMLDOMNode Base = null;
        TElXMLDOMNode Child1 = null;

        // response tree nodes
        TElXMLDOMNode RespBase = null;
        TElXMLDOMNode RespChild = null;

        // lists & related helper variables
        ArrayList PropList = null;
        TElStringList NewValues = null;
        boolean Rollback;

        Rollback = false;

        // The method is refused unless CalDAV is enabled, and a body is required.
        if ((!frame.self.getCalDAVOptions().getUseCalDAV()) || (frame.self.FData.getLength() == 0L)) {
            frame.self.doStatusCode(400);
            return;
        }

        if (frame.self.resourceExists(frame.self.FCurrentRequest.getURL(), IsPrincipal)) {
            // The error body is assigned before the status so it is sent together with the 423.
            frame.self.FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:resource-must-be-null/></D:error>";
            frame.self.doStatusCode(423);
            return;
        }

        Parent = SBWebDAVCommon.urlExtractParent(frame.self.FCurrentRequest.getURL());
        try {
            // Creating the collection needs the bind privilege on the parent, not on the target
            // URL.
            if ((frame.self.doGetUserPrivileges(Parent, Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))) {
                frame.self.reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
                return;
            }
        } finally {
            {
                String[] ParentRef = new String[] { Parent };
                SBUtils.releaseString(ParentRef);
                Parent = ParentRef[0];
            }
        }

        Res = frame.self.FFSAdapter.directoryMake(frame.self.FCurrentRequest.getURL());
        if (Res != 0) {
            // Only this adapter result maps to 409. Any other nonzero result gives 500, and
            // nothing has been created yet, so no rollback is needed.
            if (Res == 103427) {
                frame.self.doStatusCode(409);
                return;
            } else {
                frame.self.doStatusCode(500);
                return;
            }
        }
        // From here on the collection exists, so every exit that leaves Rollback true, whether an
        // early return or an exception, removes it again in the finally block.
        Rollback = true;

        // handle after creation properties
        Prop = frame.self.getProperty("DAV:", "getcontenttype");
        Prop.write(frame.self.FCurrentRequest.getURL(), "httpd/unix-directory");

        Prop = frame.self.getProperty("DAV:", "getcontentlanguage");
        Prop.write(frame.self.FCurrentRequest.getURL(), TElHTTPUtils.getHeaderByName(frame.self.FCurrentRequest.getCustomHeaders(), "Content-Language"));

        Prop = frame.self.getProperty("DAV:", "getetag");
        Prop.write(frame.self.FCurrentRequest.getURL(), SBWebDAVCommon.generateRandomStr(20));

        Prop = frame.self.getProperty("DAV:", "displayname");
        Prop.write(frame.self.FCurrentRequest.getURL(), SBWebDAVCommon.urlExtractResourceName(frame.self.FCurrentRequest.getURL()));

        // Status is set to 201 before the body is read. Later steps may replace it with 207, 400
        // or 500.
        frame.self.doStatusCode(201);

        // handle provided properties
        InDoc = new TElXMLDOMDocument();
        OutDoc = new TElXMLDOMDocument();
        Codec = new TElXMLUTF8Codec();
        // The response is written as UTF-8 with no byte-order mark.
        Codec.setWriteBOM(false);

        PropList = new ArrayList();
        NewValues = new TElStringList();
        try {
            try {
                // A body that fails to parse gives 400, and the collection is rolled back because
                // Rollback is still true.
                InDoc.loadFromStream(frame.self.FData);
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
                frame.self.doStatusCode(400);
                return;
            }
            Base = InDoc.getDocumentElement();
            // The root must be mkcalendar in the CalDAV namespace; an empty document or any other
            // root gives 400 and a rollback.
            if ((Base != null) && ((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "mkcalendar") == 0) && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") == 0))) {
                RespBase = OutDoc.createElementNS("urn:ietf:params:xml:ns:caldav", frame.self.appendPrefix("urn:ietf:params:xml:ns:caldav", "mkcalendar-response"));
                OutDoc.appendChild(RespBase);

                Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) (Base), "set");
                if (Child1 != null) {
                    if (Child1 != null) {
                        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) (Child1), "prop");
                        if (Child1 != null) {
                            Child1 = Child1.getFirstChild();
                        }
                        while (Child1 != null) {
                            Prop = frame.self.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
                            if ((Prop != null) && (SBStrUtils.stringEquals(Prop.getNS(), "DAV:"))) {
                                // Only these four DAV: properties are collected from the set
                                // block. Any other property is skipped silently and never
                                // reported.
                                if ((SBStrUtils.stringEquals(Prop.getName(), "getcontentlanguage")) || (SBStrUtils.stringEquals(Prop.getName(), "getetag")) || (SBStrUtils.stringEquals(Prop.getName(), "displayname")) || (SBStrUtils.stringEquals(Prop.getName(), "resourcetype"))) {
                                    PropList.add(Prop);
                                    NewValues.add(((TElXMLDOMElement) (Child1)).getInnerXML());
                                }
                            }
                            Child1 = Child1.getNextSibling();
                        }
                    }

                    // The handler runs only when one is assigned. A false Success aborts with 500
                    // and removes the collection.
                    if (frame.self.getCalDAVOptions().getOnSetAsCalendar().method.code != null) {
                        frame.self.getCalDAVOptions().getOnSetAsCalendar().invoke(frame.self, frame.self.FCurrentRequest.getURL(), frame.self.FPrincipal, Success);
                        if (TSBBoolean.not(Success)) {
                            frame.self.doStatusCode(500);
                            return;
                        }
                    }

                    // A null element means every property was written, so the 201 set earlier
                    // stands and no body is sent; otherwise the report is serialized and the
                    // status becomes 207.
                    RespChild = buildResponseElement(frame, OutDoc, frame.self.FCurrentRequest.getURL(), PropList, NewValues);
                    if (RespChild != null) {
                        RespBase.appendChild(RespChild);

                        OutDoc.saveToStream(frame.self.FResponse, (short) 0, Codec);
                        frame.self.doStatusCode(207);
                    }

                    // Reached both when every property was written and when a 207 reports a
                    // failure; either way the new collection is kept.
                    Rollback = false;
                } else {
                    frame.self.doStatusCode(400);
                }
            } else {
                frame.self.doStatusCode(400);
            }
        } finally {
            if (Rollback) {
                frame.self.FFSAdapter.directoryRemove(frame.self.FCurrentRequest.getURL());
            }
            {
                Object[] InDocRef = new Object[] { InDoc };
                SBUtils.freeAndNil(InDocRef);
                InDoc = (TElXMLDOMDocument) InDocRef[0];
            }
            {
                Object[] OutDocRef = new Object[] { OutDoc };
                SBUtils.freeAndNil(OutDocRef);
                OutDoc = (TElXMLDOMDocument) OutDocRef[0];
            }
            {
                Object[] CodecRef = new Object[] { Codec };
                SBUtils.freeAndNil(CodecRef);
                Codec = (TElXMLCodec) CodecRef[0];
            }
            {
                Object[] PropListRef = new Object[] { PropList };
                SBUtils.freeAndNil(PropListRef);
                PropList = (ArrayList) PropListRef[0];
            }
            {
                Object[] NewValuesRef = new Object[] { NewValues };
                SBUtils.freeAndNil(NewValuesRef);
                NewValues = (TElStringList) NewValuesRef[0];
            }
        }
    }

    /**
     * Applies the requested values in list order. NewValues must be index-aligned with List.
     * Returns null on full success, or a propstat reporting a status for every property.
     */
    public static final TElXMLDOMElement buildResponseElement(MkCalendarFrame parentFrame, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues) {
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop = null;
        TElXMLDOMElement Base = null;
        TElXMLDOMElement Child = null;
        int ErrorIndex;
        int index;

        result = null;
        ErrorIndex = -1;

        try {
            for (index = 0; index <= List.getCount() - 1; index++) {
                Prop = (TElWebDAVProperty) (List.getItem(index));
                // Writes stop at the first protected property or failed write. Properties written
                // before it stay written.
                if ((Prop.getProtect()) || (!Prop.write(URL, NewValues.getString(index)))) {
                    ErrorIndex = index;
                    break;
                }
            }
        } finally {
            // Builds a report only when some write failed; a null result means every value was
            // stored. The report is also built when write throws, and the exception still
            // propagates.
            if (ErrorIndex >= 0) {
                result = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "propstat"));
                for (index = 0; index <= List.getCount() - 1; index++) {
                    // Each property gets its own prop element with its status inside the single
                    // propstat.
                    Base = Doc.createElement(parentFrame.self.appendPrefix("DAV:", "prop"));
                    result.appendChild(Base);

                    Prop = (TElWebDAVProperty) (List.getItem(index));
                    Child = Doc.createElementNS(Prop.getNS(), parentFrame.self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                    Child = Doc.createElement(parentFrame.self.appendPrefix("DAV:", "status"));
                    Base.appendChild(Child);
                    // The failing entry gets 409 if writable or 403 if protected; all others get
                    // 424. Example: three properties with the second failing give 424, 409 or 403,
                    // 424.
                    if (ErrorIndex != index) {
                        Child.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    } else if (!((TElWebDAVProperty) (List.getItem(ErrorIndex))).getProtect()) {
                        Child.setInnerXML("HTTP/1.1 409 Conflict");
                    } else {
                        Child.setInnerXML("HTTP/1.1 403 Forbidden");
                    }
                }
            }
        }
        return result;
    }

    protected final void processUnknownReq() {
        doStatusCode(501);
        // Status 501: Not implemented
    }

    /**
     * Fills in response headers just before sending. DoClose is a one-element out parameter that
     * tells the caller whether to close the connection.
     */
    protected final void setResponseHeaders(boolean[] DoClose) {
        if ((FServerName == null ? 0 : FServerName.length()) > 0) {
            FCurrentResponse.setServer(FServerName);
        }

        // The configured content type is only a default; a type already set on the response is
        // kept.
        if ((((FCurrentResponse.getContentType()) == null ? 0 : (FCurrentResponse.getContentType()).length())) == 0) {
            FCurrentResponse.setContentType(FResponseContentType);
        }

        // The handler runs after the defaults are applied, so it sees them and may override them.
        if (FOnResponse.method.code != null) {
            FOnResponse.invoke(this, FCurrentResponse, FResponse);
        }

        DoClose[0] = SBStrUtils.stringEquals(FCurrentRequest.getConnection(), "CLOSE");
        // Keep-alive is used only when the request sent a nonempty Connection value other than
        // "CLOSE".
        if ((DoClose[0]) || (((FCurrentRequest.getConnection()) == null ? 0 : (FCurrentRequest.getConnection()).length())) == 0) {
            FCurrentResponse.setUseKeepAlive(false);
        } else {
            FCurrentResponse.setUseKeepAlive(true);
        }
    }

}
