/*
 * Holds the privileges read from a DAV "supported-privilege-set" element and answers whether a
 * given privilege value is marked abstract anywhere in that tree. loadFromXML checks the element
 * name, selects its DAV-namespace supported-privilege children and appends one parsed
 * TElWebDAVSupportedPrivilege per child to FList. isAbstract passes each top-level entry to
 * checkAbstract, which walks aggregated privileges depth-first. The set owns its entries, and
 * Destroy frees them before the list.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElWebDAVSupportedPrivilegeSet extends TSBBaseObject
{
    /**
     * Owned entries, freed one by one in Destroy; loadFromXML appends to it without clearing, so a
     * second load adds to the existing entries.
     */
    ArrayList /* of TElWebDAVSupportedPrivilege */ FList = new ArrayList();
    
    public final TElWebDAVSupportedPrivilege getAggregatedPrivilege(int Index)
    {
        TElWebDAVSupportedPrivilege result = null;
        result = (TElWebDAVSupportedPrivilege)(FList.getItem(Index));
        return result;
    }
    
    public final int getAggregatedPrivilegeCount()
    {
        int result = 0;
        result = FList.getCount();
        return result;
    }
    
    @Override
    public void Destroy()
    {
        int i = 0;
        for (int stop = FList.getCount() - 1, i_ = 0; i_ <= stop; i_++)
        {
            i = i_;
            ((TElWebDAVSupportedPrivilege)(FList.getItem(i))).Free();
        }
        
        // freeAndNil takes a one-element array so it can null the reference, which is then copied
        // back into FList.
        Object[] listRef = new Object[1];
        listRef[0] = FList;
        SBUtils.freeAndNil(listRef);
        FList = (ArrayList)listRef[0];
        super.Destroy();
    }
    
    public final void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLNamespaceMap NSMap = null;
        TElXMLNodeSet Nodes = null;
        TElWebDAVSupportedPrivilege Priv = null;
        int i = 0;
        // Only the local name is compared here, so an element with this name in any namespace
        // passes the check.
        if (!SBStrUtils.stringEquals(((TElXMLDOMNode)Element).getLocalName(), "supported-privilege-set"))
            throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
        NSMap = new TElXMLNamespaceMap();
        try
        {
            // Binding the prefix "D" to "DAV:" lets the query match children in the DAV namespace
            // whatever prefix the document itself uses.
            NSMap.addNamespace("D", "DAV:");
            Nodes = ((TElXMLDOMNode)Element).selectNodes("D:supported-privilege", NSMap);
            // An empty node set skips the loop and leaves FList unchanged.
            for (int stop = Nodes.getCount() - 1, i_ = 0; i_ <= stop; i_++)
            {
                i = i_;
                Priv = new TElWebDAVSupportedPrivilege();
                try
                {
                    Priv.loadFromXML((TElXMLDOMElement)(Nodes.getNode(i)));
                }
                catch (Throwable e)
                {
                    Object[] privRef = new Object[1];
                    privRef[0] = Priv;
                    SBUtils.freeAndNil(privRef);
                    Priv = (TElWebDAVSupportedPrivilege)privRef[0];
                    throw e;
                }
                
                FList.add(Priv);
            }
            
        }
        finally
        {
            // Runs on both success and failure, so the node set and namespace map are released in
            // either case.
            Object[] nodesRef = new Object[1];
            nodesRef[0] = Nodes;
            SBUtils.freeAndNil(nodesRef);
            Nodes = (TElXMLNodeSet)nodesRef[0];
            Object[] nsMapRef = new Object[1];
            nsMapRef[0] = NSMap;
            SBUtils.freeAndNil(nsMapRef);
            NSMap = (TElXMLNamespaceMap)nsMapRef[0];
        }
    }
    
    public final boolean isAbstract(int Privilege)
    {
        TSBWebDAVClientIsAbstractVars nestedVars = new TSBWebDAVClientIsAbstractVars();
        boolean result = false;
        int i = 0;
        result = false;
        for (int stop = FList.getCount() - 1, i_ = 0; i_ <= stop; i_++)
        {
            i = i_;
            // Stops at the first top-level entry whose subtree yields a match.
            if (checkAbstract(nestedVars, (TElWebDAVSupportedPrivilege)(FList.getItem(i)), Privilege))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    
    
    // Checks the privilege itself and then, recursively, its aggregated privileges.
    public static final boolean checkAbstract(TSBWebDAVClientIsAbstractVars parentFp, TElWebDAVSupportedPrivilege Priv, int Value)
    {
        boolean result = false;
        int i = 0;
        // A match needs both an equal value and the abstract flag. For example, an entry with the
        // requested value but not abstract does not end the search, and its aggregated children
        // are still checked.
        if ((Priv.getValue() != Value) || !Priv.get_Abstract())
            result = false;
        else
            result = true;
        if (!result)
        {
            for (int stop = Priv.getAggregatedPrivilegeCount() - 1, i_ = 0; i_ <= stop; i_++)
            {
                i = i_;
                if (checkAbstract(parentFp, Priv.getAggregatedPrivilege(i), Value))
                {
                    result = true;
                    break;
                }
            }
            
        }
        return result;
    }
    
}
