/*
 * Evaluates XPath query strings against a DOM context node. processQuery stores the namespace and
 * variable maps in fields, and syntacticAnalyser flattens whitespace outside literals and parses
 * the query into a tree of TElXPathNode. lexicalAnalyser evaluates that tree from a one-element
 * list holding the context node, the tree is destroyed, and the result nodes are appended to the
 * caller's set. findNamespace and getVariableValue look things up in the stored maps, which are
 * referenced rather than owned, so Destroy only drops the references.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElXPath extends TObject {
    protected TElXMLNamespaceMap m_NSList ;
    protected TElXMLVarMap m_VarMap ;
    protected TSBXPathCustomFunctionEvent FOnCustomFunction;
    protected final TElXPathNode syntacticAnalyser(String XPathQuery) {
        TElXPathNode result = null;
        int i ;
        int iStringQuotationStart ;
        int iStringDoubleQuotationStart ;
        result = null;
        // -1 means "not inside a literal of this quote kind"; otherwise the 1-based start position
        // is held.
        iStringQuotationStart = -1;
        iStringDoubleQuotationStart = -1;
        // Replace tabs and line breaks outside quoted literals with spaces
        for(i = 1; i <= SBXMLPath.elLength(XPathQuery); i++)
            if(iStringQuotationStart == -1)
            {
                if(iStringDoubleQuotationStart == -1)
                {
                    // The two quote states exclude each other, so inside 'a"b' the double quote
                    // does not open a literal.
                    if(XPathQuery.charAt(i - 1) == '\'')
                        iStringQuotationStart = i;
                    else
                    if(XPathQuery.charAt(i - 1) == '"')
                        iStringDoubleQuotationStart = i;
                    else
                    if(XPathQuery.charAt(i - 1) == '\011' || XPathQuery.charAt(i - 1) == '\r' || XPathQuery.charAt(i - 1) == '\n')
                    {
                        String XPathQueryHldr1[] = new String [] { XPathQuery};
                        XPathQueryHldr1[0] = XPathQuery;
                        // xElSetChar uses a 1-based index; the holder lets it replace the
                        // immutable string.
                        SBXMLPath.xElSetChar(XPathQueryHldr1, i, '\u0020');
                        XPathQuery = XPathQueryHldr1[0]; 
                    }
                }
                else
                if(XPathQuery.charAt(i - 1) == '"')
                    iStringDoubleQuotationStart = -1;

            }
            else
            if(XPathQuery.charAt(i - 1) == '\'')
                iStringQuotationStart = -1;


        try
        {
            // The analyser passes itself so that nodes can reach the namespace and variable
            // lookups.
            result = TElUnionExprNode.createNode(TElUnionExprNode.class, XPathQuery, this);
        } 
        catch (Exception e)
        {
            // The exception is rethrown only when defaultExceptionHandler returns true; otherwise
            // the result stays null and processQuery adds nothing.
            if(SBUtils.defaultExceptionHandler (e))
                throw e;
        }
        return result;
    }

    protected final ArrayList lexicalAnalyser(TElXPathNode XPathTree, TElXMLDOMNode ContextNode) {
        ArrayList result = null;
        ArrayList List = null;
        // The seed list is freed in finally; the list returned by getResultList is separate and is
        // freed by processQuery.
        List = new ArrayList();
        try
        {
            List.add(ContextNode);
            result = XPathTree.getResultList(List);
        }
        finally
        {
            Object[] ListHldr1 = new Object[] { List};
            SBUtils.freeAndNil(ListHldr1);
            List = (ArrayList)ListHldr1[0]; 
        }
        return result;
    }

    protected final String findNamespace(String sNodeTestNamePrefix) {
        String result = "";
        result = "" ;
        // With no namespace map, every prefix resolves to "".
        if(m_NSList != null)
            result = m_NSList.findNamespace(sNodeTestNamePrefix);
        return result ;
    }

    protected final TObject getVariableValue(String VarName) {
        TObject result = null;
        result = null ;
        // With no variable map, every variable resolves to null.
        if(m_VarMap != null)
            result = m_VarMap.getValue(VarName);
        return result;
    }

    /**
     * Clears the references to the namespace and variable value maps.
     */
    public void Destroy() {
        m_NSList = null ;
        m_VarMap = null ;
        super.Destroy();
    }

    /**
     * Allows you to process an XPath query which is passed on as a string, starting from the context node
     * passed as the third parameter. The method will place all the nodes that matched the query in the list.
     * The nsList and varMap parameters may be specified to pass the namespace and variable value maps.
     * Alternatively, either or both of these parameters may be nil.
     */
    public final void processQuery(String XPathQuery, TElXMLNodeSet List, TElXMLDOMNode Node, TElXMLNamespaceMap NSList, TElXMLVarMap VarMap) {
        TElXPathNode XPathTree = null;
        ArrayList ResList = null;
        int i;
        // The maps are stored before parsing so that they are available during parsing and
        // evaluation; they stay referenced after the call returns.
        m_NSList = NSList ;
        m_VarMap = VarMap ;
        ResList = null;
        XPathTree = syntacticAnalyser(XPathQuery);
        try
        {
            if(XPathTree != null)
                ResList = lexicalAnalyser(XPathTree, Node);
        }
        finally
        {
            // The tree is destroyed whether or not evaluation succeeds.
            TElXPathNode.destroyNode(TElXPathNode.class, XPathTree);
        }
        if(ResList != null)
        {
            int k = ResList.getCount()-1;
            if(k>=0)
            {
                i=0;
                do
                {
                    // Results are appended in evaluation order, and whatever List already held is
                    // kept.
                    List.add((TElXMLDOMNode)ResList.getItem(i));
                    i++;
                }
                while(k != i - 1);
            }
		     
            Object[] ResListHldr1 = new Object[] { ResList};
            SBUtils.freeAndNil(ResListHldr1);
            ResList = (ArrayList)ResListHldr1[0];  
        }
    }

    public TSBXPathCustomFunctionEvent getOnCustomFunction() {
        TSBXPathCustomFunctionEvent result = new TSBXPathCustomFunctionEvent();
        // Returns a copy, so changes the caller makes do not alter the stored handler; the setter
        // likewise copies into the existing field.
        FOnCustomFunction.fpcDeepCopy(result);
        return result ;
    }

    public void setOnCustomFunction(TSBXPathCustomFunctionEvent Value) {
        Value.fpcDeepCopy(FOnCustomFunction);
    }

    {
        // The instance initializer makes sure the field exists before the getter or setter
        // deep-copies into or out of it.
        FOnCustomFunction = new TSBXPathCustomFunctionEvent();
    }
}
