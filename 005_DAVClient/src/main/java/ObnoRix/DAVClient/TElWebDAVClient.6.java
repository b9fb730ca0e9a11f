package ObnoRix.DAVClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVACL;
import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVClient extends TSBBaseObject {
    protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;

    public final boolean principalPropertySearchFirst(TSBObject Ctx, String URL,
            TElWebDAVPropertyInfoList MatchProperties, TElStringList Matches, TElWebDAVPropertyInfoList Properties,
            boolean ApplyToPrincipalCollectionSet) {
        boolean result;
        String Status;
        TElMemoryStream MS;
        TElWebDAVMultistatusResponse Resp;
        TElWebDAVPropertyInfo PropInfo;
        TElXMLDOMNode Node, SubNode;
        TElXMLDOMElement Elem, Href;
        int Res;

        result = false;
        Status = "";
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVMultistatusResponse();
            try {
                Node = null;
                SubNode = null;
                Elem = null;
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                // The body of this report arrives in MS because MS was set as the output stream
                // just above.
                Res = FHTTPSWebDAVClient.principalPropertySearchReport(urlEncodeInt(URL), MatchProperties, Matches,
                        Properties, ApplyToPrincipalCollectionSet);
                // A principal-property-search report is answered with 207 Multi-Status. Any other
                // code is raised with the HTTP code as the error code.
                if (Res != 207) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                // The HTTP client writes the body into MS, which leaves the position at the end.
                // The stream must be rewound before parsing.
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                // Ctx receives a new context that takes over Resp. This method frees only MS, so
                // Resp stays alive until principalPropertySearchClose is called with Ctx.value.
                // That holds even when the result is false because the multistatus was empty.
                TSBObject.assign(new TElCardDavReportContext())
                        .fpcDeepCopy(Ctx);
                ((TElCardDavReportContext)(Ctx.value)).Resp = Resp;
                // the first response is read here, the next call continues with the second one
                ((TElCardDavReportContext)(Ctx.value)).P = 1;
                // An empty multistatus leaves result false, but the context has already been
                // created and still needs principalPropertySearchClose.
                if (Resp.getCount() != 0) {
                    Node = Resp.getResponse(0).getFirstChild();
                    while (! (Node == null)) {
                        // Only propstat children are read. A propstat without a status or a prop
                        // element is rejected as invalid XML rather than skipped.
                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
                            Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "status");
                            if (Elem != null) {
                                Status = Elem.getTextContent();
                                Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "prop");
                                if (Elem != null) {
                                    SubNode = Elem.getFirstChild();
                                    while (! (SubNode == null)) {
                                        // Only properties already listed in Properties get a
                                        // status and value. Any other returned property is
                                        // ignored.
                                        PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
                                        if (PropInfo != null) {
                                            // Every property inside one propstat gets that
                                            // propstat's status text. For example, one propstat
                                            // can report 200 for some properties and another 404
                                            // for others.
                                            PropInfo.setStatus(Status);
                                            PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
                                            // hrefsToList is called only when the property holds
                                            // an href child. The property element itself is
                                            // passed, so all of its hrefs are collected.
                                            Href = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(SubNode), "href");
                                            if (Href != null) {
                                                SBWebDAVClient.hrefsToList((TElXMLDOMElement)(SubNode), PropInfo.getHrefs(),
                                                        true);
                                            }
                                        }
                                        SubNode = SubNode.getNextSibling();
                                    }
                                } else {
                                    throw new EElWebDAVClientError(
                                            "Invalid XML structure",
                                            0
                                    );
                                }
                            } else {
                                throw new EElWebDAVClientError(
                                        "Invalid XML structure",
                                        0
                                );
                            }
                        }
                        Node = Node.getNextSibling();
                    }
                    result = true;
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
                String[] statusRef = new String[1];
                system.fpc_initialize_array_unicodestring(statusRef, 0);
                String[] statusRef1 = statusRef;
                statusRef1[0] = Status;
                // Status may still hold the last propstat status text. It is released whether the
                // method returns or throws.
                SBUtils.releaseString(statusRef1);
                Status = statusRef1[0];
            }
        } else {
            // Error code 3 marks a missing HTTPSWebDAVClient. Every public operation here checks
            // it before building any request.
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
        return result;
    }

    /**
     * Ctx must be the context object placed in Ctx.value by principalPropertySearchFirst. Each
     * call reads one further response into the same Properties entries, so values from the
     * previous match are overwritten and must be read before calling again.
     */
    public final boolean principalPropertySearchNext(TObject Ctx, TElWebDAVPropertyInfoList Properties) {
        boolean result;
        TElCardDavReportContext ACtx;
        TElXMLDOMNode Node, SubNode;
        TElXMLDOMElement Elem, Href;
        TElWebDAVPropertyInfo PropInfo;
        String Status;

        ACtx = (TElCardDavReportContext)(Ctx);
        // A negative P or one at or past the response count ends the iteration. Nothing is read
        // and P is left unchanged, so repeated calls after the end keep returning false.
        if (ACtx.P < 0 || ACtx.Resp.getCount() <= ACtx.P) {
            result = false;
        } else {
            result = true;
        }

        if (result) {
            // Node is the first child of the current response element. Its siblings are scanned in
            // the same way as in principalPropertySearchFirst.
            Node = ACtx.Resp.getResponse(ACtx.P).getFirstChild();
            // P is advanced before the response is parsed. If one response throws on bad XML, the
            // next call moves on to the following response instead of failing on the same one
            // again.
            ACtx.P++;
            while (! (Node == null)) {
                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "propstat") == 0) {
                    Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "status");
                    if (Elem != null) {
                        Status = Elem.getTextContent();
                        Elem = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(Node), "prop");
                        if (Elem != null) {
                            SubNode = Elem.getFirstChild();
                            while (! (SubNode == null)) {
                                PropInfo = Properties.find(SubNode.getNamespaceURI(), SubNode.getLocalName());
                                if (PropInfo != null) {
                                    PropInfo.setStatus(Status);
                                    PropInfo.setValue(((TElXMLDOMElement)(SubNode)).getTextContent());
                                    Href = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)(SubNode), "href");
                                    if (Href != null) {
                                        SBWebDAVClient.hrefsToList((TElXMLDOMElement)(SubNode), PropInfo.getHrefs(),
                                                true);
                                    }
                                }
                                SubNode = SubNode.getNextSibling();
                            }
                        } else {
                            throw new EElWebDAVClientError(
                                    "Invalid XML structure",
                                    0
                            );
                        }
                    } else {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                0
                        );
                    }
                }
                Node = Node.getNextSibling();
            }
        }

        return result;
    }

    /**
     * A null Ctx is ignored. Otherwise the response list and the context itself are freed. Only
     * the local references are cleared, so the caller's Ctx must not be passed to
     * principalPropertySearchNext afterwards.
     */
    public final void principalPropertySearchClose(TObject Ctx) {
        TElWebDAVMultistatusResponse Resp;
        TElCardDavReportContext ACtx;

        if (! (Ctx == null)) {
            ACtx = (TElCardDavReportContext)(Ctx);
            Resp = ACtx.Resp;
            {
                Object[] holder = new Object[1];
                holder[0] = Resp;
                SBUtils.freeAndNil(holder);
                Resp = (TElWebDAVMultistatusResponse)holder[0];
            }
            {
                Object[] holder1 = new Object[1];
                holder1[0] = ACtx;
                SBUtils.freeAndNil(holder1);
                ACtx = (TElCardDavReportContext)holder1[0];
            }
        }
    }

    public final void principalMatch(String URL, TElWebDAVPropertyInfo PrincipalProperty,
            TElWebDAVPropertyInfoList Properties, TElWebDAVObjectList Objects) {
        TElMemoryStream MS;
        TElWebDAVMultistatusResponse Resp;
        TElWebDAVStorageObject Obj;
        int Res;

        Obj = null;
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVMultistatusResponse();
            try {
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                Res = FHTTPSWebDAVClient.aclPrincipalMatchReport(urlEncodeInt(URL), PrincipalProperty,
                        Properties);
                if (Res != 207) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                // One storage object is built per response. Responses that readFromXML rejects are
                // freed and dropped, so Objects may receive fewer items than the response count.
                for (int _for = 0, _end = Resp.getCount() - 1; _for <= _end; ++_for) {
                    Obj = new TElWebDAVStorageObject(this, URL, true);
                    if (!Obj.readFromXML(Resp.getResponse(_for))) {
                        {
                            Object[] holder2 = new Object[1];
                            holder2[0] = Obj;
                            SBUtils.freeAndNil(holder2);
                            Obj = (TElWebDAVStorageObject)holder2[0];
                        }
                    } else {
                        // Only objects that parsed successfully are added to Objects.
                        Objects.add(Obj);
                    }
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void principalSearchPropertySet(String URL, TElWebDAVPropertyInfoList Properties) {
        TElMemoryStream MS;
        TElWebDAVPrincipalSearchPropertySetResponse Resp;
        TElWebDAVPropertyInfo PropInfo;
        TElXMLDOMElement Elem, Desc;
        int Res;

        PropInfo = null;
        if (FHTTPSWebDAVClient != null) {
            MS = new TElMemoryStream();
            Resp = new TElWebDAVPrincipalSearchPropertySetResponse();
            try {
                ((TElHTTPSClient)(FHTTPSWebDAVClient)).setOutputStream(MS);
                Res = FHTTPSWebDAVClient.principalSearchPropertySetReport(urlEncodeInt(URL));
                // Unlike the other reports, this one must answer 200, not 207. Its body is parsed
                // as a principal-search-property-set response rather than a multistatus.
                if (Res != 200) {
                    throw new EElWebDAVClientError(
                            "HTTP error",
                            Res
                    );
                }
                MS.setPosition(0);
                Resp.loadFromStream(MS);
                for (int _for = 0, _end = Resp.getCount() - 1; _for <= _end; ++_for) {
                    // Each entry must hold a DAV:prop with a single child element and a
                    // DAV:description. If either is missing, the whole call fails, and entries
                    // already added to Properties stay there.
                    Elem = SBXMLUtils.findElementByName((TElXMLDOMElement)(Resp.getResponse(_for)), "prop", "DAV:");
                    if (Elem == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                0
                        );
                    }
                    Elem = SBWebDAVCommon.singleChildElement(Elem);
                    if (Elem == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                0
                        );
                    }
                    Desc = SBXMLUtils.findElementByName((TElXMLDOMElement)(Resp.getResponse(_for)), "description", "DAV:");
                    if (Desc == null) {
                        throw new EElWebDAVClientError(
                                "Invalid XML structure",
                                0
                        );
                    }
                    // The value is empty because this report only names the searchable properties
                    // and their descriptions. New entries are appended, and existing items in
                    // Properties are kept.
                    PropInfo = new TElWebDAVPropertyInfo(Elem.getNamespaceURI(), Elem.getLocalName(),
                            "");
                    PropInfo.setDescription(Desc.getTextContent());
                    Properties.add(PropInfo);
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = MS;
                SBUtils.freeAndNil(holder);
                MS = (TElMemoryStream)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void inheritedAclSet(String URL, TElStringList URLs) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                // The list holds just this one property, so item 0 after readProperties is the
                // requested property.
                List.add(new TElWebDAVPropertyInfo("DAV:", "inherited-acl-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                // The status checked here is the per-property propstat status, not the HTTP code.
                // A failure is raised with error code 4 and the status text in the message.
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            4
                    );
                }
                // Hrefs are appended to URLs, and its existing contents are kept.
                for (int _for = 0, _end = Prop.getHrefs().getCount() - 1; _for <= _end; ++_for) {
                    URLs.add(Prop.getHrefs().getString(_for));
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void aclRestrictions(String URL, TElWebDAVACLRestrictions Restrictions) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "acl-restrictions", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            4
                    );
                }
                // The property value is XML text and is parsed into a temporary document. That
                // document is freed right after loading, so Restrictions must not keep references
                // to Elem.
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    Restrictions.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void supportedPrivilegeSet(String URL, TElWebDAVSupportedPrivilegeSet PrivilegeSet) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "supported-privilege-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            4
                    );
                }
                // The value is parsed into a temporary document that is freed after loading.
                // PrivilegeSet must therefore copy what it needs from Elem.
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    PrivilegeSet.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void currentUserPrivilegeSet(String URL, TSBInteger Privileges) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;
        TElWebDAVPrivilegeSet Resp;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            Resp = new TElWebDAVPrivilegeSet();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "current-user-privilege-set", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            4
                    );
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    Resp.loadFromXML(Elem);
                    // The privilege value is copied into Privileges because Resp is freed in the
                    // finally block below.
                    TSBInteger.assign(Resp.getValue()).fpcDeepCopy(Privileges);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = Resp;
                SBUtils.freeAndNil(holder);
                Resp = (TElWebDAVPrivilegeSet)holder[0];
                Object[] holder1 = new Object[1];
                holder1[0] = List;
                SBUtils.freeAndNil(holder1);
                List = (TElWebDAVPropertyInfoList)holder1[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }

    public final void getAcl(String URL, TElWebDAVACL CurrentAcl) {
        TElWebDAVPropertyInfoList List;
        TElWebDAVPropertyInfo Prop;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;

        if (FHTTPSWebDAVClient != null) {
            List = new TElWebDAVPropertyInfoList();
            try {
                List.add(new TElWebDAVPropertyInfo("DAV:", "acl", ""));
                readProperties(URL, List);
                Prop = List.getItem(0);
                if (!SBWebDAVCommon.checkStatusCode(Prop.getStatus())) {
                    Object[] holder2 = new Object[1];
                    holder2[0] = Prop.getStatus();
                    throw new EElWebDAVClientError(
                            SBStrUtils.format("Status code error: %s", holder2),
                            4
                    );
                }
                // The acl property value is parsed into a temporary document that is freed once
                // CurrentAcl has loaded it.
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(Prop.getValue(), Doc);
                    CurrentAcl.loadFromXML(Elem);
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Doc;
                    SBUtils.freeAndNil(holder1);
                    Doc = (TElXMLDOMDocument)holder1[0];
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElWebDAVPropertyInfoList)holder[0];
            }
        } else {
            throw new EElWebDAVClientError(
                    "You must set HTTPSWebDAVClient property first",
                    3
            );
        }
    }
}
