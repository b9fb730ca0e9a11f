package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.TElWebDAVACE;
import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * TElWebDAVServer implements WebDAV server side functionality. 
 * 
 */
public class TElWebDAVServer extends TSBBaseObject 
{
	
	/**
	 * Passed to every ACL handler together with the URL.
	 */
	protected TElWebDAVPrincipal FPrincipal; 
    
	/**
	 * Builds the current-user-privilege-set value: one privilege element per bit in the handler
	 * result, in a fixed order. For example, a result with only the read and
	 * read-current-user-privilege-set bits produces two privilege elements, read and then
	 * read-current-user-privilege-set.
	 */
	protected final void doCurrentUserPrivilegeSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TSBInteger Res = new TSBInteger();
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null, Sub = null;
        // Without a handler the property is not reported.
        if (((TSBWebDAVReadPrivilegesEvent)getACLOptions().getOnReadCurrentUserPrivileges()).method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Success);
        	return;
        }
        
        ((TSBWebDAVReadPrivilegesEvent)getACLOptions().getOnReadCurrentUserPrivileges()).invoke(this, URL, FPrincipal, Res);
        // The handler must grant read-current-user-privilege-set itself, or the property is not
        // reported at all, even if other bits are set.
        if (TSBInteger.not_equal(TSBInteger.and(Res, SBWebDAVServer.wdpReadCurrUserPrivilegeSet), SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        // New elements must come from the document that owns Element so they can be appended to
        // it.
        Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpRead), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpReadACL), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read-acl"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        // Always true here because of the check above, so a reported set always lists
        // read-current-user-privilege-set.
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpReadCurrUserPrivilegeSet), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read-current-user-privilege-set"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWrite), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteProps), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-properties"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteContent), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-content"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteACL), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-acl"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpBind), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "bind"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpUnbind), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unbind"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpUnlock), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unlock"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    
	/**
	 * Builds the supported-privilege-set tree. Top-level privileges are listed, and only read and
	 * write get nested sub-privilege entries.
	 */
	protected final void doSupportedPrivilegeSetReadValue(TObject Sender, String URL,          
	                                                      String NS,  String Name, TSBString Value, 
	                                                      TElXMLDOMElement Element, TSBBoolean Success)
    {
        $SBWebDAVServer$$_fpc_nestedvars$1087 nestedVars = new $SBWebDAVServer$$_fpc_nestedvars$1087();
        TSBInteger Privileges = new TSBInteger();
        short[] ArrAll = new short[0];
        short[] ArrRead = new short[0];
        short[] ArrWrite = new short[0];
        short[] Arr = new short[0];
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Root = null, Sub = null, Sub1 = null;
        int stop, innerStop, J, I;

        // The nested frame carries this instance into the static createPrivilegeElem.
        nestedVars.$self = this;
        J = 0;
        I = 0;
        // No supported privileges for the URL means the property is not reported.
        if (!nestedVars.$self.doGetSupportedPrivileges(URL, Privileges)) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        Doc = ((TElXMLDOMNode)Element).getOwnerDocument(); 
        // If the all bit is not set, top-level privileges go directly under Element. Otherwise
        // they are nested inside a supported-privilege element for all.
        if (!TSBInteger.greater(TSBInteger.and(Privileges, SBWebDAVServer.wdpAll), 0)) {
            Root = Element;
        }
        else {
            Root = createPrivilegeElem(nestedVars, Doc, SBWebDAVServer.wdpAll);
            ((TElXMLDOMNode)Element).appendChild(Root);
        }
        // top-level privileges, then the sub-privileges of read and of write
        ArrAll = SBWebDAVServer.privilegesArray((short)Privileges.value, true, false, false);
        ArrRead = SBWebDAVServer.privilegesArray((short)Privileges.value, false, true, false);
        ArrWrite = SBWebDAVServer.privilegesArray((short)Privileges.value, false, false, true);
        stop = (ArrAll != null ? ArrAll.length : 0) - 1;
        J = 0;
        if (stop >= J) {
            do {
                Sub = createPrivilegeElem(nestedVars, Doc, ArrAll[J]);
                ((TElXMLDOMNode)Root).appendChild(Sub);
                if (ArrAll[J] == SBWebDAVServer.wdpRead) {
                    Arr = ArrRead;
                } else {
                    if (ArrAll[J] == SBWebDAVServer.wdpWrite) {
                        Arr = ArrWrite;
                    } else {
                        {
                            // Clears Arr for every privilege other than read and write; without
                            // this, the sub-list from an earlier read or write entry would be
                            // nested again under the wrong privilege.
                            short[][] holder = new short[1][];
                            system.fpc_initialize_array_dynarr(holder, 0);
                            short[][] ref = holder;
                            ref[0] = Arr;
                            SBUtils.setLength(ref, 0, false);
                            Arr = ref[0];
                        }
                    }
                }
                // An empty Arr, for example after the clearing above, adds no nested entries.
                if ((Arr != null ? Arr.length : 0) > 0) {
                    innerStop = (Arr != null ? Arr.length : 0) - 1;
                    I = 0;
                    if (innerStop >= I) {
                        do {
                            Sub1 = createPrivilegeElem(nestedVars, Doc, Arr[I]);
                            ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            I++;
                        } while (innerStop >= I);
                    }
                }
                J++;
            } while (stop >= J);
        }
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    
    /**
     * Builds one supported-privilege entry with a privilege child, an optional abstract marker and
     * a description. The description is always emitted, even when the handler leaves Desc and Lang
     * empty.
     */
    public static final TElXMLDOMElement createPrivilegeElem($SBWebDAVServer$$_fpc_nestedvars$1087 parentFrame, TElXMLDOMDocument Doc, short Privilege)
    {
        TElXMLDOMElement result = null;
        TSBString Desc = new TSBString();
        TSBString Lang = new TSBString();
        TElXMLDOMElement Sub1 = null;
        TElXMLDOMElement Sub2 = null;
        result = Doc.createElementNS("DAV:", parentFrame.$self.appendPrefix("DAV:", "supported-privilege"));
        Sub1 = Doc.createElementNS("DAV:", parentFrame.$self.appendPrefix("DAV:", "privilege"));
        ((TElXMLDOMNode)result).appendChild(Sub1);
        Sub2 = Doc.createElementNS("DAV:", parentFrame.$self.appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Privilege)));
        ((TElXMLDOMNode)Sub1).appendChild(Sub2);
        if (parentFrame.$self.isPrivilegeAbstract(Privilege)) {
            Sub1 = Doc.createElementNS("DAV:", parentFrame.$self.appendPrefix("DAV:", "abstract"));
            ((TElXMLDOMNode)result).appendChild(Sub1);
        }
        
        parentFrame.$self.doGetPrivilegeDescription(Privilege, Desc, Lang);
        Sub1 = Doc.createElementNS("DAV:", parentFrame.$self.appendPrefix("DAV:", "description"));
        // The lang attribute is set in the XML namespace, so it serializes as xml:lang.
        Sub1.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang",TSBString.assign(Lang));
        Sub1.setTextContent(TSBString.assign(Desc));
        ((TElXMLDOMNode)result).appendChild(Sub1);
        return result;
    }

    /**
     * The restrictions handler is optional. Without it, a freshly created restrictions object is
     * saved, and Success is true in both cases.
     */
    protected final void doAclRestrictionsReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TElWebDAVACLRestrictions Restr = null;
        Restr = new TElWebDAVACLRestrictions();
        try {
            if (((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).method.code != null) {
            	((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).invoke(this, URL, FPrincipal, Restr);
            }
            
            Restr.saveToXML(Element);
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            Object[] os = new Object[1];
            os[0] = Restr;
            SBUtils.freeAndNil(os);
            Restr = (TElWebDAVACLRestrictions) os[0];
        }
    }

    /**
     * Builds one ace element per ACE returned by the handler, in list order. With no handler the
     * property is not reported. An empty list gives Success true and no ace elements.
     */
    protected final void doAclReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, 
    		                            TElXMLDOMElement Element, TSBBoolean Success) 
    {
        TSBBoolean OwnList = new TSBBoolean();
        short[] Arr = new short[0];
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Root = null, Elem = null, Sub = null, Sub1 = null, Sub2 = null;
        ArrayList List = null;
        TElWebDAVACE Ace = null;
        int stop, grantStop, denyStop, I, Q;

        I = 0;
        Q = 0;
        if (((TSBWebDAVGetACLEvent)getACLOptions().getOnGetACL()).method.code == null) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        List = new ArrayList();
        try {
            // Defaults to false so a handler that does not touch OwnList keeps its ACE objects
            // alive.
            TSBBoolean.assign(false).fpcDeepCopy(OwnList);
            ((TSBWebDAVGetACLEvent)getACLOptions().getOnGetACL()).invoke(this, URL, FPrincipal, List, OwnList);
            Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
            stop = List.getCount() - 1;
            I = 0;
            if (stop >= I) {
                do {
                    Ace = (TElWebDAVACE)List.getItem(I);
                    Root = Doc.createElementNS("DAV:", appendPrefix("DAV:", "ace"));
                    ((TElXMLDOMNode)Element).appendChild(Root);
                    
                    // An ACE whose principal type has ordinal 0 is rejected, which aborts the
                    // whole property. Every other type gets a wrapper element, either principal or
                    // invert.
                    switch (Ace.getPrincipalType().fpcOrdinal()) {
                        case 0:
                            throw new EElWebDAVServerError("Internal error");
                        
                        default:
                                
                            if (!Ace.getInvert()) {
                                Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "principal"));
                                ((TElXMLDOMNode)Root).appendChild(Elem);
                            }
                            else {
                                Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "invert"));
                                ((TElXMLDOMNode)Root).appendChild(Elem);
                            }
                            break;
                    }
                    
                    // The principal descriptor goes into whichever wrapper was created above.
                    // Ordinal 0 cannot reach this point because the first switch throws for it.
                    switch (Ace.getPrincipalType().fpcOrdinal()) {
                        case 0:
                            break;
                        case 1:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "all"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 2:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "authenticated"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 3:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unauthenticated"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 4:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "self"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 5:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "href"));
                                // The href text is taken from the ACE value.
                                Sub.setTextContent(Ace.getValue());
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 6:
                        	{
                                // The property name comes from the ACE value and is always placed
                                // in the DAV: namespace.
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", Ace.getValue()));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                        case 7:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "owner"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                        case 8:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "group"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                    }
                    
                    // Inherited and protected markers are placed before grant and deny within each
                    // ace element.
                    if (Ace.get_Inherited()) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "inherited"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    if (Ace.get_Protected()) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "protected"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    // All three flags are set, so top-level privileges and the sub-privileges of
                    // read and write are listed together.
                    Arr = SBWebDAVServer.privilegesArray(Ace.getGrant(), true, true, true);
                    // The grant element is created only for a non-empty array. The loop below runs
                    // only in that case, so Sub is always this grant element when privileges are
                    // appended. If every entry is abstract, the grant element stays empty.
                    if ((Arr != null ? Arr.length : 0) > 0) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "grant"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    grantStop = (Arr != null ? Arr.length : 0)-1;
                    Q = 0;
                    if (grantStop >= Q) {
                        do {
                            // Abstract privileges cannot be granted or denied on their own, so
                            // they are left out of grant and deny.
                            if (!isPrivilegeAbstract(Arr[Q])) {
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                                Sub2 = Doc.createElementNS("DAV:", appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Arr[Q])));
                                ((TElXMLDOMNode)Sub1).appendChild(Sub2);
                            }
                            Q++;
                        } while (grantStop >= Q);
                    }
                    // Same rules as grant: the deny element appears only for a non-empty array,
                    // and abstract privileges are skipped.
                    Arr = SBWebDAVServer.privilegesArray(Ace.getDeny(), true, true, true);
                    if ((Arr != null ? Arr.length : 0) > 0) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "deny"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    denyStop = (Arr != null ? Arr.length : 0)-1;
                    Q = 0;
                    if (denyStop >= Q) {
                        do {
                            if (!isPrivilegeAbstract(Arr[Q])) {
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                                Sub2 = Doc.createElementNS("DAV:", appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Arr[Q])));
                                ((TElXMLDOMNode)Sub1).appendChild(Sub2);
                            }
                            Q++;
                        } while (denyStop >= Q);
                    }
                    I++;
                } while (stop >= I);
            }
            
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            // Items are freed only when the handler set OwnList; otherwise the handler keeps
            // ownership of the ACE objects. The list itself is always freed, even when building
            // the XML throws.
            if (TSBBoolean.assign(OwnList)) {
                for (int index = 0, last = List.getCount() - 1; index <= last; index++) {
                	((TElWebDAVACE)List.getItem(index)).Free();                
                }
            }
            Object[] os = new Object[1];
            os[0] = List;
            SBUtils.freeAndNil(os);
            List = (ArrayList) os[0];
        }
    }

    protected final void doAclWriteValue(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
    {
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }

    /**
     * Each URL from the handler becomes one href child, in list order. An empty list still gives
     * Success true.
     */
    protected final void doInheritedAclSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null;
        TElStringList List = null;
        int stop, I;

        I = 0;
        if (((TSBWebDAVGetURLSetEvent)getACLOptions().getOnGetInheritedACLSet()).method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Success);
        	return;
        }
            
        List = new TElStringList();
        try {
            (((TSBWebDAVGetURLSetEvent)getACLOptions().getOnGetInheritedACLSet())).invoke(this, URL, FPrincipal, List);
            Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
            stop = List.getCount() - 1;
            I = 0;
            if (stop >= I) {
                do {
                    Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "href"));
                    Elem.setTextContent(List.getString(I));
                    ((TElXMLDOMNode)Element).appendChild(Elem);
                    I++;
                } while (stop >= I);
            }
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            Object[] os = new Object[1];
            os[0] = List;
            SBUtils.freeAndNil(os);
            List = (TElStringList) os[0];
        }
    }
    
}
