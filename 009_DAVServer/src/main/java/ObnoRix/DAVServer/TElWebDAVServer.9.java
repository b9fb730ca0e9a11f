package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;

public class TElWebDAVServer extends TSBBaseObject {
    protected TElMemoryStream FResponse;
    protected ArrayList FPropList;

    protected final void processPrincipalMatchReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base, int Privileges) {
        ObnoRix.Base.TSBBoolean IsPrincipal = new ObnoRix.Base.TSBBoolean();
        ObnoRix.Base.TSBString Value = new ObnoRix.Base.TSBString();
        ObnoRix.Base.TSBFileType ResType = ObnoRix.Base.TSBFileType.sftUnknown;
        ObnoRix.Base.TElVFSEntryInformationList EntryInfos = null;
        ObnoRix.XML.TElXMLDOMDocument OutDoc = null;
        ObnoRix.XML.TElXMLCodec Codec = null;
        ObnoRix.XML.TElXMLDOMNode Child = null;
        ObnoRix.XML.TElXMLDOMNode Child1 = null;
        ObnoRix.XML.TElXMLDOMNode RespBase = null;
        ObnoRix.XML.TElXMLDOMNode RespChild = null;
        ObnoRix.Base.TElStringList SL = null;
        ObnoRix.Base.ArrayList PropList = null;
        ObnoRix.Base.TSBObjectList NotFound = null;
        TElWebDAVProperty PrincipalProp = null;
        TElWebDAVProperty Prop = null;
        TElWebDAVPropertyInfo PropInfo = null;
        int ai = 0;
        ResType = ObnoRix.Base.TSBFileType.sftUnknown;
        // No authenticated principal means 401; Depth other than 0 or a body without
        // principal-property or self means 400.
        if (this.FPrincipal != null) {
            if (Depth.fpcOrdinal() == 0) {
                if ((ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "principal-property") != null) || (ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "self") != null)) {
                    if (!(getACLOptions().getPrincipalBackend().collectionExists(this.FCurrentRequest.getURL()))) {
                        ResType = resourceType(this.FCurrentRequest.getURL(),IsPrincipal);
                        // Ordinal 2 of the resource type is the only kind accepted when the URL is
                        // not a backend collection. ResType stays sftUnknown when it is one, which
                        // is what sends line 44 to the principal backend instead of the file
                        // system.
                        if (ResType.fpcOrdinal() != 2) {
                            doStatusCode(400);
                            return;
                        }
                    }
                    SL = new ObnoRix.Base.TElStringList();
                    try {
                        if (ResType.fpcOrdinal() != 2) getACLOptions().getPrincipalBackend().enumPrincipals(this.FCurrentRequest.getURL(),SL);
                        else {
                            // Every entry of the requested directory is a candidate
                            EntryInfos = new ObnoRix.Base.TElVFSEntryInformationList();
                            try {
                                // Any nonzero result is a failure and answers 500; the finally
                                // blocks still free EntryInfos and SL on this early return.
                                if (this.FFSAdapter.enumDirectoryEntries(this.FCurrentRequest.getURL(),"*",true,EntryInfos) != 0) {
                                    doStatusCode(500);
                                    return;
                                }
                                if (EntryInfos != null) {
                                    for (ai = 0; ai <= EntryInfos.getCount() - 1; ai++) {
                                        // Each candidate is the request URL with a trailing slash
                                        // followed by the entry's full name, so
                                        // buildResponseElement and PrincipalProp.read see URLs
                                        // under the requested directory.
                                        SL.add(ObnoRix.DAVCommon.SBWebDAVCommon.urlAddPostfixSlash(this.FCurrentRequest.getURL()) + ObnoRix.DAVCommon.SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(ai).getFullName()));
                                    }
                                }
                            }
                            finally {
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { EntryInfos });
                            }
                        }
                        OutDoc = new ObnoRix.XML.TElXMLDOMDocument();
                        Codec = new ObnoRix.XML.TElXMLUTF8Codec();
                        // The UTF-8 response starts directly with the XML, without a byte order
                        // mark.
                        Codec.setWriteBOM(false);
                        try {
                            PropList = new ObnoRix.Base.ArrayList();
                            NotFound = new ObnoRix.Base.TSBObjectList();
                            try {
                                // Only principal-property is searched for here, by DAV: namespace,
                                // even though line 34 also lets a request with self get this far;
                                // without it the request is rejected with 400.
                                Child = ObnoRix.XML.SBXMLUtils.findElementByName(Base, "principal-property", "DAV:");
                                if (Child == null) {
                                    doStatusCode(400);
                                    return;
                                }
                                Child1 = ObnoRix.DAVCommon.SBWebDAVCommon.singleChildElement(Child);
                                if (Child1 == null) {
                                    doStatusCode(400);
                                    return;
                                }
                                PrincipalProp = getProperty(Child1.getNamespaceURI(),Child1.getLocalName());
                                // The named property must be registered and flagged for principal
                                // matching, since its value decides which candidates are reported.
                                if ((PrincipalProp == null) || (!PrincipalProp.getPrincipalMatch())) {
                                    doStatusCode(400);
                                    return;
                                }
                                Child = ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "prop");
                                if (Child != null) {
                                    for (Child = Child.getFirstChild(); Child != null; Child = Child.getNextSibling()) {
                                        // Node type 1 is an element; text and whitespace between
                                        // the requested properties are skipped.
                                        if (Child.getNodeType() == 1) {
                                            Prop = getProperty(Child.getNamespaceURI(),Child.getLocalName());
                                            // Unknown properties are still echoed back, each under
                                            // a 404 propstat in every response; the empty third
                                            // argument carries no value.
                                            if (Prop == null) {
                                                PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
                                                ((ArrayList) NotFound).add(PropInfo);
                                            } else PropList.add((ObnoRix.Base.TSBBaseObject)Prop);
                                        }
                                    }
                                }
                                RespBase = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "multistatus"));
                                OutDoc.appendChild(RespBase);
                                // Only principals whose principal property points to the current principal are reported
                                for (ai = 0; ai <= SL.getCount() - 1; ai++) {
                                    // Value is the candidate's principal property, compared
                                    // against the current principal's URL; only an exact match
                                    // yields a response, so an empty SL or no matches gives an
                                    // empty multistatus with 207.
                                    PrincipalProp.read(SL.getString(ai),Value);
                                    if (ObnoRix.Base.SBStrUtils.stringEquals(ObnoRix.Base.TSBString.assign(Value),this.FPrincipal.getURL())) {
                                        RespChild = buildResponseElement(this, OutDoc, SL.getString(ai), Privileges, PropList, NotFound);
                                        RespBase.appendChild(RespChild);
                                    }
                                }
                            }
                            finally {
                                // The response elements are already in OutDoc, so the property
                                // lists can go before it is saved.
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { PropList });
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { NotFound });
                            }
                            // The body is written before the 207 status is set; the 400 returns
                            // above skip both, leaving FResponse untouched.
                            OutDoc.saveToStream(this.FResponse, (short) 0,Codec);
                            doStatusCode(207);
                        }
                        finally {
                            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Codec });
                            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { OutDoc });
                        }
                    }
                    finally {
                        ObnoRix.Base.SBUtils.freeAndNil(new Object[] { SL });
                    }
                    // Without this return a successful report would fall through to the 400 below.
                    return;
                }
                doStatusCode(400);
                return;
            }
            doStatusCode(400);
            return;
        }
        doStatusCode(401);
    }

    // Builds a DAV:response for URL, grouping the requested properties by their status (200, 403, 404)
    public static final ObnoRix.XML.TElXMLDOMElement buildResponseElement(final TElWebDAVServer Server, ObnoRix.XML.TElXMLDOMDocument Doc, String URL, int Privileges, ObnoRix.Base.ArrayList List, ObnoRix.Base.ArrayList NotFound) {
        ObnoRix.Base.TSBString Value = new ObnoRix.Base.TSBString();
        ObnoRix.XML.TElXMLDOMElement result = null;
        ObnoRix.Base.ArrayList ErrorList = null;
        TElWebDAVProperty Prop = null;
        TElWebDAVPropertyInfo PropInfo = null;
        ObnoRix.XML.TElXMLDOMElement Base = null;
        ObnoRix.XML.TElXMLDOMElement Child1 = null;
        ObnoRix.XML.TElXMLDOMElement Child2 = null;
        int ai = 0;
        ErrorList = new ObnoRix.Base.ArrayList();
        try {
            result = Doc.createElementNS("DAV:",Server.appendPrefix("DAV:", "response"));
            Base = Doc.createElement(Server.appendPrefix("DAV:", "href"));
            // The href carries the URL encoded, while URL itself is passed unencoded to the
            // property reads.
            Base.setTextContent(ObnoRix.DAVCommon.SBWebDAVCommon.urlEncodeEx(URL));
            result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
            Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
            result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
            Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
            Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            for (ai = 0; ai <= List.getCount() - 1; ai++) {
                Prop = (TElWebDAVProperty)List.getItem(ai);
                Child2 = Doc.createElementNS(Prop.getNS(),Server.appendPrefix(Prop.getNS(), Prop.getName()));
                Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                // A negative Privileges value turns off both privilege checks below, so every
                // property goes straight to read; zero or more means the bits must match.
                if (Privileges >= 0) {
                    if ((ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"current-user-privilege-set")) && ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
                        ErrorList.add((ObnoRix.Base.TSBBaseObject)Prop);
                        Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                        continue;
                    }
                    if ((ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"acl")) && ((Privileges & SBWebDAVServer.wdpReadACL) != SBWebDAVServer.wdpReadACL)) {
                        ErrorList.add((ObnoRix.Base.TSBBaseObject)Prop);
                        Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                        continue;
                    }
                }
                // A property that cannot be read for this URL gets the same 403 group as one
                // denied by privileges; its empty element is taken back out of the 200 prop.
                if (!Prop.read(URL,Value,Child2,null)) {
                    ErrorList.add((ObnoRix.Base.TSBBaseObject)Prop);
                    Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                else {
                    // When AsXML is set, read has already filled Child2 itself, which is why the
                    // element is attached before reading. Otherwise Value is copied in:
                    // displayname as escaped text, everything else parsed as markup, so any other
                    // property's value must be well-formed XML.
                    if (!Prop.getAsXML()) {
                        if (ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"displayname")) ObnoRix.XML.SBXMLUtils.addTextToXMLElement(ObnoRix.Base.TSBString.assign(Value),Child2);
                        else Child2.setInnerXML(ObnoRix.Base.TSBString.assign(Value));
                    }
                }
            }
            // The 200 propstat is always written, even when every property ended up in the 403 or
            // 404 group and its prop is empty.
            Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
            Child1.setInnerXML("HTTP/1.1 200 OK");
            Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            if (ErrorList.getCount() > 0) {
                Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
                result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
                for (ai = 0; ai <= ErrorList.getCount() - 1; ai++) {
                    Prop = (TElWebDAVProperty)ErrorList.getItem(ai);
                    Child2 = Doc.createElementNS(Prop.getNS(),Server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
                Child1.setInnerXML("HTTP/1.1 403 Forbidden");
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            }
            // NotFound may be null; then no 404 group is written.
            if ((NotFound != null) && (NotFound.getCount() > 0)) {
                Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
                result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
                for (ai = 0; ai <= NotFound.getCount() - 1; ai++) {
                    PropInfo = (TElWebDAVPropertyInfo)NotFound.getItem(ai);
                    Child2 = Doc.createElementNS(PropInfo.getNS(),Server.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
                    Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
                Child1.setInnerXML("HTTP/1.1 404 Not Found");
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            }
        }
        finally {
            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { ErrorList });
        }
        return result;
    }

    protected final void processAddressBookQueryReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base) {
        // Depth and Base are not used; the request is answered like a PROPFIND.
        processPropfindReq();
    }

    protected final void processPrincipalSearchPropertySetReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base) {
        ObnoRix.XML.TElXMLDOMDocument OutDoc = null;
        ObnoRix.XML.TElXMLCodec Codec = null;
        ObnoRix.XML.TElXMLDOMElement Root = null;
        ObnoRix.XML.TElXMLDOMElement Sub = null;
        ObnoRix.XML.TElXMLDOMElement Sub1 = null;
        ObnoRix.XML.TElXMLDOMElement Sub2 = null;
        TElWebDAVProperty Prop = null;
        int ai = 0;
        // Only Depth 0 is accepted; anything else answers 400 with no body.
        if (Depth.fpcOrdinal() == 0) {
            OutDoc = new ObnoRix.XML.TElXMLDOMDocument();
            Codec = new ObnoRix.XML.TElXMLUTF8Codec();
            Codec.setWriteBOM(false);
            try {
                Root = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "principal-search-property-set"));
                OutDoc.appendChild((ObnoRix.XML.TElXMLDOMNode)Root);
                for (ai = 0; ai <= this.FPropList.getCount() - 1; ai++) {
                    Prop = getPropertyByIndex(ai);
                    // Only properties flagged as searchable are listed, each with its description,
                    // language and an empty element naming it; with none flagged the set is empty
                    // but still answered with 200.
                    if (Prop.getSearch()) {
                        Sub = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "principal-search-property"));
                        Root.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub);
                        Sub1 = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "description"));
                        Sub1.setTextContent(Prop.getDescription());
                        // This namespace URI is the one reserved for the xml prefix, so the
                        // language is set as xml:lang.
                        Sub1.setAttributeNS("http://www.w3.org/XML/1998/namespace","lang",Prop.getDescLang());
                        Sub.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub1);
                        Sub1 = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "prop"));
                        Sub.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub1);
                        Sub2 = OutDoc.createElementNS(Prop.getNS(),appendPrefix(Prop.getNS(), Prop.getName()));
                        Sub1.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub2);
                    }
                }
                OutDoc.saveToStream(this.FResponse, (short) 0,Codec);
                // This report answers 200 with a single document rather than 207 multistatus.
                doStatusCode(200);
            }
            finally {
                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Codec });
                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { OutDoc });
            }
        }
        else doStatusCode(400);
    }
}
