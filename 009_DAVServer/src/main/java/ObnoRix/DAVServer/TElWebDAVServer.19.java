package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElVCardCalError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import org.freepascal.rtl.system;

/**
 * WebDAV server object. It holds the file system adapter, the optional global lock list, the
 * request being served, the response XML built for it and the current principal.
 */
public class TElWebDAVServer extends TSBBaseObject
{
    protected TElCustomFileSystemAdapter FFSAdapter;
    /**
     * May be null. In that case processCopyReq skips the If-header lock-token check entirely.
     */
    protected TElWebDAVCustomLockList FGlobalLockList;
    protected TElHTTPServerRequestParams FCurrentRequest;
    /**
     * Body of the response XML
     */
    protected String FRespXML;
    /**
     * Passed to the CardDAV and CalDAV UID-uniqueness handlers so they can judge conflicts per
     * principal.
     */
    protected TElWebDAVPrincipal FPrincipal;

    /**
     * Copies the request URL to the URL of the Destination header, together with its properties.
     * With DeleteOnFinish set, the copied sources are deleted afterwards.
     */
    protected final void processCopyReq(boolean DeleteOnFinish)
    {
        // Shared state for the nested prepareDestURL helper used on the Destination header.
        $SBWebDAVServer$$_fpc_nestedvars$1166 nestedVars = new $SBWebDAVServer$$_fpc_nestedvars$1166();
        TSBString Value = new TSBString();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger SrcPriv = new TSBInteger();
        TSBInteger DstPriv = new TSBInteger();
        TSBInteger SrcParentPriv = new TSBInteger();
        TSBInteger DstParentPriv = new TSBInteger();
        TSBBoolean IsAddressBook = new TSBBoolean();
        TSBBoolean IsCalendar = new TSBBoolean();
        TSBString ContentType = new TSBString();
        TSBBoolean Success = new TSBBoolean();
        TSBBoolean Unique = new TSBBoolean();
        String Token = "";
        String DestURL = "";
        String NewURL = "";
        /**
         * Temporary variable storing URL-encoded Destination header value
         */
        String tURL = "";
        String SrcParent = "";
        String DstParent = "";
        /**
         * Array storing URLs needing privileges to complete request
         */
        String[] URLs = new String[0];
        /**
         * Array storing privileges needed to complete request
         */
        short[] Privs = new short[0];
        TElWebDAVProperty Prop = null;
        TElWebDAVLock Lock = null;
        ArrayList LockList = null;
        ArrayList PropCopyList = null;
        TElStringList Children = null;
        TElStringList ToDelete = null;
        TElVFSEntryInformationList EntryInfos = null;
        /**
         * Depth of the request
         */
        TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
        /**
         * False only when the Overwrite header of the request is F
         */
        boolean Overwrite = false;
        /**
         * True when destination resource exists
         */
        boolean Exists = false;
        boolean WriteProp = false;
        int StatusCode = 0;
        int i = 0;
        int j = 0;
        int Cnt = 0;
        TElVCard VCard = null;
        TElVCalendar Cal = null;
        TElDirInfoPropertiesList PropList = null;
        TElMemoryStream MS = null;
        // Single-pass block: every "break" below ends request handling after a status code has
        // been set. Outcomes are 404 for a missing source, 403 for principals, same path or copy
        // into own subtree, 400 for a bad Destination or Depth, 412 when Overwrite is F and the
        // target exists, 423 for locks or bad address data, 500 for storage failures, 207 for
        // partial collection results, and otherwise 201 or 204.
        do
        {
            // IsPrincipal is an out value filled by resourceExists. Principal resources are never
            // copied or moved.
            if (!(resourceExists(FCurrentRequest.getURL(), IsPrincipal)))
            {
                doStatusCode(404);
                break;
            }
            if (TSBBoolean.assign(IsPrincipal))
            {
                doStatusCode(403);
                break;
            }
            
            // Reset before the lock check so unlockURL always starts from null outputs and a zero
            // status.
            LockList = null;
            Lock = null;
            StatusCode = 0;
            EntryInfos = new TElVFSEntryInformationList();
            Children = new TElStringList();
            ToDelete = new TElStringList();
            try
            {
                // Labelled so that failures inside the per-child and per-property loops can
                // abandon the whole request with "break copyRequest". The outer finally still
                // runs.
                copyRequest:
                do
                {
                    try
                    {
                        // The Destination header arrives URL-encoded. It is decoded before being
                        // normalised by prepareDestURL.
                        tURL = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Destination");
                        DestURL = $processCopyReq$3384$prepareDestURL(nestedVars, SBEncoding.urlDecode(tURL, false));
                    }
                    catch (java.lang.Exception e)
                    {
                        // defaultExceptionHandler decides whether the exception propagates. When
                        // it does not, the empty DestURL leads to a 400 just below.
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        DestURL = "";
                    }

                    // A null Destination and an empty one are treated alike.
                    if ((DestURL == null ? 0 : DestURL.length()) == 0)
                    {
                        doStatusCode(400);
                        break;
                    }
                    // Copying or moving a resource onto its own path is refused.
                    if (SBWebDAVCommon.urlComparePaths(FCurrentRequest.getURL(), DestURL))
                    {
                        doStatusCode(403);
                        break;
                    }
                    // For a source whose resource type has ordinal 2, a destination inside the
                    // source's own subtree is refused. Otherwise the enumeration below would copy
                    // into the tree being walked.
                    if ((resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2) && SBWebDAVCommon.urlChild(FCurrentRequest.getURL(), DestURL))
                    {
                        doStatusCode(403);
                        break;
                    }
                    try
                    {
                        // An unparsable Depth header that is not rethrown falls back to
                        // wddInfinity.
                        Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
                    }
                    catch (java.lang.Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        Depth = TSBWebDAVDepth.wddInfinity;
                    }

                    // A Depth value with ordinal 1 is rejected for this request.
                    if (Depth.fpcOrdinal() == 1)
                    {
                        doStatusCode(400);
                        break;
                    }
                    try
                    {
                        // A non-zero compare result means the header is not exactly "F". Any other
                        // value, including one in another case, keeps Overwrite true.
                        if (system.fpc_unicodestr_compare_equal((TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Overwrite")), "F") != 0)
                        {
                            Overwrite = true;
                        }
                        else
                        {
                            Overwrite = false;
                        }

                    }
                    catch (java.lang.Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        // If reading the header fails without rethrowing, Overwrite defaults to
                        // true.
                        Overwrite = true;
                    }

                    // IsPrincipal is reused here for the destination. A principal URL is never a
                    // valid target.
                    Exists = resourceExists(DestURL, IsPrincipal);
                    if (TSBBoolean.assign(IsPrincipal))
                    {
                        doStatusCode(403);
                        break;
                    }
                    // Overwrite: F against an existing target fails before any privilege or lock
                    // work is done.
                    if ((!Overwrite) && Exists)
                    {
                        doStatusCode(412);
                        break;
                    }
                    SrcParent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
                    DstParent = SBWebDAVCommon.urlExtractParent(DestURL);
                    // CardDAV takes precedence. The CalDAV check runs only when CardDAV is off, so
                    // at most one of IsAddressBook and IsCalendar is ever set here.
                    if (getCardDAVOptions().getUseCardDAV())
                    {
                        // Only the destination's parent is tested. A parent listed in
                        // AddressBookURLs counts as an address book without consulting the
                        // handler.
                        if (getCardDAVOptions().getAddressBookURLs().indexOf(DstParent) < 0)
                        {
                            TSBBoolean.assign(false).fpcDeepCopy(IsAddressBook);
                        }
                        else
                        {
                            TSBBoolean.assign(true).fpcDeepCopy(IsAddressBook);
                        }

                        // The handler is invoked only if it is assigned (method.code non-null) and
                        // the URL list did not already match.
                        if (TSBBoolean.not(IsAddressBook) && (((TSBWebDAVCheckIfAddressBookEvent)(getCardDAVOptions().getOnCheckIfAddressBook())).method.code != null))
                        {
                            ((TSBWebDAVCheckIfAddressBookEvent)(getCardDAVOptions().getOnCheckIfAddressBook())).invoke(this, DstParent, IsAddressBook);
                        }

                    }
                    else if (getCalDAVOptions().getUseCalDAV())
                    {
                        // There is no CalDAV URL list. IsCalendar stays false unless an assigned
                        // handler sets it.
                        TSBBoolean.assign(false).fpcDeepCopy(IsCalendar);
                        if (((TSBWebDAVCheckIfCalendarEvent)(getCalDAVOptions().getOnCheckIfCalendar())).method.code != null)
                        {
                            ((TSBWebDAVCheckIfCalendarEvent)(getCalDAVOptions().getOnCheckIfCalendar())).invoke(this, DstParent, IsCalendar);
                        }

                    }

                    // Move path. It is taken only when both parent privilege lookups succeed. If
                    // either lookup returns false, the copy checks on the source below apply
                    // instead.
                    if (DeleteOnFinish && doGetUserPrivileges(SrcParent, SrcParentPriv) && doGetUserPrivileges(DstParent, DstParentPriv))
                    {
                        if (!Exists)
                        {
                            // Each test (priv AND mask) != mask requires every bit of the mask. A
                            // move into a new name needs Unbind on the source parent and Bind on
                            // the destination parent.
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
                            {
                                String[][] urlsRef = new String[][]{URLs};
                                // Sized for the worst case of two missing privileges, then trimmed
                                // to Cnt. The enclosing condition guarantees Cnt is at least 1.
                                SBUtils.setLength(urlsRef, 2);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 2, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                                {
                                    // Example: the source parent lacks Unbind while the
                                    // destination parent has Bind. The result is URLs =
                                    // [SrcParent] and Privs = [wdpUnbind].
                                    URLs[Cnt] = SrcParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                                {
                                    URLs[Cnt] = DstParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpBind;
                                    Cnt++;
                                }

                                // Shrink both arrays to the entries actually filled so the two
                                // stay the same length for reportNeedPrivileges.
                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }
                        }
                        else if ((TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)))
                        {
                            String[][] urlsRef = new String[][]{URLs};
                            SBUtils.setLength(urlsRef, 3);
                            URLs = urlsRef[0];
                            short[][] privsRef = new short[][]{Privs};
                            SBUtils.setLength(privsRef, 3, false);
                            Privs = privsRef[0];
                            Cnt = 0;
                            if (TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                            {
                                URLs[Cnt] = SrcParent;
                                Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                Cnt++;
                            }

                            if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                            {
                                URLs[Cnt] = DstParent;
                                Privs[Cnt] = SBWebDAVServer.wdpBind;
                                Cnt++;
                            }

                            if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                            {
                                URLs[Cnt] = DstParent;
                                Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                Cnt++;
                            }

                            urlsRef[0] = URLs;
                            SBUtils.setLength(urlsRef, Cnt);
                            URLs = urlsRef[0];
                            privsRef[0] = Privs;
                            SBUtils.setLength(privsRef, Cnt, false);
                            Privs = privsRef[0];
                            reportNeedPrivileges(URLs, Privs);
                            break;
                        }

                    }
                    else if (doGetUserPrivileges(FCurrentRequest.getURL(), SrcPriv))
                    {
                        if (!Exists)
                        {
                            // The result of this lookup is not tested. The mask check below runs
                            // on whatever DstParentPriv holds afterwards.
                            doGetUserPrivileges(DstParent, DstParentPriv);
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
                            {
                                String[][] urlsRef = new String[][]{URLs};
                                SBUtils.setLength(urlsRef, 2);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 2, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))
                                {
                                    URLs[Cnt] = FCurrentRequest.getURL();
                                    Privs[Cnt] = SBWebDAVServer.wdpRead;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                                {
                                    URLs[Cnt] = DstParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpBind;
                                    Cnt++;
                                }

                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }

                        }
                        else
                        {
                            // The result of this lookup is not tested. The mask check below runs
                            // on whatever DstPriv holds afterwards.
                            doGetUserPrivileges(DestURL, DstPriv);
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead)) || (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent)) || (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps)))
                            {
                                // Same worst-case sizing as above. Here there are three slots
                                // because the target can lack both write privileges as well as
                                // Read on the source.
                                String[][] urlsRef = new String[][]{URLs};
                                SBUtils.setLength(urlsRef, 3);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 3, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))
                                {
                                    URLs[Cnt] = FCurrentRequest.getURL();
                                    Privs[Cnt] = SBWebDAVServer.wdpRead;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
                                {
                                    URLs[Cnt] = DestURL;
                                    Privs[Cnt] = SBWebDAVServer.wdpWriteContent;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps))
                                {
                                    URLs[Cnt] = DestURL;
                                    Privs[Cnt] = SBWebDAVServer.wdpWriteProps;
                                    Cnt++;
                                }

                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }

                        }

                    }

                    // The source must be unlocked by a token in the If header before it is copied
                    // or moved. The list is entered in its false mode here, and done() is always
                    // called in the finally, including on the break below.
                    if (FGlobalLockList != null)
                    {
                        Token = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "If");
                        FGlobalLockList.enter(false);
                        try
                        {
                            {
                                // Single-element arrays act as by-reference out parameters.
                                // unlockURL may replace LockList, Lock, StatusCode and the
                                // response body.
                                ArrayList[] lockListRef = new ArrayList[]{LockList};
                                TElWebDAVLock[] lockRef = new TElWebDAVLock[]{Lock};
                                int[] statusCodeRef = new int[]{StatusCode};
                                String[] respXMLRef = new String[1];
                                respXMLRef[0] = FRespXML;
                                boolean unlocked = unlockURL(FCurrentRequest.getURL(), Token, lockListRef, lockRef, statusCodeRef, respXMLRef);
                                LockList = lockListRef[0];
                                Lock = lockRef[0];
                                StatusCode = statusCodeRef[0];
                                FRespXML = respXMLRef[0];
                                // The status code chosen by unlockURL is sent as is. Any error
                                // body it wrote is already in FRespXML.
                                if (!unlocked)
                                {
                                    doStatusCode(StatusCode);
                                    break;
                                }

                            }

                        }
                        finally
                        {
                            // LockList is an output of unlockURL and is freed here whether or not
                            // the unlock succeeded.
                            FGlobalLockList.done();
                            {
                                Object[] lockListHolder = new Object[1];
                                lockListHolder[0] = LockList;
                                SBUtils.freeAndNil(lockListHolder);
                                LockList = ((ArrayList)(lockListHolder[0]));
                            }

                        }

                    }

                    // Recursive branch: a source whose resource type has ordinal 2 together with a
                    // Depth whose ordinal is 2. Every other combination copies just the one
                    // resource in the else branch.
                    if ((resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2) && (Depth.fpcOrdinal() == 2))
                    {
                        // The source root is listed first, with a trailing slash, so it goes
                        // through the same copy, lock and property steps as its members.
                        Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()));
                        try
                        {
                            // The true argument asks the adapter to recurse. Any non-zero result
                            // aborts with 500 before anything is copied.
                            if (FFSAdapter.enumDirectoryEntries(FCurrentRequest.getURL(), "*", true, EntryInfos) != 0)
                            {
                                doStatusCode(500);
                                break;
                            }

                            if (EntryInfos != null)
                            {
                                // The upper bound is inclusive, so an empty list runs zero
                                // iterations.
                                for (i = 0; i <= ((EntryInfos.getCount() - 1) - 0); i++)
                                {
                                    if (EntryInfos.getItem(i).getFileType().fpcOrdinal() != 2)
                                    {
                                        // Example: a source of "/dav/a" and an entry named "x.vcf"
                                        // give "/dav/a/x.vcf", assuming urlFixSlashes leaves the
                                        // name as is.
                                        String[] childURL = new String[1];
                                        childURL[0] = "";
                                        system.fpc_unicodestr_concat(childURL, SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()), SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
                                        Children.add(childURL[0]);
                                    }
                                    else
                                    {
                                        // Entries whose file type has ordinal 2 get a trailing
                                        // slash. For example, "/dav/a" and "sub" give
                                        // "/dav/a/sub/".
                                        String[] childParts = new String[3];
                                        childParts[0] = SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL());
                                        childParts[1] = SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName());
                                        childParts[2] = "/";
                                        String[] childURL = new String[1];
                                        childURL[0] = "";
                                        system.fpc_unicodestr_concat_multi(childURL, childParts);
                                        Children.add(childURL[0]);
                                    }

                                }

                            }

                        }
                        finally
                        {
                            {
                                // EntryInfos is freed before copying starts. Only the URLs in
                                // Children are used from here on.
                                Object[] entryInfosHolder = new Object[1];
                                entryInfosHolder[0] = EntryInfos;
                                SBUtils.freeAndNil(entryInfosHolder);
                                EntryInfos = ((TElVFSEntryInformationList)(entryInfosHolder[0]));
                            }

                        }

                        // Children are processed in the order TURLCopyCompare defines, not in
                        // enumeration order.
                        Children.sort(new TURLCopyCompare());
                        for (i = 0; i <= ((Children.getCount() - 1) - 0); i++)
                        {
                            // NewURL is the child's path rebased from the source URL onto DestURL.
                            NewURL = SBWebDAVCommon.urlCalculateDestPath(FCurrentRequest.getURL(), DestURL, Children.getString(i));
                            if (getCardDAVOptions().getUseCardDAV())
                            {
                                if (TSBBoolean.assign(IsAddressBook))
                                {
                                    // Content-type checks apply only when the destination parent
                                    // is an address book. The stored value must equal "text/vcard"
                                    // exactly.
                                    doReadProperty(this, Children.getString(i), "DAV:", "", ContentType, null, Success);
                                    if (TSBBoolean.not(Success))
                                    {
                                        doStatusCode(500);
                                        // Aborting here still runs the outer finally. On a move,
                                        // sources already queued in ToDelete by earlier children
                                        // are therefore deleted even though later children were
                                        // not copied.
                                        break copyRequest;
                                    }

                                    if (!SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/vcard"))
                                    {
                                        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                                        doStatusCode(423);
                                        break copyRequest;
                                    }

                                    VCard = new TElVCard();
                                    try
                                    {
                                        try
                                        {
                                            MS = new TElMemoryStream();
                                            try
                                            {
                                                readAllFile(Children.getString(i), MS);
                                                ((TElStream)(MS)).setPosition(0);
                                                ((TElDirInfo)(VCard)).loadFromStream(MS);
                                            }
                                            finally
                                            {
                                                {
                                                    Object[] streamHolder = new Object[1];
                                                    streamHolder[0] = MS;
                                                    SBUtils.freeAndNil(streamHolder);
                                                    MS = ((TElMemoryStream)(streamHolder[0]));
                                                }

                                            }

                                        }
                                        catch (EElVCardCalError error)
                                        {
                                            // Parse error code 1 is answered with
                                            // supported-address-data. Every other code is answered
                                            // with valid-address-data.
                                            if (error.getErrorCode() != 1)
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:valid-address-data/></D:error>";
                                            }
                                            else
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                                            }

                                            doStatusCode(423);
                                            break copyRequest;
                                        }

                                        // Uniqueness is checked only when the card has a UID and a
                                        // handler is assigned. Unique starts false, so the handler
                                        // must set it true or the copy is refused.
                                        PropList = ((TElDirInfo)(VCard)).getProperty("UID");
                                        if (PropList != null)
                                        {
                                            if (((TSBCheckUIDUniquenessEvent)(getCardDAVOptions().getOnCheckUIDUniqueness())).method.code != null)
                                            {
                                                TSBBoolean.assign(false).fpcDeepCopy(Unique);
                                                ((TSBCheckUIDUniquenessEvent)(getCardDAVOptions().getOnCheckUIDUniqueness())).invoke(this, NewURL, FPrincipal, PropList, Unique);
                                                if (TSBBoolean.not(Unique))
                                                {
                                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:no-uid-conflict/></D:error>";
                                                    doStatusCode(423);
                                                    break copyRequest;
                                                }

                                            }

                                        }

                                    }
                                    finally
                                    {
                                        {
                                            Object[] vCardHolder = new Object[1];
                                            vCardHolder[0] = VCard;
                                            SBUtils.freeAndNil(vCardHolder);
                                            VCard = ((TElVCard)(vCardHolder[0]));
                                        }

                                    }

                                }

                            }
                            else if (getCalDAVOptions().getUseCalDAV())
                            {
                                // Mirrors the CardDAV branch for calendars. It uses
                                // "text/calendar" and the caldav namespace.
                                if (TSBBoolean.assign(IsCalendar))
                                {
                                    doReadProperty(this, Children.getString(i), "DAV:", "", ContentType, null, Success);
                                    if (TSBBoolean.not(Success))
                                    {
                                        doStatusCode(500);
                                        break copyRequest;
                                    }

                                    if (!SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/calendar"))
                                    {
                                        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                                        doStatusCode(423);
                                        break copyRequest;
                                    }

                                    Cal = new TElVCalendar();
                                    try
                                    {
                                        try
                                        {
                                            MS = new TElMemoryStream();
                                            try
                                            {
                                                readAllFile(Children.getString(i), MS);
                                                ((TElStream)(MS)).setPosition(0);
                                                ((TElDirInfo)(Cal)).loadFromStream(MS);
                                            }
                                            finally
                                            {
                                                {
                                                    Object[] streamHolder = new Object[1];
                                                    streamHolder[0] = MS;
                                                    SBUtils.freeAndNil(streamHolder);
                                                    MS = ((TElMemoryStream)(streamHolder[0]));
                                                }

                                            }

                                        }
                                        catch (EElVCardCalError error)
                                        {
                                            if (error.getErrorCode() != 1)
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:valid-address-data/></D:error>";
                                            }
                                            else
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                                            }

                                            doStatusCode(423);
                                            break copyRequest;
                                        }

                                        PropList = ((TElDirInfo)(Cal)).getProperty("UID");
                                        if (PropList != null)
                                        {
                                            if (((TSBCheckUIDUniquenessEvent)(getCalDAVOptions().getOnCheckUIDUniqueness())).method.code != null)
                                            {
                                                TSBBoolean.assign(false).fpcDeepCopy(Unique);
                                                ((TSBCheckUIDUniquenessEvent)(getCalDAVOptions().getOnCheckUIDUniqueness())).invoke(this, NewURL, FPrincipal, PropList, Unique);
                                                if (TSBBoolean.not(Unique))
                                                {
                                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:no-uid-conflict/></D:error>";
                                                    doStatusCode(423);
                                                    break copyRequest;
                                                }

                                            }

                                        }

                                    }
                                    finally
                                    {
                                        {
                                            Object[] calHolder = new Object[1];
                                            calHolder[0] = Cal;
                                            SBUtils.freeAndNil(calHolder);
                                            Cal = ((TElVCalendar)(calHolder[0]));
                                        }

                                    }

                                }

                            }

                            // A locked target does not stop the walk. It adds a 423 response entry
                            // naming the lock's URL and the loop moves on to the next child.
                            Lock = urlLocked(NewURL);
                            if (Lock == null)
                            {
                                // Zero means success. When DeleteOnFinish is set, ToDelete is
                                // passed to resourceCopy, which is the only place it can be filled
                                // in this method. Its entries are deleted in the outer finally.
                                if (resourceCopy(Children.getString(i), NewURL, DeleteOnFinish, ToDelete, Overwrite) == 0)
                                {
                                    // Every registered property is visited here, whereas the
                                    // single-resource branch only visits those listed by
                                    // buildPropnameList for the source.
                                    for (j = 0; j <= (getPropertiesCount() - 1) - 0; j++)
                                    {
                                        Prop = getPropertyByIndex(j);
                                        WriteProp = false;
                                        // compare_equal returns non-zero on mismatch, so this
                                        // branch covers everything except DAV:displayname.
                                        if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") != 0 || system.fpc_unicodestr_compare_equal(Prop.getName(), "displayname") != 0)
                                        {
                                            if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") != 0 || system.fpc_unicodestr_compare_equal(Prop.getName(), "getetag") != 0)
                                            {
                                                // Properties not marked Copy are skipped. A failed
                                                // read only records a 500 entry for this child.
                                                WriteProp = Prop.getCopy();
                                                if (Prop.getCopy())
                                                {
                                                    if (!Prop.read(Children.getString(i), Value))
                                                    {
                                                        String[] respParts = new String[5];
                                                        respParts[0] = FRespXML;
                                                        respParts[1] = "<d:response><d:href>";
                                                        respParts[2] = Children.getString(i);
                                                        respParts[3] = "</d:href>";
                                                        respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                                        String[] respXML = new String[1];
                                                        respXML[0] = FRespXML;
                                                        system.fpc_unicodestr_concat_multi(respXML, respParts);
                                                        FRespXML = respXML[0];
                                                        // Leaves only the property loop. The child keeps the
                                                        // properties written so far, and the walk continues.
                                                        break;
                                                    }

                                                }

                                            }
                                            else
                                            {
                                                // The copy gets a new 20-character random getetag so
                                                // it never shares an ETag with its source.
                                                TSBString.assign(SBWebDAVCommon.generateRandomStr(20)).fpcDeepCopy(Value);
                                                WriteProp = true;
                                            }

                                        }
                                        else
                                        {
                                            // displayname is reset to the last segment of the
                                            // target URL rather than copied.
                                            TSBString.assign(SBWebDAVCommon.urlExtractResourceName(NewURL)).fpcDeepCopy(Value);
                                            WriteProp = true;
                                        }

                                        // Short-circuit: write is called only for properties that
                                        // were chosen above.
                                        if (WriteProp && !Prop.write(NewURL, TSBString.assign(Value)))
                                        {
                                            String[] respParts = new String[5];
                                            respParts[0] = FRespXML;
                                            respParts[1] = "<d:response><d:href>";
                                            respParts[2] = Children.getString(i);
                                            respParts[3] = "</d:href>";
                                            respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                            String[] respXML = new String[1];
                                            respXML[0] = FRespXML;
                                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                                            FRespXML = respXML[0];
                                            break;
                                        }

                                    }

                                }
                                else
                                {
                                    // A failed resourceCopy records a 500 entry for this child and
                                    // skips its properties.
                                    String[] respParts = new String[5];
                                    respParts[0] = FRespXML;
                                    respParts[1] = "<d:response><d:href>";
                                    respParts[2] = Children.getString(i);
                                    respParts[3] = "</d:href>";
                                    respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                    String[] respXML = new String[1];
                                    respXML[0] = FRespXML;
                                    system.fpc_unicodestr_concat_multi(respXML, respParts);
                                    FRespXML = respXML[0];
                                }

                            }
                            else
                            {
                                // The href is the lock's URL, which may differ from NewURL.
                                String[] respParts = new String[6];
                                respParts[0] = FRespXML;
                                respParts[1] = "<d:response><d:href>";
                                respParts[2] = Lock.getURL();
                                respParts[3] = "</d:href>";
                                respParts[4] = "<d:status>HTTP/1.1 423 Locked</d:status>";
                                respParts[5] = "<d:error><d:lock-token-submitted/></d:error></d:response>";
                                String[] respXML = new String[1];
                                respXML[0] = FRespXML;
                                system.fpc_unicodestr_concat_multi(respXML, respParts);
                                FRespXML = respXML[0];
                            }

                        }

                        // Any text in FRespXML turns the result into a 207 multistatus, including
                        // entries left by earlier steps. When no entry was added, the request ends
                        // with 201 or 204 below.
                        if ((FRespXML == null ? 0 : FRespXML.length()) > 0)
                        {
                            String[] respParts = new String[3];
                            respParts[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><d:multistatus xmlns:d=\"DAV:\">";
                            respParts[1] = FRespXML;
                            respParts[2] = "</d:multistatus>";
                            String[] respXML = new String[1];
                            respXML[0] = FRespXML;
                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                            FRespXML = respXML[0];
                            doStatusCode(207);
                            break;
                        }

                    }
                    else
                    {
                        // Non-recursive branch: a locked destination stops the copy before
                        // anything is written.
                        Lock = urlLocked(DestURL);
                        if (Lock != null)
                        {
                            // The concatenated result is assigned to FRespXML, so earlier text is
                            // replaced by this error body.
                            String[] respParts = new String[4];
                            respParts[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:lock-token-submitted><D:href>";
                            respParts[1] = Lock.getURL();
                            respParts[2] = "</D:href></D:lock-token-submitted>";
                            respParts[3] = "</D:error>";
                            String[] respXML = new String[1];
                            respXML[0] = FRespXML;
                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                            FRespXML = respXML[0];
                            doStatusCode(423);
                            break;
                        }

                        // Unlike the recursive branch, a copy failure here fails the whole request
                        // with 500.
                        if (resourceCopy(FCurrentRequest.getURL(), DestURL, DeleteOnFinish, ToDelete, Overwrite) != 0)
                        {
                            doStatusCode(500);
                            break;
                        }

                        PropCopyList = new ArrayList();
                        try
                        {
                            buildPropnameList(FCurrentRequest.getURL(), PropCopyList);
                            for (j = 0; j <= ((PropCopyList.getCount() - 1) - 0); j++)
                            {
                                Prop = ((TElWebDAVProperty)(PropCopyList.getItem(j)));
                                WriteProp = false;
                                // Here compare_equal == 0 means equal. This mirrors the rules of
                                // the recursive branch: a new displayname, a fresh getetag, and
                                // other properties only if marked Copy.
                                if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") == 0 && system.fpc_unicodestr_compare_equal(Prop.getName(), "displayname") == 0)
                                {
                                    TSBString.assign(SBWebDAVCommon.urlExtractResourceName(DestURL)).fpcDeepCopy(Value);
                                    WriteProp = true;
                                }
                                else if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") == 0 && system.fpc_unicodestr_compare_equal(Prop.getName(), "getetag") == 0)
                                {
                                    TSBString.assign(SBWebDAVCommon.generateRandomStr(20)).fpcDeepCopy(Value);
                                    WriteProp = true;
                                }
                                else
                                {
                                    WriteProp = Prop.getCopy();
                                    if (Prop.getCopy())
                                    {
                                        // Any property read or write failure here aborts with 500.
                                        // The resource content has already been copied at that
                                        // point.
                                        if (!Prop.read(FCurrentRequest.getURL(), Value))
                                        {
                                            doStatusCode(500);
                                            break copyRequest;
                                        }

                                    }

                                }

                                if (WriteProp && !Prop.write(DestURL, TSBString.assign(Value)))
                                {
                                    doStatusCode(500);
                                    break copyRequest;
                                }

                            }

                        }
                        finally
                        {
                            {
                                Object[] propCopyListHolder = new Object[1];
                                propCopyListHolder[0] = PropCopyList;
                                SBUtils.freeAndNil(propCopyListHolder);
                                PropCopyList = ((ArrayList)(propCopyListHolder[0]));
                            }

                        }

                    }

                    // Overwrite being false with an existing target already returned 412. In
                    // practice this yields 201 for a new resource and 204 for a replaced one.
                    if ((!Overwrite) || (!Exists))
                    {
                        doStatusCode(201);
                    }
                    else
                    {
                        doStatusCode(204);
                    }

                }
                while (false);
            }
            finally
            {
                // Runs on every exit, including 207 and error breaks, so queued move sources are
                // always deleted. Deletion follows TURLDeleteCompare order, and the results of
                // resourceDelete are not examined.
                if (ToDelete != null && ToDelete.getCount() > 0)
                {
                    ToDelete.sort(new TURLDeleteCompare());
                    for (i = 0; i <= ((ToDelete.getCount() - 1) - 0); i++)
                    {
                        resourceDelete(ToDelete.getString(i));
                    }

                    {
                        Object[] toDeleteHolder = new Object[1];
                        toDeleteHolder[0] = ToDelete;
                        SBUtils.freeAndNil(toDeleteHolder);
                        ToDelete = ((TElStringList)(toDeleteHolder[0]));
                    }

                }

                {
                    Object[] childrenHolder = new Object[1];
                    childrenHolder[0] = Children;
                    SBUtils.freeAndNil(childrenHolder);
                    Children = ((TElStringList)(childrenHolder[0]));
                }

                {
                    // The string locals are released here through one-element holders so the
                    // released values are written back to the locals.
                    String[] srcParentRef = new String[1];
                    srcParentRef[0] = SrcParent;
                    SBUtils.releaseString(srcParentRef);
                    SrcParent = srcParentRef[0];
                }

                {
                    String[] dstParentRef = new String[1];
                    dstParentRef[0] = DstParent;
                    SBUtils.releaseString(dstParentRef);
                    DstParent = dstParentRef[0];
                }

                {
                    String[] tokenRef = new String[1];
                    tokenRef[0] = Token;
                    SBUtils.releaseString(tokenRef);
                    Token = tokenRef[0];
                }

                {
                    SBUtils.releaseString(Value);
                }

                {
                    String[] destURLRef = new String[1];
                    destURLRef[0] = DestURL;
                    SBUtils.releaseString(destURLRef);
                    DestURL = destURLRef[0];
                }

                {
                    String[] newURLRef = new String[1];
                    newURLRef[0] = NewURL;
                    SBUtils.releaseString(newURLRef);
                    NewURL = newURLRef[0];
                }

                {
                    String[] tURLRef = new String[1];
                    tURLRef[0] = tURL;
                    SBUtils.releaseString(tURLRef);
                    tURL = tURLRef[0];
                }

            }

        }
        while (false);
    }

}
