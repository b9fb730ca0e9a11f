package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVACE;
import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVACLError;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVServer extends TSBBaseObject {
    protected TElWebDAVCustomLockList FGlobalLockList;
    protected TElHTTPServerRequestParams FCurrentRequest;
    protected TElWebDAVLock FCurrentLock;

    protected TSBString FPutURL;
    protected TElMemoryStream FData;
    protected String FRespXML;
    protected TElWebDAVPrincipal FPrincipal;

    //Processes UNLOCK requests
    protected final void processUnlockReq()
    {
        TSBBoolean isPrincipal = new TSBBoolean();
        TSBInteger priv = new TSBInteger();
        String token;

        TElWebDAVLock lock;

        token = ""; lock = null;

        // A missing resource is reported before the Lock-Token header is even read.
        if (!resourceExists(FCurrentRequest.getURL(), isPrincipal))
        {
            doStatusCode(404);
            return;
        }
        //lock token
        token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "Lock-Token");
        // found stays false when there is no lock list or the header is missing or not bracketed.
        // Both cases reach the 400 below.
        boolean found = false;
        if (FGlobalLockList != null)
        {
            //brackets required

            if ((token != null) && (token.length() != 0) && (token.charAt(0) == (char)(int)'<') && (token.charAt((token == null) ? 0 : token.length() - 1) == (char)(int)'>'))
            {
                found = true;

                token = SBWebDAVCommon.substring(token, 2, (token == null) ? 0 : token.length() - 1);

                // Every return inside the try still reaches done() in the finally, so the list is
                // always released.
                FGlobalLockList.enter(false);
                try
                {

                    lock = FGlobalLockList.find(token);
                    // A well-formed token that matches no lock gives 409, not 400.
                    if (lock != null)
                    {
                        // The token names a lock that does not cover this URL, so the answer is
                        // 412.
                        if (!lock.locksURL(FCurrentRequest.getURL()))
                        {
                            doStatusCode(412);
                            return;
                        }
                        // The lock owner may always unlock. Anyone else needs wdpUnlock. If
                        // doGetUserPrivileges returns false, the privilege check is skipped and
                        // the unlock goes ahead.
                        if ((FPrincipal != null) && (!SBStrUtils.stringEquals(lock.getOwner(), FPrincipal.getURL())) &&
                            doGetUserPrivileges(FCurrentRequest.getURL(), priv) && 
                            (TSBInteger.not_equal(TSBInteger.and(priv, SBWebDAVServer.wdpUnlock), SBWebDAVServer.wdpUnlock)))
                        {
                            reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpUnlock);
                            return;
                        }
                        // The lock is taken out of the global list before it is freed, so the list
                        // never holds a freed lock.
                        FGlobalLockList.remove(lock);
                        Object[] lockRef = new Object[]{lock};
                        SBUtils.freeAndNil(lockRef);
                        lock = (TElWebDAVLock)lockRef[0];

                        doStatusCode(204);
                    }
                    else
                        doStatusCode(409);
                }
                finally
                {
                    FGlobalLockList.done();
                    String[] tokenRef = new String[]{token};
                    SBUtils.releaseString(tokenRef);
                    token = tokenRef[0];
                }

            }
        }
        if (!found)
            doStatusCode(400);
    }

    //Processes ACL requests
    protected final void processACLReq()
    {
        $SBWebDAVServer$$_fpc_nestedvars$1170 nestedVars = new $SBWebDAVServer$$_fpc_nestedvars$1170();
        TSBInteger priv, sc;
        TSBBoolean is_principal;
        String token;
        ArrayList lock_list;
        int status_code;

        TElWebDAVACLRestrictions restr;

        TElXMLDOMDocument in_doc;
        TElXMLDOMElement base;
        TElXMLNamespaceMap nsmap;
        TElXMLNodeSet nodes;
        ArrayList ace_list;
        TElWebDAVACE ace;
        int i;
        boolean p, p_found;
        TSBWebDAVACLError error_code;
        TElWebDAVACLErrorParam error_param;

        priv = new TSBInteger();
        is_principal = new TSBBoolean();
        sc = new TSBInteger();
        token = ""; lock_list = null;
        status_code = 0; restr = null; in_doc = null; base = null;
        nsmap = null; nodes = null; ace_list = null; ace = null; i = 0;
        p_found = false; error_code = TSBWebDAVACLError.waeNone; error_param = null;
        // ACL requests need ACL support on, a principal backend and a lock list. Otherwise they
        // are refused with 403.
        if ((!getACLOptions().getUseACL()) || (getACLOptions().getPrincipalBackend() == null) || (FGlobalLockList == null))
        {
            doStatusCode(403);
            return;
        }
        if (!resourceExists(FCurrentRequest.getURL(), is_principal))
        {
            doStatusCode(404);
            return;
        }
        // WriteACL is enforced only when doGetUserPrivileges reports privileges. A false result
        // lets the request continue.
        if (doGetUserPrivileges(FCurrentRequest.getURL(), priv) && 
                (TSBInteger.not_equal(TSBInteger.and(priv, SBWebDAVServer.wdpWriteACL), SBWebDAVServer.wdpWriteACL)))
        {
            reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteACL);
            return;
        }
        
        //lock token
        token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "If");

        FGlobalLockList.enter(false);
        try
        {
            // Single-element arrays stand in for out parameters. Their contents are copied back
            // into the locals and fields right after the call.
            ArrayList[] lock_lists = new ArrayList[]{lock_list};
            TElWebDAVLock[] locks = new TElWebDAVLock[]{FCurrentLock};
            int[] status_codes = new int[]{status_code};
            String[] resp_xmls = new String[]{FRespXML};
            // A false result means no usable lock or token matched, and status_code holds the
            // reply to send.
            p_found = unlockURL(TSBString.assign(FPutURL), token, lock_lists, locks, status_codes, resp_xmls);
            lock_list = lock_lists[0];
            FCurrentLock = locks[0];
            status_code = status_codes[0];
            FRespXML = resp_xmls[0];

            if (!p_found)
            {
                doStatusCode(status_code);
                return;
            } else if ((FCurrentLock != null) && (!FCurrentLock.beginUse()))
            {
                doStatusCode(423);
                return;
            }

        }
        finally
        {
            // The global lock list is released before the body is parsed, so XML parsing never
            // runs under it.
            FGlobalLockList.done();
            Object[] lock_list_ref = new Object[]{lock_list};
            SBUtils.freeAndNil(lock_list_ref);
            lock_list = (ArrayList)lock_list_ref[0];
        }
        // An empty body is rejected before any XML parsing.
        if (FData.getLength() == 0)
        {
            doStatusCode(400);
            return;
        }
        in_doc = new TElXMLDOMDocument();

        try
        {
            try
            {
                in_doc.loadFromStream(FData);
                base = in_doc.getDocumentElement();
            }
            catch(Exception e)
            {
                // When the default handler returns false, a parse failure becomes 400. Otherwise
                // the exception propagates.
                if (!SBUtils.defaultExceptionHandler(e))
                {
                    doStatusCode(400);
                    return;
                }
                throw e;
            }

            // The root must be the acl element in the DAV: namespace.
            if ((base == null) || (!SBStrUtils.stringEquals(base.getNodeName(), "acl")) || (!SBStrUtils.stringEquals(base.getNamespaceURI(), "DAV:")))
            {
                doStatusCode(400);
                return;
            }
            ace_list = new ArrayList();

            try
            {
                nsmap = new TElXMLNamespaceMap();
                try
                {
                    nsmap.addNamespace("D", "DAV:");
                    
                    // Only direct D:ace children are taken. The prefix D is mapped to DAV: just
                    // above.
                    nodes = base.selectNodes("D:ace", nsmap);
                    
                    for (int last = nodes.getCount() - 1, index = 0; index <= last; ++index)
                    {
                        i = index;
                        
                        ace = new TElWebDAVACE();

                        // One malformed ACE rejects the whole request with 400, so a partial ACL
                        // is never applied.
                        try
                        {
                            ace.loadFromXML((TElXMLDOMElement)nodes.getNode(i));
                            ace_list.add(ace);
                        }
                        catch(Throwable e1)
                        {
                            doStatusCode(400);
                            return;
                        }

                    }
                }
                finally
                {
                    Object[] nodes_ref = new Object[]{nodes};
                    SBUtils.freeAndNil(nodes_ref);
                    nodes = (TElXMLNodeSet)nodes_ref[0];
                    Object[] nsmap_ref = new Object[]{nsmap};
                    SBUtils.freeAndNil(nsmap_ref);
                    nsmap = (TElXMLNamespaceMap)nsmap_ref[0];
                }

                // Restrictions are checked in a fixed order: grant-only, no-invert,
                // deny-before-grant, then required principal. The first violation sets 403 and the
                // matching error body.
                restr = new TElWebDAVACLRestrictions();
                try
                {
                    // restrictions are only checked when a handler supplies them
                    if (((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).method.code != null)
                    {
                        ((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).invoke(this, FCurrentRequest.getURL(), FPrincipal, restr);
                        if (restr.getGrantOnly())
                        {
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getDeny() > 0)
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:grant-only/></D:error>";
                                    return;
                                }
                            }
                        }
                        if (restr.getNoInvert())
                        {
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getInvert())
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:no-invert/></D:error>";
                                    return;
                                }
                            }
                        }
                        if (restr.getDenyBeforeGrant())
                        {
                            p = false;
                            // A deny is rejected only once some earlier ACE has granted. For
                            // example, [deny, grant] passes and [grant, deny] fails. An ACE whose
                            // grant is above zero counts as a grant even if it also denies.
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getGrant() > 0)
                                    p = true;
                                else
                                  if (p && (((TElWebDAVACE)ace_list.getItem(i)).getDeny() > 0))
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:deny-before-grant/></D:error>";
                                    return;
                                }
                            }
                        }
                        // Ordinal 0 means no principal is required. Types 1–4, 7 and 8 are
                        // satisfied by any ACE of the same principal type. Type 5 also needs the
                        // ACE value to equal the first restriction href. Any other ordinal never
                        // matches, so it always ends in 403.
                        if (restr.getRequiredPrincipal().fpcOrdinal() != 0)
                        {
                            p = false;
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((restr.getRequiredPrincipal().fpcOrdinal() == 1) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 1)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 2) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 2)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 3) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 3)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 4) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 4)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 7) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 7)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 8) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 8)))
                                {
                                    p = true;
                                    break;
                                } else
                                  if ((restr.getRequiredPrincipal().fpcOrdinal() == 5) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 5) &&
                                    SBStrUtils.stringEquals(((TElWebDAVACE)ace_list.getItem(i)).getValue(), restr.getHrefs().getString(0)))
                                {
                                    p = true;
                                    break;
                                }
                            }
                            if (!p)
                            {
                                doStatusCode(403);
                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:missing-required-principal/></D:error>";
                                return;
                            }
                        }
                    }
                }
                finally
                {
                    Object[] restr_ref = new Object[]{restr};
                    SBUtils.freeAndNil(restr_ref);
                    restr = (TElWebDAVACLRestrictions)restr_ref[0];
                }
                // Without an OnSetACL handler the validated ACL is answered with 200 and not
                // stored anywhere.
                if (!(((TSBWebDAVSetACLEvent)getACLOptions().getOnSetACL()).method.code != null))
                {
                    doStatusCode(200);
                    return;
                }
                // The status is preset to 200, so a handler that leaves it untouched means
                // success.
                TSBInteger.assign(200).fpcDeepCopy(sc);
                error_param = new TElWebDAVACLErrorParam();
                ((TSBWebDAVSetACLEvent)getACLOptions().getOnSetACL()).invoke(this, FCurrentRequest.getURL(), FPrincipal, ace_list, error_param, sc);
                error_code = error_param.getValue();
                // A 200 from the handler returns without an error body, even if it set an error
                // code.
                if (!TSBInteger.not_equal(sc, 200))
                {
                    doStatusCode(200);
                    return;
                }
                doStatusCode(TSBInteger.assign(sc));
                // The DAV:error body is built only for a non-zero error ordinal. Otherwise only
                // the status is sent.
                if (error_code.fpcOrdinal() != 0)
                    FRespXML = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:" + aclErrorToStr(nestedVars, error_code)) + "/></D:error>";
                return;
            }
            finally
            {
                // The ACEs in the list are freed one by one before the list itself.
                for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                {
                    i = index;
                    ((TElWebDAVACE)ace_list.getItem(i)).Free();
                }
                Object[] ace_list_ref = new Object[]{ace_list};
                SBUtils.freeAndNil(ace_list_ref);
                ace_list = (ArrayList)ace_list_ref[0];
            }

        }
        finally
        {
            // The document is freed last, after every node taken from it is done with.
            Object[] in_doc_ref = new Object[]{in_doc};
            SBUtils.freeAndNil(in_doc_ref);
            in_doc = (TElXMLDOMDocument)in_doc_ref[0];
        }

    }

    public static final String aclErrorToStr($SBWebDAVServer$$_fpc_nestedvars$1170 parentFrame, TSBWebDAVACLError errorCode)
    {
        String result = "";
        // The ordinal is shifted down by one, so ordinal 1 gives "no-ace-conflict" and ordinal 12
        // gives "allowed-principal". For example, ordinal 5 hits case 4, "deny-before-grant".
        // Ordinal 0 or anything past 12 yields an empty string.
        switch (errorCode.fpcOrdinal() - 1)
        {
            case 0:
            {
                result = "no-ace-conflict";
                break;
            }
            case 1:
            {
                result = "no-protected-ace-conflict";
                break;
            }
            case 2:
            {
                result = "no-inherited-ace-conflict";
                break;
            }
            case 3:
            {
                result = "limited-number-of-aces";
                break;
            }
            case 4:
            {
                result = "deny-before-grant";
                break;
            }
            case 5:
            {
                result = "grant-only";
                break;
            }
            case 6:
            {
                result = "no-invert";
                break;
            }
            case 7:
            {
                result = "no-abstract";
                break;
            }
            case 8:
            {
                result = "not-supported-privilege";
                break;
            }
            case 9:
            {
                result = "missing-required-principal";
                break;
            }
            case 10:
            {
                result = "recognized-principal";
                break;
            }
            case 11:
            {
                result = "allowed-principal";
                break;
            }
        }
        return result;
    }

}
