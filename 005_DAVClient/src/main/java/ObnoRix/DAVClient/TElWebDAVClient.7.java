package ObnoRix.DAVClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVACL;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNodeList;

public class TElWebDAVClient extends TSBBaseObject
{
    public final void setAcl(String URL, TElWebDAVACL NewAcl)
    {
        TElMemoryStream MS = null;
        TElWebDAVError Resp = null;
        TElXMLDOMDocument Doc = null;
        int Res  = 0;
        int i = 0;
        if (FHTTPSWebDAVClient != null)
        {
            // The whole ACL is checked before any request is sent. Protected or inherited entries
            // abort with code 7, and an empty ACL passes.
            for (i = 0; i <= (NewAcl.getCount() - 1); i++)
            {
                if (NewAcl.getACE(i).get_Protected() || NewAcl.getACE(i).get_Inherited())
                {
                    throw new EElWebDAVClientError("Protected and inherited ACEs can't be used in ACL change request", 7);
                }

            }
            MS = new TElMemoryStream();
            Resp = new TElWebDAVError();
            try
            {
                FHTTPSWebDAVClient.setOutputStream(MS);
                Res = FHTTPSWebDAVClient.acl(urlEncodeInt(URL), NewAcl);
                // Only a non-200 status with a response body counts as a failure. A non-200 status
                // with an empty body returns without an error.
                if ((Res != 200) && (MS.getLength() > 0))
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        MS.setPosition(0);
                        Doc.loadFromStream(MS);
                        Resp.loadFromXML(Doc.getDocumentElement());
                    }
                    finally
                    {
                        {
                            // freeAndNil works on an array slot, so the freed object is read back
                            // to set the local to null.
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                    // Doc has already been freed by this point, and Resp is freed by the outer
                    // finally, so its namespace and value are read here first.
                    throw new EElWebDAVClientError("Precondition failed: " + Resp.getNS() + ":" + Resp.getValue(), 7);
                }

            }
            finally
            {
                {
                    Object[] temp = new Object[] { Resp };
                    SBUtils.freeAndNil(temp);
                    Resp = (TElWebDAVError) temp[0];
                }
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        }

    }

    public final void createAddressBook(String URL, String DisplayName, String Description, String Lang, TElWebDAVLockList Locks)
    {
        String IfHeader = "";
        TElMemoryStream MS = null;
        int Res  = 0;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null;
        if (FHTTPSWebDAVClient != null)
        {
            if (Locks != null)
            {
                IfHeader = Locks.getToIfHeader();
            }

            MS = new TElMemoryStream();
            try
            {
                FHTTPSWebDAVClient.setOutputStream(MS);
                Res = FHTTPSWebDAVClient.mkColEx(urlEncodeInt(URL), DisplayName, Description, Lang, IfHeader);
                if (!SBWebDAVClient.httpSuccess(Res))
                {
                    throw new EElWebDAVClientError("HTTP error", Res);
                }

                // An empty body after a success status is accepted as success. A body must contain
                // mkcol-response, then propstat, then status, and a missing step throws code 0.
                if (MS.getLength() > 0)
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        MS.setPosition(0);
                        Doc.loadFromStream(MS);
                        Elem = SBXMLUtils.findElementByName(Doc.getDocumentElement(), "mkcol-response", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", 0);
                        }

                        Elem = SBXMLUtils.findElementByName(Elem, "propstat", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", 0);
                        }

                        Elem = SBXMLUtils.findElementByName(Elem, "status", "DAV:");
                        if (Elem == null)
                        {
                            throw new EElWebDAVClientError("Invalid XML structure", 0);
                        }

                        // The HTTP status can be a success while the status text in the body
                        // reports the failure, so the body is checked as well.
                        if (!SBWebDAVCommon.checkStatusCode(Elem.getTextContent()))
                        {
                            throw new EElWebDAVClientError("HTTP error: " + Elem.getTextContent());
                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                }

            }
            finally
            {
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
                IfHeader = "";
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        }

    }

    public final void createAddressBook(TElWebDAVStorageObject Parent, String Name, String DisplayName, String Description, String Lang)
    {
        if (!Parent.getCollection())
        {
            throw new EElWebDAVClientError("Collection object or URL is expected as a parameter", 1);
        }

        // Name is appended to the parent's full URL with no separator added. The parent's locks
        // supply the If header.
        createAddressBook(Parent.getFullURL() + Name, DisplayName, Description, Lang, Parent.getLocks());
    }

    public final void createAddressBook(String URL, String DisplayName, String Description, TElWebDAVLockList Locks)
    {
        // With no language given, "en" is used.
        createAddressBook(URL, DisplayName, Description, "en", Locks);
    }

    public final void createAddressBook(TElWebDAVStorageObject Parent, String Name, String DisplayName, String Description)
    {
        createAddressBook(Parent, Name, DisplayName, Description, "en");
    }

    public final void uploadVCard(String URL, TElStream Strm, TSBString ETag, TElWebDAVErrorList Errors, TElWebDAVLockList Locks)
    {
        String IfHeader = "";
        TElMemoryStream MS = null;
        int Res  = 0;
        int i = 0;
        TElWebDAVMultistatusResponse Resp = null;
        TElWebDAVErrorResponse Err = null;
        if (FHTTPSWebDAVClient != null)
        {
            MS = new TElMemoryStream();
            try
            {
                if (Locks != null)
                {
                    IfHeader = Locks.getToIfHeader();
                }

                FHTTPSWebDAVClient.setOutputStream(MS);
                FHTTPSWebDAVClient.getRequestParameters().setContentType("text/vcard");
                // a known ETag updates the existing card, otherwise the card must not exist yet
                if ((ETag.value != null) && (ETag.value.length() != 0))
                {
                    FHTTPSWebDAVClient.getRequestParameters().setIfMatch(TSBString.assign(ETag));
                }
                else
                {
                    FHTTPSWebDAVClient.getRequestParameters().setIfNoneMatch("*");
                }

                Res = FHTTPSWebDAVClient.put(urlEncodeInt(URL), Strm, false, IfHeader);
                // The memory stream now holds the response body, so it is rewound before any
                // parsing.
                MS.setPosition(0);
                // A 207 response is parsed only when the caller passed an Errors list. The entries
                // are added before the success check below, so the caller keeps them even when
                // that check throws.
                if ((Res == 207) && (Errors != null))
                {
                    Resp = new TElWebDAVMultistatusResponse();
                    Resp.loadFromStream(MS);
                    try
                    {
                        for (i = 0; i <= (Resp.getCount() - 1); i++)
                        {
                            Err = new TElWebDAVErrorResponse(Resp.getResponse(i));
                            Errors.add(Err);
                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Resp };
                            SBUtils.freeAndNil(temp);
                            Resp = (TElWebDAVMultistatusResponse) temp[0];
                        }
                    }

                }

                if (!SBWebDAVClient.httpSuccess(Res))
                {
                    throw new EElWebDAVClientError("HTTP error", Res);
                }

                // The ETag argument is both input and output. It is overwritten with the server's
                // new ETag only after a successful status, and the caller can pass it back on the
                // next upload to update this card.
                TSBString.assign(FHTTPSWebDAVClient.getHeaderByName(FHTTPSWebDAVClient.getResponseHeaders(), "ETag")).fpcDeepCopy(ETag);
            }
            finally
            {
                {
                    Object[] temp = new Object[] { MS };
                    SBUtils.freeAndNil(temp);
                    MS = (TElMemoryStream) temp[0];
                }
                // The client's request parameters persist between calls, so the If-None-Match,
                // If-Match and content type set for this upload are cleared even when it fails;
                // otherwise the next request would carry them.
                FHTTPSWebDAVClient.getRequestParameters().setIfNoneMatch("");
                FHTTPSWebDAVClient.getRequestParameters().setIfMatch("");
                FHTTPSWebDAVClient.getRequestParameters().setContentType("");
                IfHeader = "";
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        }

    }

    public final void uploadVCard(String URL, TElVCard VCard, TSBString ETag, TElWebDAVErrorList Errors, TElWebDAVLockList Locks)
    {
        TElMemoryStream MS = null;
        MS = new TElMemoryStream();
        try
        {
            VCard.saveToStream(MS);
            // The card is serialized into memory and rewound so that put reads it from the start.
            MS.setPosition(0);
            uploadVCard(URL, MS, ETag, Errors, Locks);
        }
        finally
        {
            {
                Object[] temp = new Object[] { MS };
                SBUtils.freeAndNil(temp);
                MS = (TElMemoryStream) temp[0];
            }
        }

    }

    public final void downloadVCard(String URL, TSBVCardReference VCard, TElWebDAVLockList Locks)
    {
        TElMemoryStream MS = null;
        TElVCard TV = null;
        MS = new TElMemoryStream();
        try
        {
            download(URL, MS, 0, -1L, Locks);
            MS.setPosition(0);
            TV = new TElVCard();
            TV.loadFromStream(MS);
            // VCard.Value is set only after the card has parsed successfully, and the caller then
            // owns the new object.
            VCard.Value = TV;
        }
        finally
        {
            {
                Object[] temp = new Object[] { MS };
                SBUtils.freeAndNil(temp);
                MS = (TElMemoryStream) temp[0];
            }
        }

    }

    public final void getAddressBookInfo(String URL, TElCardDavAddressBookInfo Info)
    {
        TElWebDAVPropertyInfoList Properties = null;
        TElWebDAVPropertyInfo Prop = null;
        TElCardDavSupportedAddressData SuppData = null;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNodeList Nodes = null;
        int i = 0;
        if (FHTTPSWebDAVClient != null)
        {
            Properties = new TElWebDAVPropertyInfoList();
            try
            {
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "addressbook-description", ""));
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "supported-address-data", ""));
                Properties.add(new TElWebDAVPropertyInfo("urn:ietf:params:xml:ns:carddav", "max-resource-size", ""));
                readProperties(URL, Properties);
                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "addressbook-description");
                // Each Info field is set only when its property came back with a success status.
                // Otherwise the field keeps its previous value.
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    Info.FDescription = Prop.getValue();
                }

                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "max-resource-size");
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    // max-resource-size is returned as text and converted here with strToInt.
                    Info.FMaxResourceSize = SBStrUtils.strToInt(Prop.getValue());
                }

                Prop = Properties.find("urn:ietf:params:xml:ns:carddav", "supported-address-data");
                if (SBWebDAVCommon.checkStatusCode(Prop.getStatus()))
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        // The property value is parsed as an XML fragment. Only address-data-type
                        // elements are used, and their attributes are read in the CardDAV
                        // namespace.
                        Nodes = SBXMLUtils.parseNodeListFromXMLString(Prop.getValue(), Doc);
                        if (Nodes != null)
                        {
                            for (i = 0; i <= (Nodes.getLength() - 1); i++)
                            {
                                // node type 1 is an element node
                                if ((Nodes.getItem(i).getNodeType() == 1) && SBStrUtils.stringEquals(Nodes.getItem(i).getLocalName(), "address-data-type"))
                                {
                                    SuppData = new TElCardDavSupportedAddressData();
                                    SuppData.FContentType = ((TElXMLDOMElement)Nodes.getItem(i)).getAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type");
                                    SuppData.FVersion = ((TElXMLDOMElement)Nodes.getItem(i)).getAttributeNS("urn:ietf:params:xml:ns:carddav", "version");
                                    // Entries are appended, and the list is not cleared first, so
                                    // repeated calls add duplicates.
                                    Info.FSupportedAddressData.add(SuppData);
                                }

                            }

                        }

                    }
                    finally
                    {
                        {
                            Object[] temp = new Object[] { Doc };
                            SBUtils.freeAndNil(temp);
                            Doc = (TElXMLDOMDocument) temp[0];
                        }
                    }

                }

            }
            finally
            {
                {
                    Object[] temp = new Object[] { Properties };
                    SBUtils.freeAndNil(temp);
                    Properties = (TElWebDAVPropertyInfoList) temp[0];
                }
            }

        }
        else
        {
            throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        }

    }

    /**
     * Every request method except downloadVCard and the stream-only overloads needs this set. The
     * request methods here throw code 3 when it is null.
     */
    protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;
}
