/*
 * Parses and evaluates an XPath filter expression, which is a primary expression optionally
 * followed by bracketed predicates. createNode scans the query text and splits it into a primary
 * part, a predicate part and a remaining path tail that starts at a top-level '/'. It then builds
 * either a bare primary-expression node or a filter node holding the primary node as child 0 and
 * the predicate node as child 1. getResList evaluates that pair for each incoming context item:
 * child 0 produces a node set, child 1 filters it, and the outputs are joined in input order.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

public class TElFilterExprNode extends TElXPathNode {

    public TElFilterExprNode(TElXPath XPath)
    {
        super(XPath);
        super.m_iNodeType = 4;
    }

    /**
     * Scans sQuery once with a 1-based index, ignoring everything inside single- or double-quoted
     * strings and counting the nesting of parentheses and square brackets; the unconsumed text
     * goes back through sQueryTail[0], which is set empty when null results from unbalanced
     * brackets or a failed primary expression. Example: for "$x[1]/a" the '[' at position 3 sets
     * the primary part to "$x", the '/' at position 6 stops the scan, the tail becomes "/a", and
     * the predicate part is copied from position 3 with length 6-1-2=3, giving "[1]".
     */
    public static TElXPathNode createNode(Class<? extends TElFilterExprNode> nodeClass, final String sQuery, String[] sQueryTail,
                                          TElXPath XPath)
    {
        String sPrimaryExpr = "";
        String sPredicatesExpr = "";
        TElXPathNode result = null;
        int i = 0;
        int nStringQuotationStart = 0;
        int nStringDoubleQuotationStart = 0;
        int nBacketCount = 0;
        int nSquareBacketCount = 0;
        TElXPathNode Node = null;
        try
        {
            nStringQuotationStart = -1;
            nStringDoubleQuotationStart = -1;

            nBacketCount = 0;
            nSquareBacketCount = 0;
            label1:
                for( i = 1; i <= SBXMLPath.elLength(sQuery); i++)
                    if (nStringQuotationStart == -1)
                    {
                        if (nStringDoubleQuotationStart == -1)
                        {
                            switch (sQuery.charAt(i-1))
                            {
                                case '\'':
                                    nStringQuotationStart = i;
                                    break;
                                case '\"':
                                    nStringDoubleQuotationStart = i;
                                    break;
                                case '[':
                                    nSquareBacketCount++;
                                    // Only the first '[' outside parentheses ends the primary
                                    // part; the length check stops a later top-level '[' in
                                    // "$x[1][2]" from overwriting the split already made.
                                    if (nBacketCount == 0 && nSquareBacketCount == 1
                                            && SBXMLPath.elLength(sPrimaryExpr) == 0)
                                        sPrimaryExpr = TElXPathNode.cutSpaceTail(nodeClass,
                                                SBXMLPath.xElCopy(sQuery, 1, i - 1));
                                    break;
                                case ']':
                                    nSquareBacketCount--;
                                    break;
                                case '(':
                                    nBacketCount++;
                                    break;
                                case ')':
                                    nBacketCount--;
                                    break;
                                case '/':
                                    // a top-level path separator ends the filter expression
                                    if (nBacketCount == 0 && nSquareBacketCount == 0)
                                        break label1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (sQuery.charAt(i-1) == '"')
                            nStringDoubleQuotationStart = -1;
                    }
                    else
                    if (sQuery.charAt(i-1) == '\'')
                        nStringQuotationStart = -1;
            if (nBacketCount != 0 || nSquareBacketCount != 0)
            {
                result = null;
                sQueryTail[0] = "";
            }
            else
            {
                // When the loop runs to the end without meeting a top-level '/', i equals the
                // length plus one and the copied length is zero, so the tail is empty; otherwise
                // the tail begins with that '/'.
                sQueryTail[0] = SBXMLPath.xElCopy(sQuery, i, SBXMLPath.elLength(sQuery) - (i - 1));
                // The predicate copy starts right after the trimmed primary text, so any spaces
                // between the primary part and '[' are included and then removed by cutSpaceHead.
                if (SBXMLPath.elLength(sPrimaryExpr) != 0)
                    sPredicatesExpr = TElXPathNode.cutSpaceHead(nodeClass,
                            TElXPathNode.cutSpaceTail(nodeClass, SBXMLPath.xElCopy(sQuery,
                                    SBXMLPath.elLength(sPrimaryExpr) + 1, i - 1 - SBXMLPath.elLength(sPrimaryExpr))));
                else
                    sPrimaryExpr = TElXPathNode.cutSpaceHead(nodeClass,
                            TElXPathNode.cutSpaceTail(nodeClass, SBXMLPath.xElCopy(sQuery, 1, i - 1)));
                Node = TElPrimaryExprNode.createNode(TElPrimaryExprNode.class, sPrimaryExpr, XPath);
                if (Node != null)
                {
                    // Without predicates the primary node itself is returned instead of a filter
                    // wrapper.
                    if (SBXMLPath.elLength(sPredicatesExpr) != 0)
                    {
                        result = new TElFilterExprNode(XPath);
                        result.m_listChields.add(Node);
                        if (SBXMLPath.elLength(sPredicatesExpr) > 0)
                        {
                            Node = TElPredicateNode.createNode(TElPredicateNode.class, sPredicatesExpr, XPath);
                            if (Node != null)
                                result.m_listChields.add(Node);
                            else
                            {
                                // A predicate part that fails to parse discards the partly built
                                // filter node and yields null, while sQueryTail[0] keeps the tail
                                // computed above.
                                TElXPathNode.destroyNode(nodeClass, result);
                                result = null;
                            }
                        }
                    }
                    else
                        result = Node;
                }
                else
                {
                    result = null;
                    sQueryTail[0] = "";
                }
            }
        }
        finally
        {
            // The working strings are released on every exit path, including when a nested
            // createNode throws.
            String[] ss = new String[] { sPrimaryExpr };
            SBUtils.releaseString(ss);
            sPrimaryExpr = ss[0];
            String[] ss1 = new String[] { sPredicatesExpr };
            SBUtils.releaseString(ss1);
            sPredicatesExpr = ss1[0];
        }
        return result;
    }

    /**
     * Evaluates each item of List as its own one-element context, so the predicate child receives
     * only the node set produced from that single item, and appends the filtered results to a new
     * list in input order. A null from either child aborts the whole call: the partly filled
     * result is freed and the value left by freeAndNil is returned. Both children are required,
     * and createNode always supplies both for any filter node it returns.
     */
    public final ArrayList getResList(ArrayList List)
    {
        ArrayList result = null;
        int i = 0;
        int k = 0;
        ArrayList InList = null;
        ArrayList ResList = null;
        ArrayList PredicateList = null;
        result = new ArrayList();
        for (i = 0; i <= List.getCount() - 1; i++)
        {
            InList = new ArrayList();
            InList.add(List.getItem(i));
            ResList = ((TElXPathNode) super.m_listChields.getItem(0)).getResultList(InList);
            // The single-item context list is freed as soon as the primary child has been
            // evaluated.
            Object[] os = new Object[] { InList };
            SBUtils.freeAndNil(os);
            InList = (ArrayList) os[0];
            if (ResList == null)
            {
                Object[] os1 = new Object[] { result };
                SBUtils.freeAndNil(os1);
                result = (ArrayList) os1[0];
                return result;
            }
            // empty result, nothing to filter
            if (ResList.getCount() <= 0)
            {
                // This branch only runs for an empty node set, so the copy loop adds nothing and
                // the predicate child is skipped; the list is just freed.
                for (k = 0; k <= ResList.getCount() - 1; k++)
                    result.add(ResList.getItem(k));
                Object[] os1 = new Object[] { ResList };
                SBUtils.freeAndNil(os1);
                ResList = (ArrayList) os1[0];
            }
            else
            {
                PredicateList = ((TElXPathNode) super.m_listChields.getItem(1)).getResultList(ResList);
                Object[] os1 = new Object[] { ResList };
                SBUtils.freeAndNil(os1);
                ResList = (ArrayList) os1[0];
                if (PredicateList == null)
                {
                    Object[] os2 = new Object[] { result };
                    SBUtils.freeAndNil(os2);
                    result = (ArrayList) os2[0];
                    return result;
                }
                for (k = 0; k <= PredicateList.getCount() - 1; k++)
                    result.add(PredicateList.getItem(k));
                Object[] os2 = new Object[] { PredicateList };
                SBUtils.freeAndNil(os2);
                PredicateList = (ArrayList) os2[0];
            }
        }
        return result;
    }

    public TElFilterExprNode() {}
}
