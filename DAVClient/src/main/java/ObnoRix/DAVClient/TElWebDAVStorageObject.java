/*
 * Holds one resource from a WebDAV multistatus listing and acts on it through the owning
 * TElWebDAVClient. readFromXML fills the fields from a response element: the href, then the
 * properties of the first propstat whose status is 200, including active locks and the supported
 * lock kinds. getFullURL turns a server-relative href into an absolute URL using the client's base
 * URL, and compareURLs uses it to spot the entry that stands for the requested collection itself.
 * The lock list built by readFromXML is also what unlock and getIfHeader walk and what lock
 * appends to. lock returns null until readFromXML has set a supported-lock flag.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVStorageObject extends TObject {
    /**
     * Client that supplies the base URL and owner and performs the lock and unlock requests; it is
     * shared with clones, not copied.
     */
    protected TElWebDAVClient FStorage;
    /**
     * Starts as the URL of the listing this entry came from. readFromXML compares it with this
     * entry's URL and then moves it one level up unless it equals the client's base URL.
     */
    protected String FParentURL;
    /**
     * Decoded href text as the server sent it, which may be absolute or server-relative (starting
     * with a slash); getFullURL resolves the second form.
     */
    protected String FURL;
    /**
     * Stays at the OLE-date-zero value set in readFromXML when the property is absent or neither
     * date format parses.
     */
    protected java.util.Date FCreationDate;
    protected String FDisplayName;
    protected String FContentLanguage;
    protected long FContentLength;
    protected String FContentType;
    protected String FETag;
    protected java.util.Date FLastModified;
    /**
     * Locks reported by lockdiscovery plus those obtained through lock. readFromXML never clears
     * it, so a second call appends to the existing entries.
     */
    protected TElWebDAVLockList FLocks;
    /**
     * Raw inner XML of the resourcetype property, kept as text and not parsed further.
     */
    protected String FResourceType;
    protected boolean FIsCollection;
    protected boolean FIsAddressBook;
    protected boolean FSupportsExclusiveLock;
    protected boolean FSupportsSharedLock;
    /**
     * Set when this collection is the listing's own entry; its display name is then "..".
     */
    protected boolean FBackLink;
    /**
     * When true, readFromXML stops after reading the href and leaves every other property at its
     * current value.
     */
    protected boolean FHrefOnly;

    /**
     * Needs FURL to be non-empty, because charAt(0) is read before anything else. An href not
     * starting with a slash is returned unchanged, apart from the collection slash added below.
     */
    public final String getFullURL() {
        String result = "";

        String Protocol = "";
        String Host = "";
        String Path = "";
        String Anchor = "";
        String UName = "";
        String Psswd = "";
        String Par = "";
        int Port = 0;

        
        Protocol = "";
        UName = "";
        Psswd = "";
        Host = "";
        Path = "";
        Anchor = "";
        Par = "";
        Port = 0;
        if (FURL.charAt(0) != (char) 47) {
            result = FURL;
        } else {
            // Server-relative href: take scheme, credentials, host and port from the base URL
            result = FStorage.getBaseURL();
            String[] ProtocolOut = new String[]{Protocol};
            String[] UNameOut = new String[]{UName};
            String[] PsswdOut = new String[]{Psswd};
            String[] HostOut = new String[]{Host};
            short[] PortOut = new short[]{(short) Port};
            String[] PathOut = new String[]{Path};
            String[] AnchorOut = new String[]{Anchor};
            String[] ParOut = new String[]{Par};
            SBStrUtils.parseURL(result, true, ProtocolOut, UNameOut, PsswdOut, HostOut, PortOut, PathOut, AnchorOut, ParOut);
            Protocol = ProtocolOut[0];
            UName = UNameOut[0];
            Psswd = PsswdOut[0];
            Host = HostOut[0];
            // The port comes back as a signed short; masking restores the 0..65535 range, so a
            // port stored as short -1 becomes 65535.
            Port = PortOut[0] & 0xffff;
            Path = PathOut[0];
            Anchor = AnchorOut[0];
            Par = ParOut[0];
            // Only the scheme, credentials, host and port of the base URL are kept, and FURL
            // becomes the whole path. For example, a base URL on host h, port 8080 with FURL
            // "/dav/a" yields a URL with that host and port and path "/dav/a"; the base path,
            // anchor and parameters are dropped.
            result = SBStrUtils.composeURL(Protocol, UName, Psswd, Host, (short) Port, FURL, "", "");
        }

        // Collections get a trailing slash so that their URL matches the form used for directory
        // listings and lock URLs.
        if (FIsCollection) {
            result = SBWebDAVClient.addSlash(result);
        }

        
        Protocol = "";
        UName = "";
        Psswd = "";
        Host = "";
        Path = "";
        Anchor = "";
        Par = "";

        return result;
        
    }

    /**
     * Treats two URLs as equal when protocol, host, port, path, anchor and parameters all match.
     * Username and password are parsed but take no part in the result, so URLs differing only in
     * credentials compare equal.
     */
    protected final boolean compareURLs(String URL1, String URL2) {
        boolean result = false;

        String Protocol1 = "";
        String Username1 = "";
        String Password1 = "";
        String Host1 = "";
        String Path1 = "";
        String Anch1 = "";
        String Params1 = "";
        String Protocol2 = "";
        String Username2 = "";
        String Password2 = "";
        String Host2 = "";
        String Path2 = "";
        String Anch2 = "";
        String Params2 = "";
        int Port1 = 0;
        int Port2 = 0;

        
        Protocol1 = "";
        Username1 = "";
        Password1 = "";
        Host1 = "";
        Path1 = "";
        Anch1 = "";
        Params1 = "";
        Protocol2 = "";
        Username2 = "";
        Password2 = "";
        Host2 = "";
        Path2 = "";
        Anch2 = "";
        Params2 = "";
        Port1 = 0;
        Port2 = 0;
        // A URL ending in a slash has stringRemove applied at its own length, the position of that
        // final slash, so "…/dir/" and "…/dir" parse to the same path.
        if (SBStrUtils.stringEndsWith(URL1, "/")) {
            URL1 = SBStrUtils.stringRemove(URL1, (URL1 == null ? 0 : URL1.length()));
        }

        if (SBStrUtils.stringEndsWith(URL2, "/")) {
            URL2 = SBStrUtils.stringRemove(URL2, (URL2 == null ? 0 : URL2.length()));
        }

        String[] Protocol1Out = new String[]{Protocol1};
        String[] Username1Out = new String[]{Username1};
        String[] Password1Out = new String[]{Password1};
        String[] Host1Out = new String[]{Host1};
        short[] Port1Out = new short[]{(short) Port1};
        String[] Path1Out = new String[]{Path1};
        String[] Anch1Out = new String[]{Anch1};
        String[] Params1Out = new String[]{Params1};
        SBStrUtils.parseURL(URL1, true, Protocol1Out, Username1Out, Password1Out, Host1Out, Port1Out, Path1Out, Anch1Out, Params1Out);
        Protocol1 = Protocol1Out[0];
        Username1 = Username1Out[0];
        Password1 = Password1Out[0];
        Host1 = Host1Out[0];
        // Same short-to-unsigned conversion as in getFullURL, so both ports are compared in the
        // 0..65535 range.
        Port1 = Port1Out[0] & 0xffff;
        Path1 = Path1Out[0];
        Anch1 = Anch1Out[0];
        Params1 = Params1Out[0];
        String[] Protocol2Out = new String[]{Protocol2};
        String[] Username2Out = new String[]{Username2};
        String[] Password2Out = new String[]{Password2};
        String[] Host2Out = new String[]{Host2};
        short[] Port2Out = new short[]{(short) Port2};
        String[] Path2Out = new String[]{Path2};
        String[] Anch2Out = new String[]{Anch2};
        String[] Params2Out = new String[]{Params2};
        SBStrUtils.parseURL(URL2, true, Protocol2Out, Username2Out, Password2Out, Host2Out, Port2Out, Path2Out, Anch2Out, Params2Out);
        Protocol2 = Protocol2Out[0];
        Username2 = Username2Out[0];
        Password2 = Password2Out[0];
        Host2 = Host2Out[0];
        Port2 = Port2Out[0] & 0xffff;
        Path2 = Path2Out[0];
        Anch2 = Anch2Out[0];
        Params2 = Params2Out[0];
        // Any difference in protocol, host or port settles the result as false without looking at
        // the path.
        if ((!SBStrUtils.stringEquals(Protocol1, Protocol2) || !SBStrUtils.stringEquals(Host1, Host2)) || (Port2 != Port1)) {
            result = false;
        } else {
            result = SBStrUtils.stringEquals(Path1, Path2) && ((SBStrUtils.stringEquals(Anch1, Anch2) && SBStrUtils.stringEquals(Params1, Params2)));
        }

        SBUtils.releaseString(new String[]{Protocol1});
        SBUtils.releaseString(new String[]{Username1});
        SBUtils.releaseString(new String[]{Password1});
        SBUtils.releaseString(new String[]{Host1});
        SBUtils.releaseString(new String[]{Path1});
        SBUtils.releaseString(new String[]{Anch1});
        SBUtils.releaseString(new String[]{Params1});
        SBUtils.releaseString(new String[]{Protocol2});
        SBUtils.releaseString(new String[]{Username2});
        SBUtils.releaseString(new String[]{Password2});
        SBUtils.releaseString(new String[]{Host2});
        SBUtils.releaseString(new String[]{Path2});
        SBUtils.releaseString(new String[]{Anch2});
        SBUtils.releaseString(new String[]{Params2});

        return result;
        
    }

    /**
     * Leaves FHrefOnly at false, so readFromXML parses the full property set.
     */
    public TElWebDAVStorageObject(TElWebDAVClient Storage, String URL) {
        FStorage = Storage;
        FBackLink = false;
        FParentURL = URL;
        FIsCollection = false;
        FIsAddressBook = false;
        FLocks = new TElWebDAVLockList();
    }

    /**
     * Same as the other constructor except that FHrefOnly is set from the argument; the collection
     * and address-book flags keep Java's default of false.
     */
    public TElWebDAVStorageObject(TElWebDAVClient Storage, String URL, boolean HrefOnly) {
        FStorage = Storage;
        FBackLink = false;
        FParentURL = URL;
        FLocks = new TElWebDAVLockList();
        FHrefOnly = HrefOnly;
    }

    @Override
    public void Destroy() {
        // freeAndNil works through an array slot, so the slot's value, null after the call, is
        // copied back into FLocks.
        Object[] LocksRef = new Object[]{FLocks};
        SBUtils.freeAndNil(LocksRef);
        FLocks = (TElWebDAVLockList) LocksRef[0];
        FParentURL = "";

        
    }

    /**
     * Copies every scalar field into a new object built with the same client and parent URL. The
     * Date objects and strings are shared references, while the lock list is cloned.
     */
    public TElWebDAVStorageObject clone_2() {
        TElWebDAVStorageObject result = null;

        TElWebDAVStorageObject copy = null;
        copy = new TElWebDAVStorageObject(FStorage, FParentURL);
        copy.FURL = FURL;
        copy.FCreationDate = FCreationDate;
        copy.FDisplayName = FDisplayName;
        copy.FContentLanguage = FContentLanguage;
        copy.FContentLength = FContentLength;
        copy.FContentType = FContentType;
        copy.FETag = FETag;
        copy.FLastModified = FLastModified;
        copy.FResourceType = FResourceType;
        copy.FIsCollection = FIsCollection;
        copy.FIsAddressBook = FIsAddressBook;
        copy.FSupportsExclusiveLock = FSupportsExclusiveLock;
        copy.FSupportsSharedLock = FSupportsSharedLock;
        copy.FBackLink = FBackLink;
        // The constructor already created an empty lock list for the copy; it is freed before
        // being replaced with a clone of this object's list.
        SBUtils.freeAndNil(new Object[]{copy.FLocks});
        copy.FLocks = FLocks.clone_2();
        copy.FHrefOnly = FHrefOnly;
        result = copy;

        return result;
        
    }

    /**
     * Expects a DAV response element. It returns false only when no propstat carries a 200 status;
     * a missing href, propstat, prop or resourcetype, or a malformed lock entry, raises
     * EElWebDAVClientError with the invalid-XML code instead.
     */
    public boolean readFromXML(TElXMLDOMNode Node) {
        boolean result = false;

        String URL = "";
        String Owner = "";
        String Token = "";
        TElXMLDOMNode Base = null;
        TElXMLDOMNode Child = null;
        TElXMLDOMNode Child2 = null;
        TElWebDAVLock Lock = null;
        TSBWebDAVLockScope Scope = TSBWebDAVLockScope.wlsExclusive;
        TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
        long Timeout = 0;
        java.util.Date ZeroDate = null;

        
        URL = "";
        Owner = "";
        Token = "";
        result = true;
        Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Node, "href");
        if (Base == null) {
            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
        }

        // The href is decoded before being stored, so FURL and everything derived from it (display
        // name, full URL, lock URLs) uses the decoded form.
        FURL = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) Base).getTextContent());
        if (FHrefOnly) {
            return result;
        }

        Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Node, "propstat");
        if (Base == null) {
            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
        }

        // Walks from the first propstat through its following siblings and stops at the first
        // whose status text, upper-cased, is exactly "HTTP/1.1 200 OK". Properties in propstats
        // with other statuses (for example 404 for properties the server lacks) are never read.
        while (Base != null) {
            Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "status");
            if ((Child != null) && (SBStrUtils.upperCase(((TElXMLDOMElement) Child).getTextContent()).compareTo("HTTP/1.1 200 OK") == 0)) {
                {
                    break;
                }

            }

            Base = Base.getNextSibling();
        }
        if (Base == null) {
            result = false;
            return result;
        }

        Base = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "prop");
        if (Base == null) {
            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
        }

        // OLE date 0 serves as the "unset" marker: the date fields are reset to it, and a value
        // still equal to it after the ISO attempt triggers the HTTP-date attempt.
        ZeroDate = SBUtils.dateTimeFromOADate(0);
        FCreationDate = ZeroDate;
        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "creationdate", "DAV:", "");
        if (Child != null) {
            // sbPos is 1-based, so a result above 1 means a hyphen appears after the first
            // character, which selects the ISO form. Text without such a hyphen goes straight to
            // the HTTP-date parser below.
            if (SBStrUtils.sbPos(AnsistringClass.CreateFromLiteralStringBytes("-", (short) 0), system.fpc_unicodestr_to_ansistr(((TElXMLDOMElement) Child).getTextContent(), (short) 0)) > 1) {
                try {
                    FCreationDate = SBWebDAVCommon.isoTimeToDateTime(((TElXMLDOMElement) Child).getTextContent());
                } catch (Exception E) {
                    // When defaultExceptionHandler returns false the parse error is swallowed and
                    // the date keeps its previous value, which lets the next format be tried.
                    if (SBUtils.defaultExceptionHandler(E)) {
                        throw E;
                    }

                }

            }

            if (FCreationDate.compareTo(ZeroDate) == 0) {
                try {
                    FCreationDate = TElHTTPUtils.httpTimeToDateTime(((TElXMLDOMElement) Child).getTextContent());
                } catch (Exception E) {
                    if (SBUtils.defaultExceptionHandler(E)) {
                        throw E;
                    }

                }

            }

        }

        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "displayname", "DAV:", "");
        if (Child == null) {
            // Without a displayname property the name is derived from the last segment of the
            // decoded href.
            FDisplayName = SBWebDAVCommon.urlExtractResourceName(FURL);
        } else {
            FDisplayName = ((TElXMLDOMElement) Child).getTextContent();
        }

        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "getcontentlanguage", "DAV:", "");
        if (Child != null) {
            FContentLanguage = ((TElXMLDOMElement) Child).getTextContent();
        }

        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "getcontentlength", "DAV:", "");
        if (Child != null) {
            try {
                // Unlike the date properties, a content length that fails to parse is not ignored:
                // it becomes an invalid-XML error, or the original exception when the handler
                // returns true.
                FContentLength = SBStrUtils.strToInt64(((TElXMLDOMElement) Child).getTextContent());
            } catch (Exception E) {
                if (!SBUtils.defaultExceptionHandler(E)) {
                    throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                }

                throw E;
            }

        }

        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "getcontenttype", "DAV:", "");
        if (Child != null) {
            FContentType = ((TElXMLDOMElement) Child).getTextContent();
        }

        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "getetag", "DAV:", "");
        if (Child != null) {
            FETag = ((TElXMLDOMElement) Child).getTextContent();
        }

        // Reset to the zero marker before parsing, so an entry without getlastmodified does not
        // keep an earlier value.
        FLastModified = ZeroDate;
        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "getlastmodified", "DAV:", "");
        if (Child != null) {
            if (SBStrUtils.sbPos(AnsistringClass.CreateFromLiteralStringBytes("-", (short) 0), system.fpc_unicodestr_to_ansistr(((TElXMLDOMElement) Child).getTextContent(), (short) 0)) > 1) {
                try {
                    FLastModified = SBWebDAVCommon.isoTimeToDateTime(((TElXMLDOMElement) Child).getTextContent());
                } catch (Exception E) {
                    if (SBUtils.defaultExceptionHandler(E)) {
                        throw E;
                    }

                }

            }

            if (FLastModified.compareTo(ZeroDate) == 0) {
                try {
                    FLastModified = TElHTTPUtils.httpTimeToDateTime(((TElXMLDOMElement) Child).getTextContent());
                } catch (Exception E) {
                    if (SBUtils.defaultExceptionHandler(E)) {
                        throw E;
                    }

                }

            }

        }

        // resourcetype is required. Its absence sends control to the final else branch, which
        // throws, and lock discovery, supported locks and the parent-URL update are all nested
        // inside this branch.
        Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "resourcetype", "DAV:", "");
        if (Child != null) {
            FResourceType = ((TElXMLDOMElement) Child).getInnerXML();
            if (SBXMLUtils.findChildElement((TElXMLDOMElement) Child, "collection", "DAV:", "") == null) {
                FIsCollection = false;
            } else {
                FIsCollection = true;
            }

            // Address-book detection uses the CardDAV namespace, while every other property here
            // is looked up in the "DAV:" namespace.
            if (SBXMLUtils.findChildElement((TElXMLDOMElement) Child, "addressbook", "urn:ietf:params:xml:ns:carddav", "") == null) {
                FIsAddressBook = false;
            } else {
                FIsAddressBook = true;
            }

            Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "lockdiscovery", "DAV:", "");
            if (Child != null) {
                // Steps through every child of lockdiscovery. Children whose lower-cased local
                // name is not "activelock", such as whitespace text nodes, are skipped via the
                // else branch at the bottom.
                Child = Child.getFirstChild();
                while (Child != null) {
					if (SBStrUtils.lowerCase(Child.getLocalName()).compareTo("activelock") == 0) {
                        // Child moves down into a sub-element and back up to the activelock with
                        // getParentNode before each lookup, so it is on the activelock again when
                        // getNextSibling advances the loop. lockscope, depth, owner, timeout and
                        // locktoken must all be present, in any order; a missing one throws.
                        Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "lockscope");
                        if (Child != null) {
                            // Exclusive wins when both scope elements are present; a lockscope
                            // with neither is rejected.
                            if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "exclusive") == null) {
                                if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "shared") == null) {
                                    throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                }

                                Scope = TSBWebDAVLockScope.wlsShared;
                            } else {
                                Scope = TSBWebDAVLockScope.wlsExclusive;
                            }

                            Child = Child.getParentNode();
                            Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "depth");
							if (Child != null) {
								try {
									Depth = SBWebDAVCommon.strToDepth(((TElXMLDOMElement) Child).getTextContent());
                                } catch (Exception E) {
                                    if (!SBUtils.defaultExceptionHandler(E)) {
                                        throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                    }

                                    throw E;
                                }

                                Child = Child.getParentNode();
                                Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "owner");
                                if (Child != null) {
                                    // An owner given as an href is URL-decoded, while any other
                                    // owner content is taken as plain text.
                                    Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "href");
                                    if (Child2 == null) {
                                        Owner = ((TElXMLDOMElement) Child).getTextContent();
                                    } else {
                                        Owner = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) Child2).getTextContent());
                                    }

                                    Child = Child.getParentNode();
                                    Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "timeout");
                                    if (Child != null) {
                                        try {
                                            // The timeout text is parsed by TElWebDAVLock; as with
                                            // depth, a parse error becomes invalid-XML unless the
                                            // handler asks for the original exception.
                                            Timeout = TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, ((TElXMLDOMElement) Child).getTextContent());
                                        } catch (Exception E) {
                                            if (!SBUtils.defaultExceptionHandler(E)) {
                                                throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                            }

                                            throw E;
                                        }

                                        Child = Child.getParentNode();
                                        Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "locktoken");
                                        if (Child != null) {
                                            Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "href");
                                            if (Child2 == null) {
                                                Token = ((TElXMLDOMElement) Child).getTextContent();
                                            } else {
                                                Token = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) Child2).getTextContent());
                                            }

                                            Child = Child.getParentNode();
                                            // Cleared for each activelock so that one lock's
                                            // lockroot cannot carry over to the next. A lockroot
                                            // that is present but has no href is rejected.
                                            URL = "";
                                            Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "lockroot");
                                            if (Child2 != null) {
                                                Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child2, "href");
                                                if (Child2 == null) {
                                                    throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                                }

                                                URL = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) Child2).getTextContent());
                                            }

                                            if (SBStrUtils.stringIsEmpty(URL)) {
                                                // FIsCollection is already set above, so getFullURL
                                                // adds the collection slash here. URL is cleared for
                                                // each activelock, so getFullURL is used whenever
                                                // this lock has no lockroot href.
                                                URL = getFullURL();
                                            }

                                            // Values from the previous activelock cannot leak in,
                                            // since every part of the lock is read again above or
                                            // the loop throws first.
                                            Lock = new TElWebDAVLock(URL, Owner, Scope, Depth, Timeout, Token);
                                            FLocks.add(Lock);
                                            Child = Child.getNextSibling();
                                        } else {
                                            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                        }

                                    } else {
                                        throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                    }

                                } else {
                                    throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                                }

                            } else {
                                throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                            }

                        } else {
                            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
                        }

                    } else {
                        Child = Child.getNextSibling();
                    }

                }

            }

            Child = SBXMLUtils.findChildElement((TElXMLDOMElement) Base, "supportedlock", "DAV:", "");
            // A missing or empty supportedlock clears both flags. With entries present the flags
            // are only ever switched on, so any lockentry naming a kind is enough to mark it
            // supported.
            if ((Child != null) && Child.hasChildNodes()) {
                Child = Child.getFirstChild();
                while (Child != null) {
                    if (SBStrUtils.lowerCase(Child.getLocalName()).compareTo("lockentry") == 0) {
                        Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "lockscope");
                        // Accepts both layouts: scope elements inside a lockscope child, or placed
                        // directly under lockentry when there is no lockscope.
                        if (Child2 == null) {
                            if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "exclusive") != null) {
                                FSupportsExclusiveLock = true;
                            }

                            if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child, "shared") != null) {
                                FSupportsSharedLock = true;
                            }

                        } else {
                            if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child2, "exclusive") != null) {
                                FSupportsExclusiveLock = true;
                            }

                            if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child2, "shared") != null) {
                                FSupportsSharedLock = true;
                            }

                        }

                    }

                    Child = Child.getNextSibling();
                }

            } else {
                FSupportsExclusiveLock = false;
                FSupportsSharedLock = false;
            }

            // Must run before FParentURL is changed below. A collection whose own full URL equals
            // the requested listing URL (a trailing slash is ignored by compareURLs) is the
            // listing's self entry and is shown as "..".
            if (FIsCollection && compareURLs(getFullURL(), FParentURL)) {
                FDisplayName = "..";
                FBackLink = true;
            }

            // compare_equal returns nonzero when the strings differ, so the parent URL moves one
            // level up everywhere except at the client's base URL, which acts as the top.
            if (system.fpc_unicodestr_compare_equal(FParentURL, FStorage.getBaseURL()) != 0) {
                FParentURL = SBWebDAVCommon.urlExtractParent(FParentURL);
            }

        } else {
            throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
        }

        
        URL = "";
        Owner = "";
        Token = "";

        return result;
        
    }

    /**
     * Makes no request when readFromXML found neither lock kind supported, and returns null. A
     * lock the client grants is added to FLocks so that unlock and getIfHeader include it.
     */
    public final TElWebDAVLock lock(TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
        TElWebDAVLock result = null;

        if (!FSupportsExclusiveLock && !FSupportsSharedLock) {
            result = null;
        } else {
            result = FStorage.lock(getFullURL(), FStorage.getOwner(), Scope, Depth, Timeout);
            if (result != null) {
                FLocks.add(result);
            }

        }

        return result;
        
    }

    /**
     * Sends one unlock request per lock held in FLocks, all against this object's full URL. The
     * list itself is not changed here.
     */
    public final void unlock() {
        int LastIndex = FLocks.getCount() - 1;
        for (int i = 0; i <= LastIndex; i++) {
            FStorage.unlock(getFullURL(), FLocks.getLockByIndex(i));
        }

        
    }

    public final void unlock(int Idx) {
        // An index outside 0..count-1 is ignored without a request; with two locks, -1 and 2 both
        // do nothing.
        if (Idx >= 0 && Idx <= FLocks.getCount() - 1) {
            FStorage.unlock(getFullURL(), FLocks.getLockByIndex(Idx));
        }

        
    }

    /**
     * Builds the If header value as one parenthesised group per lock, each holding the lock's
     * toString text and, when WithETag is true, the ETag in square brackets. With two locks and
     * WithETag this gives "(L1[E])(L2[E])", a null ETag gives "[]", and an empty lock list gives
     * "".
     */
    public final String getIfHeader(boolean WithETag) {
        String result = "";

        String S = "";

        
        S = "";
        result = "";
        for (int i = 0; i <= FLocks.getCount() - 1; i++) {
            S = "(" + FLocks.getLockByIndex(i).toString();
            if (WithETag) {
                String ETag = getETag();
                S = S + "[" + (ETag == null ? "" : ETag) + "]";
            }

            S = S + ")";
            result = result + S;
        }

        S = "";

        return result;
        
    }

    /**
     * Leaves every field unset, including FLocks, so the lock methods, clone_2 and readFromXML's
     * lock parsing need an object built by one of the other constructors.
     */
    public TElWebDAVStorageObject() {

    }

    public TElWebDAVClient getStorage() {
        return FStorage;
    }

    /**
     * After readFromXML this is the listing URL moved one level up, unless that URL was the
     * client's base URL.
     */
    public String getParentURL() {
        return FParentURL;
    }

    /**
     * Returns the decoded href as received, which may lack scheme and host; getFullURL gives the
     * absolute form.
     */
    public String getURL() {
        return FURL;
    }

    public java.util.Date getCreationDate() {
        return FCreationDate;
    }

    /**
     * Returns ".." for the listing's own collection entry, and otherwise the displayname property
     * or the last segment of the href.
     */
    public String getDisplayName() {
        return FDisplayName;
    }

    public String getContentLanguage() {
        return FContentLanguage;
    }

    public long getContentLength() {
        return FContentLength;
    }

    public String getContentType() {
        return FContentType;
    }

    public String getETag() {
        return FETag;
    }

    public java.util.Date getLastModified() {
        return FLastModified;
    }

    public String getResourceType() {
        return FResourceType;
    }

    /**
     * True only when readFromXML found a DAV collection element inside resourcetype.
     */
    public boolean getCollection() {
        return FIsCollection;
    }

    public boolean getIsAddressBook() {
        return FIsAddressBook;
    }

    public boolean getBackLink() {
        return FBackLink;
    }

    public boolean getSupportsExclusiveLock() {
        return FSupportsExclusiveLock;
    }

    public boolean getSupportsSharedLock() {
        return FSupportsSharedLock;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect unlock and
     * getIfHeader.
     */
    public TElWebDAVLockList getLocks() {
        return FLocks;
    }
}
