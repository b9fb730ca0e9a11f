package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{

    protected final void processMkColReq()
    {
        MkColScope scope = new MkColScope();
        scope.server = this;
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBBoolean IsAddressBook = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TSBBoolean Success = new TSBBoolean();
        String Parent;
        String CurrPath;
        String[] Dirs;
        TElWebDAVProperty Prop;
        int Res;
        boolean Extended;
        TElXMLDOMDocument InDoc;
        TElXMLDOMDocument OutDoc;
        TElXMLCodec Codec;
        TElXMLDOMNode Base;
        TElXMLDOMNode Child1;
        TElXMLDOMNode Child2;
        TElXMLDOMNode RespBase;
        TElXMLDOMNode RespChild;
        ArrayList PropList;
        TElStringList NewValues;
        boolean Rollback;
        TSBFileType ResType;
        int i;

        Parent = "";
        CurrPath = "";
        Dirs = new String[]{};
        Prop = null;
        Res = 0;
        Extended = false;
        InDoc = null;
        OutDoc = null;
        Codec = null;
        Base = null;
        Child1 = null;
        Child2 = null;
        RespBase = null;
        RespChild = null;
        PropList = null;
        NewValues = null;
        Rollback = false;
        ResType = TSBFileType.sftUnknown;
        i = 0;
        // An MKCOL with a request body is treated as an extended MKCOL.
        if (scope.server.FData.getLength() <= 0)
            Extended = false;
        else
            Extended = true;

        // A body without CardDAV enabled is rejected with 400; with CardDAV but extended MKCOL
        // disallowed it is 403.
        if (!scope.server.getCardDAVOptions().getUseCardDAV() && Extended)
            scope.server.doStatusCode(400);

        else
        if (scope.server.getCardDAVOptions().getUseCardDAV() && Extended && !scope.server.getCardDAVOptions().getAllowExtendedMkCol())
            scope.server.doStatusCode(403);
        else
        {
            // MKCOL on an existing resource is refused with 405.
            if (scope.server.resourceExists(scope.server.FCurrentRequest.getURL(), IsPrincipal))
                scope.server.doStatusCode(405);
            else
            {
                Parent = SBWebDAVCommon.urlExtractParent(scope.server.FCurrentRequest.getURL());
                try 
                {
                    // Creating a collection needs Bind on the parent; the check applies only when
                    // privileges could be obtained for it.
                    if (scope.server.doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                    {
                        scope.server.reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
                        return;
                    }

                }
                finally
                {
                    String[] parentRef1 = new String[1];
                    parentRef1[0] = Parent;
                    SBUtils.releaseString(parentRef1);
                    Parent = parentRef1[0];
                }

                if (Extended)
                {
                    // Split the URL on '/' so every path level can be checked in turn.
                    Dirs = SBStrUtils.stringSplit(scope.server.FCurrentRequest.getURL(), (char)47, true);
                    for (i = 0; i <= (Dirs != null ? Dirs.length : 0) - 1; i++)
                    {
                        CurrPath = scope.server.currentPath(Dirs, i + 1);
                        // Each level of the requested path is inspected, from the shortest up to
                        // the full URL.
                        ResType = scope.server.resourceType(CurrPath, IsPrincipal, IsAddressBook);
                        // no collection may be created below an existing address book
                        if (TSBBoolean.and(ResType.fpcOrdinal() == 2, IsAddressBook))
                        {
                            scope.server.doStatusCode(403);
                            return;
                        }

                        String[] currPathRef = new String[1];
                        currPathRef[0] = CurrPath;
                        SBUtils.releaseString(currPathRef);
                        CurrPath = currPathRef[0];
                    }

                }

                // Create the directory first; every later failure in the extended branch relies on
                // Rollback to remove it again.
                Res = scope.server.FFSAdapter.directoryMake(scope.server.FCurrentRequest.getURL());
                if (Res == 0)
                {
                    // From here on, leaving the try block while Rollback is still true makes the
                    // finally block remove the new directory, including the early 400 and 500
                    // returns below.
                    Rollback = true;
                    Prop = scope.server.getProperty("DAV:", "getcontenttype");
                    Prop.write(scope.server.FCurrentRequest.getURL(), "httpd/unix-directory");
                    Prop = scope.server.getProperty("DAV:", "getcontentlanguage");
                    Prop.write(scope.server.FCurrentRequest.getURL(), TElHTTPUtils.getHeaderByName(((TElHTTPParams)scope.server.FCurrentRequest).getCustomHeaders(), "Content-Language"));
                    Prop = scope.server.getProperty("DAV:", "getetag");
                    // The initial ETag is a random 20-character string.
                    Prop.write(scope.server.FCurrentRequest.getURL(), SBWebDAVCommon.generateRandomStr(20));
                    Prop = scope.server.getProperty("DAV:", "displayname");
                    Prop.write(scope.server.FCurrentRequest.getURL(), SBWebDAVCommon.urlExtractResourceName(scope.server.FCurrentRequest.getURL()));
                    // Set before the body is parsed; later 400 or 500 results overwrite it.
                    scope.server.doStatusCode(201);
                    // A plain MKCOL is complete here, so the directory is kept.
                    if (!Extended)
                        Rollback = false;
                    else
                    {
                        InDoc = new TElXMLDOMDocument();
                        OutDoc = new TElXMLDOMDocument();
                        Codec = new TElXMLUTF8Codec();
                        // The response XML is written without a byte order mark.
                        Codec.setWriteBOM(false);
                        PropList = new ArrayList();
                        NewValues = new TElStringList();
                        try
                        {
                            try 
                            {
                                InDoc.loadFromStream(scope.server.FData);
                            }
                            catch (Exception e)
                            {
                                // When the default handler declines the exception, the body is
                                // answered as malformed; otherwise it is rethrown.
                                if (!SBUtils.defaultExceptionHandler(e))
                                {
                                    scope.server.doStatusCode(400);
                                    return;
                                }
                                throw e;
                            }

                            Base = InDoc.getDocumentElement();
                            // The root element must be mkcol in the DAV: namespace.
                            if (Base == null || system.fpc_unicodestr_compare_equal(Base.getLocalName(), "mkcol") != 0 || system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") != 0)
                                scope.server.doStatusCode(400);
                            else
                            {
                                RespBase = OutDoc.createElementNS("DAV:", scope.server.appendPrefix("DAV:", "mkcol-response"));
                                OutDoc.appendChild(RespBase);
                                Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "set");
                                if (Child1 == null)
                                    scope.server.doStatusCode(400);
                                else
                                {
                                    if (Child1 != null)
                                    {
                                        // Only the prop element inside set is used for the
                                        // property list.
                                        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Child1, "prop");
                                        Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Child1, "resourcetype");
                                        if (Child2 == null)
                                        {
                                            scope.server.doStatusCode(400);
                                            return;
                                        }
                                        else
                                        {
                                            // Both DAV:collection and CardDAV addressbook must be
                                            // present inside resourcetype; missing either gives
                                            // 400.
                                            if (SBXMLUtils.findChildElement((TElXMLDOMElement)Child2, "collection", "DAV:", "D") == null || SBXMLUtils.findChildElement((TElXMLDOMElement)Child2, "addressbook", "urn:ietf:params:xml:ns:carddav", "C") == null)
                                            {
                                                scope.server.doStatusCode(400);
                                                return;
                                            }
                                            else
                                            {
                                                Child1 = Child1.getFirstChild();
                                                while (Child1 != null)
                                                {
                                                    Prop = scope.server.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
                                                    // DAV: properties that are protected, or that were
                                                    // just set by the server above, are skipped without
                                                    // any response entry.
                                                    if (Prop != null && SBStrUtils.stringEquals(Prop.getNS(), "DAV:") && (Prop.getProtect() || SBStrUtils.stringEquals(Prop.getName(), "getcontentlanguage") || SBStrUtils.stringEquals(Prop.getName(), "getetag") || SBStrUtils.stringEquals(Prop.getName(), "displayname")))
                                                        Child1 = Child1.getNextSibling();
                                                    else
                                                    {
                                                        PropList.add(Prop);
                                                        NewValues.add(((TElXMLDOMElement)Child1).getInnerXML());
                                                        Child1 = Child1.getNextSibling();
                                                    }

                                                }

                                            }

                                        }

                                    }

                                    // The handler is called only when one is assigned; a false
                                    // Success turns the request into 500 and triggers the
                                    // rollback.
                                    if (((TSBWebDAVSetAsAddressBookEvent)scope.server.getCardDAVOptions().getOnSetAsAddressBook()).method.code != null)
                                    {
                                        ((TSBWebDAVSetAsAddressBookEvent)scope.server.getCardDAVOptions().getOnSetAsAddressBook()).invoke(scope.server, SBWebDAVCommon.urlAddPostfixSlash(scope.server.FCurrentRequest.getURL()), scope.server.FPrincipal, Success);
                                        if (TSBBoolean.not(Success))
                                        {
                                            scope.server.doStatusCode(500);
                                            return;
                                        }

                                    }

                                    // Property writes happen inside buildResponseElement, after
                                    // the address book handler has run.
                                    RespChild = buildResponseElement(scope, OutDoc, scope.server.FCurrentRequest.getURL(), PropList, NewValues);
                                    RespBase.appendChild(RespChild);
                                    OutDoc.saveToStream(scope.server.FResponse, (short)0, Codec);
                                    // Stays 201 even when some property writes failed; the
                                    // per-property outcome is carried in the response body.
                                    scope.server.doStatusCode(201);
                                    Rollback = false;
                                }

                            }

                        }
                        finally
                        {
                            // Reached on every exit from the extended branch; the directory is
                            // removed unless the request fully succeeded.
                            if (Rollback)
                                scope.server.FFSAdapter.directoryRemove(scope.server.FCurrentRequest.getURL());
                            Object[] inDocRef = new Object[1];
                            inDocRef[0] = InDoc;
                            SBUtils.freeAndNil(inDocRef);
                            InDoc = (TElXMLDOMDocument)inDocRef[0];
                            Object[] outDocRef = new Object[1];
                            outDocRef[0] = OutDoc;
                            SBUtils.freeAndNil(outDocRef);
                            OutDoc = (TElXMLDOMDocument)outDocRef[0];
                            Object[] codecRef = new Object[1];
                            codecRef[0] = Codec;
                            SBUtils.freeAndNil(codecRef);
                            Codec = (TElXMLCodec)codecRef[0];
                            Object[] propListRef = new Object[1];
                            propListRef[0] = PropList;
                            SBUtils.freeAndNil(propListRef);
                            PropList = (ArrayList)propListRef[0];
                            Object[] newValuesRef = new Object[1];
                            newValuesRef[0] = NewValues;
                            SBUtils.freeAndNil(newValuesRef);
                            NewValues = (TElStringList)newValuesRef[0];
                        }

                    }

                }
                else
                if (Res != 103427)
                    scope.server.doStatusCode(500);
                else
                    scope.server.doStatusCode(409);

            }

        }

    }

    /**
     * Writes each requested property in list order and stops at the first failure, then builds one
     * propstat element describing the outcome. Writes made before a failure are not undone here.
     * List and NewValues are parallel: entry i of NewValues is the value for property i.
     */
    public static final TElXMLDOMElement buildResponseElement(TElWebDAVServer.MkColScope scope, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues)
    {
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop;
        TElXMLDOMElement Base;
        TElXMLDOMElement Child;
        int ErrorIndex;
        int i;

        Prop = null;
        Base = null;
        Child = null;
        ErrorIndex = 0;
        i = 0;
        result = null;
        // -1 means every write succeeded; any other value is the index of the first failing
        // property.
        ErrorIndex = -1;
        try 
        {
            // A protected property counts as a failure without attempting the write.
            for (i = 0; i <= List.getCount() - 1; i++)
            {
                Prop = (TElWebDAVProperty)List.getItem(i);
                if (Prop.getProtect() || !Prop.write(URL, NewValues.getString(i)))
                {
                    ErrorIndex = i;
                    break;
                }

            }

        }
        finally
        {
            // Built in finally, so the element is produced even if a write throws; in that case
            // the exception still propagates and the element is not returned.
            result = Doc.createElementNS("DAV:", scope.server.appendPrefix("DAV:", "propstat"));
            if (ErrorIndex != -1)
            {
                for (i = 0; i <= List.getCount() - 1; i++)
                {
                    Base = Doc.createElement(scope.server.appendPrefix("DAV:", "prop"));
                    result.appendChild(Base);
                    Prop = (TElWebDAVProperty)List.getItem(i);
                    Child = Doc.createElementNS(Prop.getNS(), scope.server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                    Child = Doc.createElement(scope.server.appendPrefix("DAV:", "status"));
                    Base.appendChild(Child);
                    // Only the failing property gets its own reason: 403 if protected, otherwise
                    // 409. All others get 424, including those already written before it.
                    if (ErrorIndex != i)
                        Child.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    else
                    if (!((TElWebDAVProperty)List.getItem(ErrorIndex)).getProtect())
                        Child.setInnerXML("HTTP/1.1 409 Conflict");
                    else
                        Child.setInnerXML("HTTP/1.1 403 Forbidden");

                }

            }
            else
            {
                // On success all properties share one prop element followed by a single 200
                // status.
                Base = Doc.createElement(scope.server.appendPrefix("DAV:", "prop"));
                result.appendChild(Base);
                for (i = 0; i <= List.getCount() - 1; i++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(i);
                    Child = Doc.createElementNS(Prop.getNS(), scope.server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                }

                Base = Doc.createElement(scope.server.appendPrefix("DAV:", "status"));
                Base.setInnerXML("HTTP/1.1 200 OK");
                result.appendChild(Base);
            }

        }
        return result;
    }

    /**
     * Carries the server instance so that buildResponseElement, a static method, can reach
     * appendPrefix.
     */
    protected static class MkColScope
    {
        TElWebDAVServer server;
    }

}
