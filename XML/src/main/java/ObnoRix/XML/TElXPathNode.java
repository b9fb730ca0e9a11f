/*
 * Builds and evaluates XPath expression trees over the TElXMLDOMNode document model, and this base
 * node holds the machinery every node kind shares. Static helpers scan query text: they trim
 * spaces, read NCNames and quoted literals, and classify characters through SBXMLCore. Axis
 * methods walk the DOM and append the nodes they reach to a list the caller supplies. The *_func
 * methods implement XPath core functions on TElNumber, TElString and TElBoolean values, which
 * carry their own NaN flag. Evaluation dispatches on m_iNodeType, casts this to the matching
 * subclass, and converts between list, boolean, number and string results, freeing each temporary
 * result once it is converted.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;

import java.util.Collections;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base of every expression-tree node; m_iNodeType tells the getResult* dispatchers which subclass
 * cast to apply, so a subclass must set a type code those switches know.
 */
public class TElXPathNode extends TObject {
    
    /**
     * Reads the longest NCName at the start of sQuery and returns it, storing the rest of the text
     * in sQueryTail[0]; returns an empty name when the first character cannot start a name.
     */
    protected static String getNCName
    (Class<? extends TElXPathNode> c, String sQuery, String[] sQueryTail) {
        String result = "";      
        int i;
        boolean bIsNCName;
        
        result = "";

      // On an empty query nothing is written to sQueryTail, so the caller's previous value stays
      // in place.
      if (SBXMLPath.elLength(sQuery) != 0) {
        
        //Start of NCName
        if (!TElXPathNode.isLetter(c, sQuery.charAt(0)) 
        && sQuery.charAt(0) != '_') {
          // A non-name first character consumes nothing: the tail is the whole query and the
          // result stays empty.
          sQueryTail[0] = sQuery;
        } else {
          result = result + String.valueOf((char)sQuery.charAt(0));
             
          // A one-character query skips the loop and returns just that character.
          if (SBXMLPath.elLength(sQuery) >= 2) {
          
            // Positions are 1-based to match xElCopy/elLength, hence charAt(i-1); the scan stops
            // at the first character that may not continue a name.
            for (i = 2; i <= SBXMLPath.elLength(sQuery); i++) {
              bIsNCName = 
              (TElXPathNode.isLetter(c, sQuery.charAt(i-1)))
            ||
              (TElXPathNode.isDigit(c, sQuery.charAt(i-1)))
            ||  
              (sQuery.charAt(i-1) == 46)
            ||
              (sQuery.charAt(i-1) == 45)
            ||
              (sQuery.charAt(i-1) == 95)
            ||
              (TElXPathNode.isCombiningChar(c, sQuery.charAt(i-1)))
            ||
              (TElXPathNode.isExtender(c, sQuery.charAt(i-1)));
              
              // Name characters are appended one at a time, so the result is always a leading run
              // of sQuery.
              if (bIsNCName) {
                result = result + String.valueOf((char)sQuery.charAt(i-1));
              } else {
                break;
              }
            }
          }
          // The tail starts just after the name; for "abc/def" the name is "abc" (length 3), so
          // the copy starts at position 4 with length 7-3=4, giving "/def".
          sQueryTail[0] = SBXMLPath.xElCopy(sQuery,
                                 SBXMLPath.elLength(result) + 1,
                                 SBXMLPath.elLength(sQuery) - SBXMLPath.elLength(result));
        }
      }
      return result;
    }
    
    /**
     * Reads a quoted literal after any leading spaces; returns true and sets sLiteral[0] and
     * sQueryTail[0] only when a matching closing quote is found, otherwise sQueryTail is left
     * untouched.
     */
    protected static boolean getLiteral
    (Class<? extends TElXPathNode> c, String sQuery, String[] sQueryTail,
    String[] sLiteral) {
      boolean result = false;
      int i;
      char SecondChar = 0;
      
      // Leading spaces are dropped first, so " 'x'" is accepted, but the local copy of sQuery is
      // what all later offsets refer to.
      sQuery = TElXPathNode.cutSpaceHead(c, sQuery);
      sLiteral[0] = "";
      result = false;

      // At least two characters are needed, since even the empty literal '' takes an opening and a
      // closing quote.
      if (SBXMLPath.elLength(sQuery) >= 2)
      {
        if (sQuery.charAt(0) != '\'')
        {
          if (sQuery.charAt(0) != '"') {
              SecondChar = 0;
              
          } else {
              SecondChar = '"';
             
          }
        } else {
            SecondChar = '\'';
          
        }
        // SecondChar of 0 means the text does not open with ' or ", so no literal is read and the
        // result stays false.
        if (SecondChar != 0)
        {

          // The scan looks only for the same quote kind that opened the literal, so "it's" inside
          // double quotes is kept whole; there is no escape mechanism.
          for (i = 2; i <= SBXMLPath.elLength(sQuery); i++)  {
            if (sQuery.charAt(i - 1)  == SecondChar) {
              // The text between the quotes runs from position 2 with length i-2; for "'ab' x" the
              // closing quote is at i=4, giving "ab".
              sLiteral[0] = SBXMLPath.xElCopy(sQuery,
                2, i-1 - 1);
              // The tail begins at position len(literal)+3, just past the closing quote, and has
              // its leading spaces cut, so "'ab' x" leaves "x".
              sQueryTail[0] = TElXPathNode.cutSpaceHead(c, SBXMLPath.xElCopy(sQuery,
                SBXMLPath.elLength(sLiteral[0]) + 3, SBXMLPath.elLength(sQuery) - SBXMLPath.elLength(sLiteral[0]) + 2));
              result = true;
              break;
            }
          }
        }
      }
      return result;
    }

    /**
     * Returns sQuery from its first non-space character onward; only ' ' counts as space, and a
     * string made entirely of spaces yields "".
     */
    protected static String cutSpaceHead
    (Class<? extends TElXPathNode> c, String sQuery) {
      String result = "";
      int i;
      
      if (SBXMLPath.elLength(sQuery) == 0) {
        result = "";
    
      } else {
        // The first non-space at position i is kept together with everything after it (length
        // len-(i-1)), then the loop stops.
        for (i = 1; i <= SBXMLPath.elLength(sQuery); i++) {
          if (sQuery.charAt(i-1) != ' ') {
            result = SBXMLPath.xElCopy(sQuery,
                      i, SBXMLPath.elLength(sQuery) - (i-1));
           break;
          }
        }
      }
      return result;
    }


    /**
     * Mirror of cutSpaceHead: returns the first i characters, where i is the last non-space
     * position; all-space input gives "".
     */
    protected static String cutSpaceTail
    (Class<? extends TElXPathNode> c, String sQuery) {
      String result = "";
      int i;

      if (SBXMLPath.elLength(sQuery) == 0) {
        result = "";
    
      } else {
        for (i = SBXMLPath.elLength(sQuery); i >= 1; i--) {
          if (sQuery.charAt(i-1) != ' ') {
              result = SBXMLPath.xElCopy(sQuery, 1, i);
              break;
          }
        }
      }
      return result;
    }

    /**
     * True when every character is ' ', and therefore also true for an empty string.
     */
    protected static boolean isSpace
    (Class<? extends TElXPathNode> c, String sQuery) {
      boolean result = false;
      int i;
      result = true;
      
      for (i = 1; i <= SBXMLPath.elLength(sQuery); i++){
        if (sQuery.charAt(i - 1) != ' ') {
            result = false;
            break;
        }
      }
      return result;
    }

    /**
     * A letter in the XML sense is a base character or an ideographic one; both checks come from
     * SBXMLCore.
     */
    protected static boolean isLetter
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      if ((TElXPathNode.isBaseChar(c, ch)) || (TElXPathNode.isIdeographic(c, ch))) {
          result = true;
      } else {
          result = false;
      }
      return result;
    }

    protected static boolean isBaseChar
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      result = SBXMLCore.isXMLBaseChar(ch);
      return result;
    }

    protected static boolean isIdeographic
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      result = SBXMLCore.isXMLIdeographic(ch);
      return result;
    }

    protected static boolean isDigit
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      result = SBXMLCore.isXMLDigit(ch);
      return result;
    }

    protected static boolean isCombiningChar
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      result = SBXMLCore.isXMLCombining(ch);
      return result;
    }

    protected static boolean isExtender
    (Class<? extends TElXPathNode> c, char ch) {
      boolean result = false;
      result = SBXMLCore.isXMLExtender(ch);
      return result;
    }

    protected static void log
    (Class<? extends TElXPathNode> c, String sQuery, boolean Res) {
    }

    /**
     * Appends Node and, recursively, its descendants to List, but stops at any element other than
     * NSNode's owner that carries an attribute with NSNode's prefix and local name; that element
     * and its whole subtree are left out. NSNode must be a TElXMLDOMAttr because of the cast.
     */
    protected final void selectNSParentsStartFrom
    (TElXMLDOMNode NSNode, TElXMLDOMNode Node, ArrayList List) {
      int i;
      boolean bit;
      TElXMLDOMNode T = null;
      bit = false;
      
      // fpc_unicodestr_compare_equal returns 0 for equal strings here, so a match needs both the
      // prefix and the local name to be equal.
      if (Node.getAttributes() != null) {
        for (i = 0; i <= Node.getAttributes().getLength() - 1; i++) {
          if ((system.fpc_unicodestr_compare_equal(
             ((TElXMLDOMNode)Node.getAttributes().getItem_2(i)).getPrefix(), NSNode.getPrefix()) == 0)
             && (system.fpc_unicodestr_compare_equal(
             ((TElXMLDOMNode)Node.getAttributes().getItem_2(i)).getLocalName(), NSNode.getLocalName()) == 0)
              && (((TElXMLDOMAttr)NSNode).getOwnerElement() != Node)) {
              bit = true;
              break;
          }
        }
      }

      // Node is added before its children, so the collected elements come out in document
      // (pre-order) order.
      if (!bit) {
        List.add(Node);
        T = ((TElXMLDOMNode)Node).getFirstChild();
        while (T != null) {
          selectNSParentsStartFrom(NSNode, T, List);
          T = T.getNextSibling();
        }
      }
    }

    /**
     * Ancestors exclude the node itself: nodes of type 2 (treated as attributes by the
     * TElXMLDOMAttr cast) start from their owner element, while other nodes start from their
     * parent.
     */
    protected final void axis_ancestor
    (TElXMLDOMNode Node, ArrayList List) {
      if (Node != null) {
        // The owner element counts as the first ancestor of such a node, since it is passed to
        // ancestor-or-self and is therefore added.
        if (((TElXMLDOMNode)Node).getNodeType() == 2) {
          this.axis_ancestor_or_self(((TElXMLDOMAttr)Node).getOwnerElement(),
             List);
        } else {
          // The self-parent check keeps a node that reports itself as parent from being listed as
          // its own ancestor.
          if ((((TElXMLDOMNode)Node).getParentNode() != (TElXMLDOMNode)Node)) {
             this.axis_ancestor_or_self(((TElXMLDOMNode)Node).getParentNode(),
               List);
          }
        }
      }
    }

    /**
     * Adds Node and then climbs upward, so the list runs from the node to the root, nearest
     * ancestor first (reverse document order).
     */
    protected final void axis_ancestor_or_self
    (TElXMLDOMNode Node, ArrayList List) {
      if (Node != null) {
        List.add(Node);
    
        // The climb stops at a null parent or at a node that is its own parent, which guards the
        // recursion against an endless loop.
        if (((TElXMLDOMNode)Node).getNodeType() != 2) {
            if ((((TElXMLDOMNode)Node).getParentNode() != (TElXMLDOMNode)Node)
            && (((TElXMLDOMNode)Node).getParentNode() != null))
                {
            this.axis_ancestor_or_self(((TElXMLDOMNode)Node).getParentNode(), List);
            }
        } else {
          this.axis_ancestor_or_self(
                ((TElXMLDOMAttr)Node).getOwnerElement(), List);
        }
      }
    }

	/**
	 * The filter compares only the prefix, so an unprefixed attribute named xmlns has a prefix
	 * other than "xmlns" and is still listed.
	 */
	protected final void axis_attribute
    (TElXMLDOMNode Node, ArrayList List) {
      //Attributes without xmlns-prefixed declarations
      int i;
      
      if (Node != null) {
        if (((TElXMLDOMNode)Node).getAttributes() != null) {
          for (i = 0; i <= Node.getAttributes().getLength() - 1; i++) {
            if ((system.fpc_unicodestr_compare_equal(((Node.getAttributes().getItem_2(i).getPrefix())), "xmlns") != 0)) {
              List.add(Node.getAttributes().getItem_2(i));
            }
          }
        }
      }
    }

    /**
     * Adds only the direct children, in sibling order; a null node or a node without children adds
     * nothing.
     */
    protected final void axis_child
    (TElXMLDOMNode Node, ArrayList List) {
      TElXMLDOMNode T = null;
    
      if (Node != null) {
        T = Node.getFirstChild();
        while (T != null) {
          List.add(T);
          T = T.getNextSibling();
        }
      }
    }

    /**
     * Each child subtree is added in pre-order, so the list is in document order and never
     * contains Node itself.
     */
    protected final void axis_descendant
    (TElXMLDOMNode Node, ArrayList List) {
      TElXMLDOMNode T = null;
    
      if (Node != null) {
        T = Node.getFirstChild();
        while (T != null) {
          this.axis_descendant_or_self(T, List);
          T = T.getNextSibling();
        }
      }
    }

    /**
     * Pre-order walk: a node is added before its first child, and each child's whole subtree is
     * added before the next sibling.
     */
    protected final void axis_descendant_or_self
    (TElXMLDOMNode Node, ArrayList List) {
      TElXMLDOMNode T = null;
    
      if (Node != null) {
        List.add(Node);
    	T = Node.getFirstChild();
    
        while (T != null) {
          this.axis_descendant_or_self((TElXMLDOMNode)T, List);
          T = T.getNextSibling();
        }
      }
    }

    /**
     * Node must not be null, because its parent is read before any check.
     */
    protected final void axis_following
    (TElXMLDOMNode Node, ArrayList List) {
      
      //following::node() - All nodes, following the context node in the document
      //order, excluding its descendants
      
      ArrayList List1 = null;
      int i;
      TElXMLDOMNode Node1 = null;
      TElXMLDOMNode T = null;

      // List1 becomes the path from the root down to Node; inserting at index 0 while climbing
      // puts the root first and Node last.
      List1 = new ArrayList();
      Node1 = Node.getParentNode();
      List1.insert(0, Node);
    
      while (Node1 != null) {
        List1.insert(0, Node1);
        
        if (Node1.getParentNode() != Node1) {
          Node1 = ((TElXMLDOMNode)Node1).getParentNode();
        } else {
          Node1 = null;
        }
      }
    
	  // The loop walks the path bottom-up and adds each path node's following siblings with their
	  // subtrees. For root→A→B it handles B's later siblings (i=1, item 2) before A's (i=0, item
	  // 1), which keeps document order, and it never enters B's own children.
	  for (i = List1.getCount() - 2; i >= 0; i--) {
          T = ((TElXMLDOMNode)List1.getItem(i+1)).getNextSibling();
          while (T != null)  {
            this.axis_descendant_or_self((TElXMLDOMNode)T, List);
            T = T.getNextSibling();
          }
      }
    
      // Only the temporary path list is freed here; the nodes it referenced stay alive and stay in
      // List.
      Object[] newvar = {List1};
      SBUtils.<ArrayList>freeAndNil(newvar);
      List1 = (ArrayList) newvar[0];
    }

    /**
     * Adds the next siblings nearest-first, which is document order; Node must not be null.
     */
    protected final void axis_following_sibling
    (TElXMLDOMNode Node, ArrayList List) {
        
      //following-sibling::node() - All nodes having the same parent as the
      //context node and following it
      
      TElXMLDOMNode CurrNode = null;
      
      CurrNode = (TElXMLDOMNode)Node;
      while (CurrNode.getNextSibling() != null) {
        CurrNode = ((TElXMLDOMNode)CurrNode).getNextSibling();
        List.add(CurrNode);
      }
    }

    /**
     * Collects namespace-declaration attributes from Node and every ancestor, and the nearest
     * declaration of each prefix/local-name pair wins. After the walk it always appends the owner
     * document's getXmlNS() node.
     */
    protected final void axis_namespace
    (TElXMLDOMNode Node, ArrayList List) {
      //namespace::node() - All namespace nodes, having the context node as parent
      //Parents namespace nodes also...
      
	  int i, j;
      TElXMLDOMNode NodeCurr = null;
      boolean bIsExist;

	  NodeCurr = Node;
      bIsExist = false;

      // The walk starts at Node and then moves up, so an inner declaration is seen before an outer
      // one with the same name.
      while (NodeCurr != null) {
        if (NodeCurr.getAttributes() != null) {
          for (i = 0; i <= NodeCurr.getAttributes().getLength() - 1; i++) {
            //Only xmlns:prefix and default xmlns declarations
            if (system.fpc_unicodestr_compare_equal(NodeCurr.getAttributes().getItem_2(i).getPrefix(), "xmlns") != 0) {
              // Anything that is neither prefixed "xmlns" nor an unprefixed attribute whose local
              // name is "xmlns" is skipped.
              if ((NodeCurr.getAttributes().getItem_2(i).getPrefix() != null
                && NodeCurr.getAttributes().getItem_2(i).getPrefix().length() != 0) ||
                system.fpc_unicodestr_compare_equal(NodeCurr.getAttributes().getItem_2(i).getLocalName(), "xmlns") != 0)
              continue;
            }
    
            bIsExist = false;
    
            // The duplicate check runs against everything already in List, including any entries
            // the caller put there before this call.
            for (j = 0; j <= List.getCount() - 1; j++) {
              if (system.fpc_unicodestr_compare_equal(NodeCurr.getAttributes().getItem_2(i).getPrefix(),
                 ((TElXMLDOMNode)List.getItem(j)).getPrefix()) == 0) {
                if (system.fpc_unicodestr_compare_equal(NodeCurr.getAttributes().getItem_2(i).getLocalName(),
                    ((TElXMLDOMNode)List.getItem(j)).getLocalName()) == 0) {
                      bIsExist = true;
                      break;
                }
              }
            }
            if (!bIsExist) {
              List.add(NodeCurr.getAttributes().getItem_2(i));
            }
          }
        }
        
        // The climb ends at a null parent or at a node that reports itself as parent.
        if (((TElXMLDOMNode)NodeCurr).getParentNode() != (TElXMLDOMNode)NodeCurr) {
            NodeCurr = ((TElXMLDOMNode)(NodeCurr)).getParentNode();
        } else {
            NodeCurr = null;
        }
      }
    
      bIsExist = false;
      for (j = 0; j <= List.getCount() - 1; j++) {
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)List.getItem(j)).getPrefix(), "xmlns") == 0)
        if (((TElXMLDOMNode)List.getItem(j)).getLocalName() == null ||
          ((TElXMLDOMNode)List.getItem(j)).getLocalName().length() == 0)
          {
            bIsExist = true;
            break;
          }
      }
    
      // getOwnerDocument() must not be null here, because its getXmlNS() is added without a check.
      List.add(((TElXMLDOMNode)Node).getOwnerDocument().getXmlNS());
        
    }

    /**
     * A non-attribute node adds its parent when it has one. An attribute node is handled only when
     * it is a namespace declaration, and then it adds every element in that declaration's scope.
     */
    protected final void axis_parent
    (TElXMLDOMNode Node, ArrayList List)
    //Parents namespace nodes also...
    //Parents namespace node is the nearest parent element xmlns:prefix  or xmlns
    //declaration for adjacent NS node prefix
    {
    
      if (((TElXMLDOMNode)Node).getNodeType() != 2) {
          if ((((TElXMLDOMNode)Node).getParentNode() != null)) {
            List.add(Node.getParentNode());
          }
      } else {
        // && binds tighter than ||, so the test reads: prefix is "xmlns", or the prefix is empty
        // and the local name is "xmlns".
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Node).getPrefix(), "xmlns") == 0 ||
              (Node.getPrefix() == null || Node.getPrefix().length() == 0) &&
              system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Node).getLocalName(), "xmlns") == 0) {
    
            // A declaration without an owner element takes the owner document as the start of its
            // scope.
            if (((TElXMLDOMAttr)Node).getOwnerElement() == null) {
                selectNSParentsStartFrom(Node, ((TElXMLDOMNode)Node).getOwnerDocument(), List);
            } else {
                selectNSParentsStartFrom(Node, ((TElXMLDOMAttr)Node).getOwnerElement(), List);
            }
        }
      }
    }

    /**
     * Gathers every node that comes before Node in document order, skipping its ancestors; Node
     * must not be null.
     */
    protected final void axis_preceding
    (TElXMLDOMNode Node, ArrayList List) {
      //preceding::node() - All nodes, preceding the context node in the document
      //order, excluding its ancestors
      
      int i;
      ArrayList List1 = null;
      TElXMLDOMNode Node1 = null;
      TElXMLDOMNode T = null;
      
      // List1 holds the root-to-Node path, root first, exactly as in axis_following.
      List1 = new ArrayList();
      Node1 = ((TElXMLDOMNode)Node).getParentNode();
      List1.insert(0, (Object)Node);
    
      do {
        if (Node1 == null) {
             break;
        }
        
        List1.insert(0, (Object)Node1);
        
        if (Node1.getParentNode() != Node1) {
          Node1 = ((TElXMLDOMNode)Node1).getParentNode();
        } else {
          Node1 = null;
        }
        
      } while (true);
      
      // At each level the children of path node i are walked from the first child up to, but not
      // including, the next path node, and each is added with its subtree. For root→A→B this adds
      // root's children before A and then A's children before B, in document order, and never the
      // ancestors themselves.
      for (i = 0; i <= List1.getCount() - 2; i++) {
          T = ((TElXMLDOMNode)List1.getItem(i)).getFirstChild();
    
        // If the next path node is never found among the children, T runs to null and the level
        // simply ends.
        while (T != null && List1.getItem(i+1) != T) {
          this.axis_descendant_or_self(T, List);
          T = T.getNextSibling();
        }
      }
    
      Object[] newvar = {List1};
      SBUtils.<ArrayList>freeAndNil(newvar);
      List1 = (ArrayList) newvar[0];
    }

    /**
     * Adds the previous siblings nearest-first, which is reverse document order; Node must not be
     * null.
     */
    protected final void axis_preceding_sibling
    (TElXMLDOMNode Node, ArrayList List) {
      //preceding-sibling::node() - All nodes having the same parent as the
      //context node and
      //preceding the context node in the document order
      
      TElXMLDOMNode CurrNode = null;
    
      CurrNode = (TElXMLDOMNode)Node;
      while (CurrNode.getPreviousSibling() != null) {
          CurrNode = ((TElXMLDOMNode)CurrNode).getPreviousSibling();
          List.add(CurrNode);
      }
    }

    /**
     * A null node adds nothing.
     */
    protected final void axis_self
    (TElXMLDOMNode Node, ArrayList List) {
      if (Node != null) {
        List.add(Node);
      }
    }

    /**
     * Keeps only the nodes whose getNodeType() equals NodeType, removing the rest in place.
     */
    protected final void processType
    (int NodeType, ArrayList List) {
      int i;
      
      i = 0;
      
      // i advances only when a node is kept, because removeAt shifts the next item into slot i.
      // With [element, text, element] filtered to elements, index 1 is removed and the second
      // element is then checked at index 1.
      while (List.getCount() > i) {
        if (((TElXMLDOMNode)List.getItem(i)).getNodeType() == NodeType) {
          i++;
        } else {
            List.removeAt(i);
        }
      }
    }
    
    /**
     * A null list gives NaN; otherwise the result is the list size, so an empty list gives 0.
     */
    protected final TElNumber last_func
    (ArrayList List) {
        TElNumber result = null;
    
        result = new TElNumber();
    
        if (List == null) {
            result.m_bIsNaN = true;
        } else {
            result.m_bIsNaN = false;
            result.setReal(List.getCount());
        }
        return result;
    }

    /**
     * Returns the 1-based index of Node in List, matched by reference; it is NaN when the list is
     * null or does not contain the node.
     */
    protected final TElNumber position_func
    (TElXMLDOMNode Node, ArrayList List) {
        TElNumber result = null;
        int i;
        
        result = new TElNumber();
        result.m_bIsNaN = true;

        if (List != null) {
          for (i = 0; i <= (List.getCount() - 1); i++) {
            // The first occurrence wins, so a node listed twice reports its earlier position.
            if (List.getItem(i) == (Object)Node) {
              result.setReal(i+1);
              result.m_bIsNaN = false;
              break;
            }
          }
        }
        return result;
    }

    /**
     * A null list gives NaN; otherwise the result is the item count.
     */
    protected final TElNumber count_func
    (ArrayList List) {
        TElNumber result = null;
    
        result = new TElNumber();
        result.m_bIsNaN = true;

        if (List != null) {
          if (List == null) {
              result.m_bIsNaN = true;
          } else {
            result.m_bIsNaN = false;
            result.setReal(List.getCount());
          }
        }
        return result;
    }

    /**
     * The number is turned into its string form, the ID lookup runs on that string, and the
     * temporary string is freed. Every id_func variant returns a list the caller must free.
     */
    protected final ArrayList id_func
    (TElXMLDOMNode Context, TElNumber Value) {
        ArrayList result = null;
        TElString sString = null;

        result = null;
    
        sString = string_func(Value);
        if (sString != null) {
          result = id_func
          (Context, sString);
          Object[] newvar = {sString};
          SBUtils.<TElString>freeAndNil(newvar);
          sString = (TElString) newvar[0];
        }
        return result;
    }

    protected final ArrayList id_func
    (TElXMLDOMNode Context, TElBoolean Value) {
        ArrayList result = null;
        TElString sString = null;

        result = null;
        
        sString = string_func(Value);
        if (sString != null) {
          result = id_func
          (Context, sString);
          Object[] newvar = {sString};
          SBUtils.<TElString>freeAndNil(newvar);
          sString = (TElString) newvar[0];
        }
        return result;
    }

    /**
     * Searches the whole document of Context, in document order, for nodes that have an attribute
     * named exactly id, Id or ID whose value equals Value.
     */
    protected final ArrayList id_func(TElXMLDOMNode Context, TElString Value) {
      ArrayList result = null;
      ArrayList ResList = null;
      TElXMLDOMNode AttrNode = null;
      int i, k;
    
      result = new ArrayList();
      ResList = new ArrayList();
    
      // Starting from the owner document makes the search cover the whole document, whatever
      // Context is.
      this.axis_descendant_or_self
        (Context.getOwnerDocument(), ResList);
    
      for (i = 0; i <= ResList.getCount() - 1; i++) {
        if (((TElXMLDOMNode)ResList.getItem(i)).getAttributes() != null) {
          for (k = 0; k <= ((TElXMLDOMNode)ResList.getItem(i)).getAttributes().getLength() - 1; k++) {
              
            AttrNode = ((TElXMLDOMNode)ResList.getItem(i)).getAttributes().getItem_2(k);
            // The name must match one of the three spellings exactly (other spellings such as iD
            // are not matched), and the value comparison is exact.
            if ((system.fpc_unicodestr_compare_equal((AttrNode.getNodeName()), "id") == 0 ||
              system.fpc_unicodestr_compare_equal((AttrNode.getNodeName()), "Id") == 0 ||
              system.fpc_unicodestr_compare_equal((AttrNode.getNodeName()), "ID") == 0) &&
                system.fpc_unicodestr_compare_equal((AttrNode.getNodeValue()), Value.getValue()) == 0) {
                // The break stops the attribute scan after the first match, so each node is added
                // at most once.
                result.add(ResList.getItem(i));
                break;
            }
          }
        }
      }
      // Only the scratch list of all nodes is freed; the matched nodes stay referenced by result.
      Object[] newvar = {ResList};
      SBUtils.<ArrayList>freeAndNil(newvar);
      ResList = (ArrayList) newvar[0];
      return result;
    }

    /**
     * Runs an ID lookup on the string value of every node in Value, joins the hits, and sorts them
     * with TNodesSortFunc.
     */
    protected final ArrayList id_func(TElXMLDOMNode Context, ArrayList Value) {
      ArrayList result = null;
      int i, k;
      ArrayList ResList = null;
      TNodesSortFunc NodesSortFunc = null;

      result = new ArrayList();

      for (i = 0; i<=Value.getCount()-1; i++) {
    
        ResList = this.id_func(Context, (TElXMLDOMNode)Value.getItem(i));
        
        // If any lookup returns null, the partial result is freed and null is returned to the
        // caller.
        if (ResList == null) {
            Object[] newvar = {result};
            SBUtils.<ArrayList>freeAndNil(newvar);
            result = (ArrayList) newvar[0];
            return result;
        }
        for (k = 0; k <= ResList.getCount() - 1; k++) {
            result.add(ResList.getItem(k));
        }
        Object[] newvar = {ResList};
        SBUtils.<ArrayList>freeAndNil(newvar);
        ResList = (ArrayList) newvar[0];
      }
      
      //Sorting List.
        NodesSortFunc = new TNodesSortFunc();
        // Collections.sort reorders the joined hits, so nodes found through different input nodes
        // end up in the order TNodesSortFunc defines.
        Collections.sort(result, NodesSortFunc);
        
        
      return result;
    }

    /**
     * Uses the node's own value (getNodeValue) as the ID string.
     */
    protected final ArrayList id_func(TElXMLDOMNode Context, TElXMLDOMNode Value) {
        ArrayList result = null;
        TElString Str = null;

        result = null;

        Str = string_func(Value);

        if (Str != null) {
          result = id_func
          (Context, Str);
          Object[] newvar = {Str};
          SBUtils.<TElString>freeAndNil(newvar);
          Str = (TElString) newvar[0];
        }
        
        return result;
    }

    /**
     * Names the first node of List, or Context when List is empty; List must not be null.
     */
    protected final TElString local_name_func
    (TElXMLDOMNode Context, ArrayList List) {
      TElString result = null;
    
      result = new TElString();
      result.m_bIsNaN = false;

      if (List.getCount() <= 0) {
          result.m_sValue = Context.getLocalName();
      } else {
          result.m_sValue = ((TElXMLDOMNode)List.getItem(0)).getLocalName();
      }
      
      return result;
    }

    protected final TElString namespace_uri_func
    (TElXMLDOMNode Context, ArrayList List) {
        TElString result = null;
    
        result = new TElString();
        result.m_bIsNaN = false;

        if (List.getCount() <= 0) {
            result.m_sValue = Context.getNamespaceURI();
        } else {
            result.m_sValue = ((TElXMLDOMNode)List.getItem(0)).getNamespaceURI();
        }
        return result;
    }

    protected final TElString name_func
    (TElXMLDOMNode Context, ArrayList List) {
        TElString result = null;
    
        result = new TElString();
        result.m_bIsNaN = false;
        
        if (List.getCount() <= 0) {
          result.m_sValue = Context.getNodeName();
      } else {
          result.m_sValue = ((TElXMLDOMNode)List.getItem(0)).getNodeName();
      }
      return result;
    }

    /**
     * Formats a number from its sign flag, integer digits and fraction digits; NaN input gives a
     * NaN string.
     */
    protected final TElString string_func
    (TElNumber Value)
    {
        TElString result = null;
        
        result = new TElString();
    
        result.m_bIsNaN = Value.isNaN();
        
        if (result.m_bIsNaN == false) {
            // Zero becomes "0" whatever the sign flag says, so a negative zero prints without a
            // minus.
            if (Value.getReal() != 0) {
            
              if (Value.m_bIsNegatif == true) {
                result.m_sValue = "-";
              }
              // Empty integer digits are printed as "0", and fraction digits are added after a dot
              // only when present; negative with int "12" and fraction "5" gives "-12.5".
              if (SBXMLPath.elLength(Value.m_sInt) != 0) {
                result.m_sValue = result.m_sValue + Value.m_sInt;
              } else {
                result.m_sValue = result.m_sValue + "0";
              }
              if (SBXMLPath.elLength(Value.m_sFraction) != 0) {
                result.m_sValue = result.m_sValue + "." + Value.m_sFraction;
              }
            } else {
                result.m_sValue = "0";
            }
        }
        return result;
    }

    protected final TElString string_func
    (TElBoolean Value) {
        TElString result = null;
        
        result = new TElString();
    
        // The text comes from SBConstants.BooleanStrings, index 1 for true and 0 for false; NaN is
        // copied from the argument.
        result.m_sValue = SBConstants.BooleanStrings[(Value.getValue() == true) ? 1 : 0];
        result.m_bIsNaN = Value.isNaN();
        return result;
    }

    /**
     * Uses the node's own value, so the result is never NaN.
     */
    protected final TElString string_func
    (TElXMLDOMNode Value) {
        TElString result = null;
        
        result = new TElString();
    
        result.m_sValue = Value.getNodeValue();
        result.m_bIsNaN = false;
        return result;
    }

    /**
     * Only the first node counts, through SBXMLPath.nodeStringValue; an empty list gives "".
     */
    protected final TElString string_func
    (ArrayList Value) {
        TElString result = null;
        
        result = new TElString();
        
        if(Value.getCount() <= 0) {
            result.m_sValue = "";
        } else {
            result.m_sValue = SBXMLPath.nodeStringValue((TElXMLDOMNode)Value.getItem(0));
        }
        result.m_bIsNaN = false;
        return result;
    }

    /**
     * Every item must be a TElString. Values are joined in list order, and the first NaN item sets
     * the result NaN and stops the join, so the text gathered before it stays in m_sValue.
     */
    protected final TElString concat_func
    (ArrayList List) {
        TElString result = null;
        int i;
        
        result = new TElString();
    
        result.m_bIsNaN = false;
        
        for (i = 0; i <= List.getCount() - 1; i++) {
          if (((TElString)List.getItem(i)).isNaN()) {
            result.m_bIsNaN = true;
            break;
          }
          
          result.m_sValue = result.m_sValue + ((TElString)List.getItem(i)).m_sValue;
        }
        
        return result;
    }

    /**
     * Any NaN argument gives false, not NaN.
     */
    protected final TElBoolean starts_with_func
    (TElString sValue1, TElString sValue2) {
      TElBoolean result = null;
      
      result = new TElBoolean();
      result.m_bIsNaN = false;
      result.m_bValue = false;

      if (!sValue1.isNaN() && !sValue2.isNaN()) {
        // Compares the first len(sValue2) characters of sValue1 with sValue2; for "abcdef" and
        // "abc" the copy is "abc", so the result is true.
        if (system.fpc_unicodestr_compare_equal(
           SBXMLPath.xElCopy(sValue1.m_sValue, 1, SBXMLPath.elLength(sValue2.m_sValue)), sValue2.m_sValue) != 0) {
            result.m_bValue = false;
        } else {
            result.m_bValue = true;
        }
      }
      return result;
    }

    /**
     * Any NaN argument gives false, not NaN.
     */
    protected final TElBoolean contains_func
    (TElString sValue1, TElString sValue2) {
      
      TElBoolean result = null;
      
      result = new TElBoolean();
      result.m_bIsNaN = false;
      result.m_bValue = false;

      if (!sValue1.isNaN() && !sValue2.isNaN()) {
          
        // xElPos returns the 1-based position of sValue2 inside sValue1, so any result below 1
        // means not found.
        if (SBXMLPath.xElPos(sValue2.getValue(), sValue1.getValue()) < 1) {
            result.m_bValue = false;
        } else {
            result.m_bValue = true;
        }
      }
      return result;
    }

    protected final TElString substring_before_func
    (TElString sValue1, TElString sValue2)
    //substring-before("1999/04/01","/"), returns 1999
    //substring-before("1999 04 01","/"),  returns the empty string.
    {
      TElString result = null;
      int i;

      result = new TElString();
      result.m_bIsNaN = false;

      if (!sValue1.isNaN() && !sValue2.isNaN()) {
        // For "1999/04/01" and "/" the position is 5, so the first 4 characters are copied.
        if ((i = SBXMLPath.xElPos(sValue2.getValue(), sValue1.getValue())) >= 1) {
          result.m_sValue = SBXMLPath.xElCopy(sValue1.getValue(), 1, i - 1);
        }
      }
      
      return result;
    }

    /**
     * A NaN argument or a missing separator leaves the result at its default string, which is not
     * marked NaN.
     */
    protected final TElString substring_after_func
    (TElString sValue1, TElString sValue2)
    //substring-after("1999/04/01","/"), returns 04/01
    //substring-after("1999 04/01","/"), returns the empty string.
    {
      TElString result = null;
      int i;

      result = new TElString();
      result.m_bIsNaN = false;

      if (!sValue1.isNaN() && !sValue2.isNaN()) {
        if ((i = SBXMLPath.xElPos(sValue2.getValue(), sValue1.getValue())) >= 1) {
          // The copy starts just past the separator and runs to the end: position 5 + 1 = 6 with
          // length 10 - 6 + 1 = 5, which gives "04/01".
          result.m_sValue = SBXMLPath.xElCopy(sValue1.getValue(),
          i + SBXMLPath.elLength(sValue2.getValue()),
          SBXMLPath.elLength(sValue1.getValue()) - (i + SBXMLPath.elLength(sValue2.getValue())) + 1);
        }
      }
      
      return result;
    }

    /**
     * Both the start position and the length are rounded with round_func; a null or NaN length
     * means "to the end of the string".
     */
    protected final TElString substring_func
    (TElString sValue, TElNumber nValue1, TElNumber nValue2)
    //substring("12345",1.5, 2.6), returns "234"
    {
        TElString result = null;
        TElNumber i1 = null;
        TElNumber i2 = null;

        result = new TElString();
        result.m_bIsNaN = false;

        if (!sValue.isNaN() && !nValue1.isNaN()) {
            // For the existing example, round(1.5)=2 and round(2.6)=3, so the copy is 3 characters
            // from position 2.
            i1 = round_func(nValue1);
            i2 = (nValue2 != null) ? round_func(nValue2) : null;

            // With no usable length the count is len-(start-1), which reaches the last character.
            if (i2 == null || (i2 != null && i2.isNaN())) {
              result.m_sValue = SBXMLPath.xElCopy(sValue.m_sValue,
                i1.getInteger(),
                SBXMLPath.elLength(sValue.m_sValue) - (i1.getInteger() - 1));
            } else {
                result.m_sValue = SBXMLPath.xElCopy(sValue.m_sValue,
                i1.getInteger(),
                i2.getInteger());
            }

            // Both rounded temporaries are freed; freeing a null i2 is harmless because freeAndNil
            // is given a holder array.
            Object[] newvar = {i1};
            SBUtils.<TElNumber>freeAndNil(newvar);
            i1 = (TElNumber) newvar[0];
            Object[] newvar1 = {i2};
            SBUtils.<TElNumber>freeAndNil(newvar1);
            i2 = (TElNumber) newvar1[0];
        }

        return result;
    }

    /**
     * Measures sValue, or the context node's value when sValue is null or NaN; the result itself
     * is never NaN.
     */
    protected final TElNumber string_length_func
    (TElXMLDOMNode Context, TElString sValue) {
        TElNumber result = null;
        
        result = new TElNumber();
        result.m_bIsNaN = false;

        if (sValue != null && !sValue.m_bIsNaN) {
          result.setReal(SBXMLPath.elLength(sValue.m_sValue));
        } else {
            result.setReal(SBXMLPath.elLength(Context.getNodeValue()));
        }
        return result;
    }

    /**
     * Trims leading and trailing spaces and then collapses each run of spaces to a single space;
     * only ' ' is treated as whitespace.
     */
    protected final TElString normalize_space_func
    (TElXMLDOMNode Context, TElString sValue) {
      String Str = "";
      
      TElString result = null;
      int i;
      boolean bSpace;

      result = new TElString();
      result.m_bIsNaN = false;

      if ((sValue != null) && (sValue.m_bIsNaN == false)) {
        // A null or NaN argument falls back to the context node's value.
        Str = cutSpaceHead(getClass(), cutSpaceTail(getClass(), sValue.m_sValue));
      } else {
        Str = cutSpaceHead(getClass(), cutSpaceTail(getClass(), Context.getNodeValue()));
      }

      bSpace = false;
      // bSpace records that one space has just been written, so later spaces in the same run are
      // dropped; "  a   b " becomes "a b".
      for (i = 1; i<= SBXMLPath.elLength(Str); i++) {
        if (Str.charAt(i-1) != ' ') {
          if (bSpace) {
            bSpace = false;
          }
          result.m_sValue = result.m_sValue + String.valueOf((char)Str.charAt(i-1));
        } else {
          if (bSpace != true) {
            result.m_sValue = result.m_sValue + String.valueOf((char)Str.charAt(i-1));
            bSpace = true;
          }
        }
      }
      String[] newvar = {Str};
      SBUtils.releaseString(newvar);
      Str = newvar[0];
      return result;
    }

    /**
     * Maps each character of sValue1 through the first position j where it appears in sValue2 to
     * sValue3[j].
     */
    protected final TElString translate_func
    (TElString sValue1, TElString sValue2, TElString sValue3) {
      TElString result = null;
      int i, j;
      boolean bProcessed;

      result = new TElString();
      result.m_bIsNaN = false;

        for (i = 1; i <= SBXMLPath.elLength(sValue1.m_sValue); i++) {
            bProcessed = false;
            // The break after the first hit means the first occurrence in sValue2 decides the
            // mapping if a character appears there twice.
            for (j = 1; j <= SBXMLPath.elLength(sValue2.m_sValue); j++) {
              if (sValue2.m_sValue.charAt(j-1) == sValue1.m_sValue.charAt(i-1)) {
                // When sValue3 is shorter than the position, the character is dropped:
                // translate("--aaa--","abc-","ABC") gives "AAA", because '-' sits at position 4
                // and sValue3 has only 3 characters.
                if (SBXMLPath.elLength(sValue3.m_sValue) >= j) {
                  result.m_sValue = result.m_sValue + String.valueOf((char)sValue3.m_sValue.charAt(j-1));
                }
                bProcessed = true;
                break;
              }
            }
            if (!bProcessed) {
              result.m_sValue = result.m_sValue + String.valueOf((char)sValue1.m_sValue.charAt(i-1));
            }
        }
      return result;
    }

    protected final TElBoolean boolean_func
    (TElNumber Value)
    //If the argument is a number,
    //then the value true is returned if and only if that
    //number is not zero; NaN is passed through m_bIsNaN.
    {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = (Value.getReal() != 0) ? true : false;
        result.m_bIsNaN = Value.isNaN();
        return result;
    }

    protected final TElBoolean boolean_func
    (TElString Value)
    //If the argument is a string,
    //then the value true is returned if and only if a string
    //is not the empty string.
    {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = (SBXMLPath.elLength(Value.getValue()) <= 0) ? false : true;
        result.m_bIsNaN = Value.isNaN();
        return result;
    }

    protected final TElBoolean boolean_func
    (TElXMLDOMNode Value)
    //Node is converted to string;
    //the result is true if and only if its value is not empty.
    {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = (SBXMLPath.elLength(Value.getNodeValue()) <= 0) ? false : true;
        result.m_bIsNaN = false;
        return result;
    }

    protected final TElBoolean boolean_func
    (ArrayList Value)
    //If the argument is a node set,
    //then the result is true if and only if it's not empty
    {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = (Value.getCount() == 0) ? false : true;
        result.m_bIsNaN = false;
        return result;
    }

    protected final TElBoolean true_func() {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = true;
        result.m_bIsNaN = false;
        return result;
    }

    protected final TElBoolean false_func() {
        TElBoolean result = null;
        
        result = new TElBoolean();
        result.m_bValue = false;
        result.m_bIsNaN = false;
        return result;
    }

    /**
     * Looks for an xml:lang attribute on Context and, if none is there, on its direct parent only;
     * the first one found decides, with an exact, case-sensitive comparison against sValue.
     */
    protected final TElBoolean lang_func
    (TElXMLDOMNode Context, TElString sValue) {
      TElBoolean result = null;
      int i;

      result = new TElBoolean();
      result.m_bIsNaN = false;
      result.m_bValue = false;

      // The return inside the loop stops the search at the first xml:lang attribute, so the parent
      // is never checked once Context has one.
      if (Context.getAttributes() != null) {
        for (i = 0; i <= Context.getAttributes().getLength() - 1; i++) {
          if (system.fpc_unicodestr_compare_equal(Context.getAttributes().getItem_2(i).getNodeName(), "xml:lang") == 0) {
            if (system.fpc_unicodestr_compare_equal(Context.getAttributes().getItem_2(i).getNodeValue(), sValue.getValue()) != 0) {
                result.m_bValue = false;
            } else {
                result.m_bValue = true;
            }
            return result;
          }
        }
      }

      // Only one level up is searched; when neither node has the attribute, the result is false.
      if ((Context.getParentNode() != null) && (Context.getParentNode().getAttributes() != null)) {
        for (i = 0; i <= Context.getParentNode().getAttributes().getLength() - 1; i++) {
          if (system.fpc_unicodestr_compare_equal(Context.getParentNode().getAttributes().getItem_2(i).getNodeName(), "xml:lang") == 0) {
            if (system.fpc_unicodestr_compare_equal(Context.getParentNode().getAttributes().getItem_2(i).getNodeValue(), sValue.getValue()) != 0)
            {
                result.m_bValue = false;
            } else {
                result.m_bValue = true;
            }
            return result;
          }
        }
      }
      return result;
    }

    /**
     * Produces the integer digits "1" or "0" with no fraction, and carries NaN over from the
     * argument.
     */
    protected final TElNumber number_func
    (TElBoolean Value) {
        TElNumber result = null;
        
        result = new TElNumber();
        result.m_sFraction = "";
        result.m_sInt = (Value.getValue() == false) ? "0" : "1";
        result.m_bIsNaN = Value.isNaN();
        return result;
    }

    protected final TElNumber number_func
    (TElString Value)
    //A string that consists of optional whitespace followed by an optional
    //minus sign followed by a Number followed by whitespace is converted
    //to a number; any other string is converted to NaN
    {
        String Str = "";
        
        TElNumber result = null;
        TElXPathNode Node = null;

        result = new TElNumber();

        result.m_bIsNaN = Value.m_bIsNaN;

        if(!result.m_bIsNaN) {
            // Leading and trailing spaces are trimmed before parsing, so " -3.25 " is read as
            // "-3.25".
            Str = cutSpaceTail(getClass(), cutSpaceHead(getClass(), Value.getValue()));

            if (Str != null && Str.length() != 0) {
              // A leading minus only sets the sign flag, and the digits after it go to the number
              // parser; " -3.25 " becomes negative with "3.25" parsed.
              if (Str.charAt(0) == '-') {
                result.m_bIsNegatif = true;
                Str = SBXMLPath.xElCopy(
                Str, 2, SBXMLPath.elLength(Str) - 1);
              }
              
              // TElNumberNode.createNode parses the digits; a null return means the text is not a
              // number, and the result is marked NaN.
              Node = TElNumberNode.createNode(TElNumberNode.class, Str, null);

              if (Node != null) {
                result.m_sInt = ((TElNumberNode)Node).Number.m_sInt;
                result.m_sFraction = ((TElNumberNode)Node).Number.m_sFraction;
                Object[] newvar = {Node};
                SBUtils.<TElXPathNode>freeAndNil(newvar);
                Node = (TElXPathNode) newvar[0];
              } else {
                result.m_bIsNaN = true;
              }
              String[] newvar1 = {Str};
              SBUtils.releaseString(newvar1);
              Str = newvar1[0];
            } else {
                // A string that is empty after trimming gives integer digits "0" rather than NaN.
                result.m_sInt = "0";
            }
        }
        return result;
    }

    /**
     * Goes through the node's string value; the temporary TElString is freed after parsing.
     */
    protected final TElNumber number_func
    (TElXMLDOMNode Value)
    {
        TElNumber result = null;
        TElString Str = null;

        Str = this.string_func(Value);
        result = this.number_func(Str);
        Object[] newvar = {Str};
        SBUtils.<TElString>freeAndNil(newvar);
        Str = (TElString) newvar[0];
        return result;
    }

    protected final TElNumber number_func
    (ArrayList Value) {
        TElNumber result = null;
        TElString Str = null;

        Str = this.string_func(Value);
        result = this.number_func(Str);
        Object[] newvar = {Str};
        SBUtils.<TElString>freeAndNil(newvar);
        Str = (TElString) newvar[0];
        return result;
    }

    /**
     * Adds the numeric values of all nodes, starting from 0.0, so an empty list gives 0; the first
     * node that converts to NaN makes the whole sum NaN and stops the loop.
     */
    protected final TElNumber sum_func
    (ArrayList List) {
      TElNumber result = null;
      int i;
      TElNumber Number = null;
      
      result = new TElNumber();
      result.m_bIsNaN = false;
      result.setReal(0.0);

      for (i = 0; i<= List.getCount() - 1; i++) {
        Number = this.number_func((TElXMLDOMNode)List.getItem(i));
    
        // The NaN temporary is freed before the break, so no converted number is left behind.
        if (Number.m_bIsNaN) {
          result.m_bIsNaN = true;
          Object[] newvar = {Number};
          SBUtils.<TElNumber>freeAndNil(newvar);
          Number = (TElNumber) newvar[0];
          break;
        }
        
        result.setReal((double)Number.getReal() + result.getReal());
        Object[] newvar = {Number};
        SBUtils.<TElNumber>freeAndNil(newvar);
        Number = (TElNumber) newvar[0];
      }
    
      return result;
    }

    /**
     * Values that are already integers pass through unchanged. Non-integers use getInteger() when
     * positive and getInteger()-1 when negative, so -2.5 gives -3 provided getInteger returns -2
     * for it.
     */
    protected final TElNumber floor_func
    (TElNumber nValue)
    //The greatest (closest to positive infinity) number that is not greater
    //than the argument and that is an integer
    {
        TElNumber result = null;
        
        result = new TElNumber();
        result.m_bIsNaN = nValue.m_bIsNaN;
        
        if (result.m_bIsNaN == false) {
            // NaN is copied into the result and skips all arithmetic.
            if (nValue.isInteger() == false) {
              if (nValue.m_bIsNegatif == false) {
                result.setReal(nValue.getInteger());
              } else {
                result.setReal(nValue.getInteger() - 1);
              }
            } else {
                result.setReal(nValue.getReal());
            }
        }
        
        return result;
    }

    protected final TElNumber ceiling_func
    (TElNumber nValue)
    //The smallest (closest to negative infinity) number that is not
    //less than the argument and that is an integer
    {
        TElNumber result = null;
        
        result = new TElNumber();
        result.m_bIsNaN = nValue.m_bIsNaN;
        
        if (result.m_bIsNaN == false) {
            if (nValue.isInteger() == false) {
              if (nValue.m_bIsNegatif == false) {
                result.setReal(nValue.getInteger() + 1);
              } else {
                result.setReal(nValue.getInteger());
              }
            } else {
                result.setReal(nValue.getReal());
            }
        }
        return result;
    }

    /**
     * Halves are rounded toward positive infinity, and NaN passes through.
     */
    protected final TElNumber round_func
    (TElNumber nValue)
    //round(1.5) returns 2
    //round(2.5) returns 3
    //round(-1.5) returns -1
    {
        TElNumber result = null;
        
        result = new TElNumber();
        result.m_bIsNaN = nValue.m_bIsNaN;
        
        if (result.m_bIsNaN == false) {
            if (nValue.m_bIsNegatif == false) {

              // Positive values go up when the fraction is at least .5: for 2.5 with integer part
              // 2, 2 + 0.5 <= 2.5 holds, which gives 3.
              if (nValue.getInteger() + 0.5F <= nValue.getReal()) {
                result.setReal(nValue.getInteger() + 1);
              } else {
                result.setReal(nValue.getInteger());
              }
            } else {

              // Negative values go down only when the fraction is beyond .5: for -1.5 with integer
              // part -1, -1 - 0.5 > -1.5 is false, which gives -1.
              if (nValue.getInteger() - 0.5F > nValue.getReal()) {
                result.setReal(nValue.getInteger() - 1);
              } else {
                result.setReal(nValue.getInteger());
              }
            }
        }
        return result;
    }

  /**
   * The XPath object this node belongs to; Destroy clears this reference without freeing the
   * object.
   */
  protected TElXPath m_XPath;
  /**
   * Type code that selects the branch taken in getResultList, getResultNumber, getResultBoolean
   * and getResultString; the codes are listed in those switches.
   */
  protected short m_iNodeType;
  /**
   * Child nodes owned by this node; Destroy frees each of them and then the list.
   */
  protected ArrayList m_listChields;

  /**
   * Starts with type 1, which none of the evaluation switches handle, so getResult throws until a
   * subclass sets a known type.
   */
  public TElXPathNode
(TElXPath XPath) {
  m_XPath = XPath;
  m_iNodeType = 1;
  m_listChields = new ArrayList();
}

  /**
   * Children are freed before the list that holds them, and super.Destroy runs last.
   */
  @Override
  public void Destroy
() {
  int i;
  for (i = 0; m_listChields.getCount() > i; i++) {
      destroyNode(getClass(), (TElXPathNode)m_listChields.getItem(i));
  }
  {
      Object[] temp0 = { m_listChields };
      SBUtils.<ArrayList>freeAndNil(temp0);
      m_listChields = (ArrayList)temp0[0];
  }
  m_XPath = null;
  super.Destroy();
}

   /**
    * Frees Node through freeAndNil and does nothing for null; only the local parameter is cleared,
    * so the caller's own reference still points to the freed node.
    */
   public static void destroyNode
(Class<? extends TElXPathNode> c, TElXPathNode Node) {
    if (Node != null)
    {
      Object[] newvar = {Node};
      SBUtils.<TElXPathNode>freeAndNil(newvar);
      Node = (TElXPathNode) newvar[0];
    }
  }
  
  /**
   * Returns a node list for the node-set types (2, 3, 4, 5, 6, 8) by calling the subclass
   * getResList; any other type except 20 returns null.
   */
  public final ArrayList getResultList(ArrayList List)
  {
    ArrayList result;
    int resultType = 0;

    TElBoolean resultBoolean;
    TElNumber resultNumber;
    TElString resultString;
    result = null;
    resultString = null; resultBoolean = null; resultNumber = null;
    switch (m_iNodeType)
    {
      //Union expression
      case 2:
        result = (((TElUnionExprNode)this).getResList(List));
      break;

      //Path expression
      case 3:
        result = 
        (((TElPathExprNode)this).getResList(List));
      break;

      //Filter expression
      case 4:
        result = 
          (((TElFilterExprNode)this).getResList(List));
      break;

      //Absolute location path
      case 5:
        result = 
        ((TElAbsoluteLocationPathNode)this).getResList(List);
      break;

      //Relative location path
      case 6:
        result = ((TElRelativeLocationPathNode)this).getResList(List);
      break;

      //Predicate
      case 8:
        result = 
        ((TElPredicateNode)this).getResList(List);
      break;

      //Function call
      case 20:
        // Function calls are run through getResult with the first list item as context, so List
        // must not be empty for type 20.
        int[] newvarType = {resultType};
        ArrayList[] newvarList = {result};
        TElBoolean[] newvarBoolean = {resultBoolean};
        TElNumber[] newvarNumber = {resultNumber};
        TElString[] newvarString = {resultString};
        ((TElFunctionCallNode)this).getResult
            ((TElXMLDOMNode)List.getItem(0), List, 
            newvarType, newvarList, 
            newvarBoolean, newvarNumber, newvarString);
        resultType = newvarType[0];
        result = newvarList[0];
        resultBoolean = newvarBoolean[0];
        resultNumber = newvarNumber[0];
        resultString = newvarString[0];
          // Only the list output is kept; a boolean, number or string result produced by the
          // function is freed and lost.
          if (resultBoolean != null)
          {
            Object[] newvar2 = {resultBoolean};
            SBUtils.<TElBoolean>freeAndNil(newvar2);
            resultBoolean = (TElBoolean) newvar2[0];
          }
          if (resultNumber != null)
          {
            Object[] newvar1 = {resultNumber};
            SBUtils.<TElNumber>freeAndNil(newvar1);
            resultNumber = (TElNumber) newvar1[0];
          }
          if (resultString != null)
          {
            Object[] newvar = {resultString};
            SBUtils.<TElString>freeAndNil(newvar);
            resultString = (TElString) newvar[0];
          }
      break;

      default:
      break;
    }
    return result;
  }

  //Only for Numeric expressions
  public final TElNumber getResultNumber
  (TElXMLDOMNode Context, ArrayList List)
  {
    // Types 13, 14, 15 and 19 compute a number directly; the other listed types are evaluated
    // through getResult and then converted, and anything left null comes back as a NaN number.
    TElNumber result;
    int resultType;
    //TList not used if result type - Number/String/Boolean
    ArrayList resultList;
    TElBoolean resultBoolean;
    TElString resultString;
    result = null;
    resultBoolean = null; resultString = null; resultList = null;
    resultType = 0;
    result = null;
    switch (m_iNodeType)
    {
      //Additive expression
      case 13:
        result = 
        ((TElAdditiveExprNode)this).getResNumber
          (Context, List);
      return result;

      //Multiplicative expression
      case 14:
        result = 
        ((TElMultiplicativeExprNode)this).getResNumber
          (Context, List);
      return result;

      //Unary expression
      case 15:
        result = 
          (((TElUnaryExprNode)this).getResNumber
          (Context, List));
      return result;

      //Number literal
      case 19:
        result = ((TElNumberNode)this).getResNumber();
      return result;

      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 18:
      case 20:
        // getResult writes a number result straight into result (iType 2), so that case needs no
        // conversion below.
        result = null; resultBoolean = null; resultString = null; resultList = null;
        //Calculate expression and get its result
        int[] newvarType = {resultType};
        ArrayList[] newvarList = {resultList};
        TElBoolean[] newvarBoolean = {resultBoolean};
        TElNumber[] newvarNumber = {result};
        TElString[] newvarString = {resultString};
        getResult
        (Context, List, newvarType, newvarList, newvarBoolean, newvarNumber, newvarString);
        resultType = newvarType[0];
        resultList = newvarList[0];
        resultBoolean = newvarBoolean[0];
        result = newvarNumber[0];
        resultString = newvarString[0];
        // iType codes follow getResult: 0 list, 1 boolean, 2 number, 3 string; each converted
        // temporary is freed once the number is built.
        switch (resultType)
        {
          //List result
          case 0:
          // A missing output of the reported type becomes NaN rather than null.
          if (resultList == null)
          {
            result = new TElNumber();
            result.m_bIsNaN = true;
          }
          else
          {
            result = number_func
            (resultList);
            Object[] newvar1 = {resultList};
            SBUtils.<ArrayList>freeAndNil(newvar1);
            resultList = (ArrayList) newvar1[0];
          }
          break;

          //Boolean result
          case 1:
          if (resultBoolean == null)
          {
            result = new TElNumber();
            result.m_bIsNaN = true;
          }
          else
          {
            result = number_func
            (resultBoolean);
            Object[] newvar2 = {resultBoolean};
            SBUtils.<TElBoolean>freeAndNil(newvar2);
            resultBoolean = (TElBoolean) newvar2[0];
          }
          break;

          //String result
          case 3:
          if (resultString == null)
          {
            result = new TElNumber();
            result.m_bIsNaN = true;
          }
          else
          {
            result = number_func
            (resultString);
            Object[] newvar3 = {resultString};
            SBUtils.<TElString>freeAndNil(newvar3);
            resultString = (TElString) newvar3[0];
          }
          break;
        }
      break;
    }

    // Guarantees a non-null result, so callers never have to check for null.
    if (result == null)
    {
      result = new TElNumber();
      result.m_bIsNaN = true;
    }
    return result;
  }

  public final TElBoolean getResultBoolean
  (TElXMLDOMNode Context, ArrayList List)
  {
    // Types 9 to 12 compute a boolean directly; the other listed types are evaluated through
    // getResult, and a node list, number or string is converted with the matching boolean_func.
    TElBoolean result;
    int resultType;
    //TList not used if result type - Number/String/Boolean
    ArrayList resultList;
    TElNumber resultNumber;
    TElString resultString;
    result = null;
    resultNumber = null; resultString = null; resultList = null;
    resultType = 0;
    result = null;
    switch (m_iNodeType)
    {
      //Or expression
      case 9:
        result = ((TElOrExprNode)this).getResBoolean
          (Context, List);
      return result;

      //And expression
      case 10:
        result = ((TElAndExprNode)this).getResBoolean
          (Context, List);
      return result;

      //Equality expression
      case 11:
        result = ((TElEqualityExprNode)this).getResBoolean
          (Context, List);
      return result;

      //Relational expression
      case 12:
        result = ((TElRelationalExprNode)this).getResBoolean
          (Context, List);
      return result;

      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 13:
      case 14:
      case 15:
      case 18:
      case 19:
      case 20:
        result = null; resultNumber = null; resultString = null; resultList = null;
        //Calculate expression and get its result
        int[] newvarType = {resultType};
        ArrayList[] newvarList = {resultList};
        TElBoolean[] newvarBoolean = {result};
        TElNumber[] newvarNumber = {resultNumber};
        TElString[] newvarString = {resultString};
        getResult
        (Context, List, newvarType, newvarList, newvarBoolean, newvarNumber, newvarString);
        resultType = newvarType[0];
        resultList = newvarList[0];
        result = newvarBoolean[0];
        resultNumber = newvarNumber[0];
        resultString = newvarString[0];
        // A boolean result (iType 1) already sits in result; the other kinds are converted, and
        // the temporary is freed.
        switch (resultType)
        {
          //List result
          case 0:
          if (resultList != null)
          {
            result = boolean_func
            (resultList);
            Object[] newvar2 = {resultList};
            SBUtils.<ArrayList>freeAndNil(newvar2);
            resultList = (ArrayList) newvar2[0];
          }
          else
          {
            result = new TElBoolean();
            result.m_bIsNaN = true;
          }
          break;

          //Number result
          case 2:
          if (resultNumber != null)
          {
            result = boolean_func
            (resultNumber);
            Object[] newvar1 = {resultNumber};
            SBUtils.<TElNumber>freeAndNil(newvar1);
            resultNumber = (TElNumber) newvar1[0];
          }
          else
          {
            result = new TElBoolean();
            result.m_bIsNaN = true;
          }
          break;

          //String result
          case 3:
          if (resultString != null)
          {
            result = boolean_func
            (resultString);
            Object[] newvar3 = {resultString};
            SBUtils.<TElString>freeAndNil(newvar3);
            resultString = (TElString) newvar3[0];
          }
            else
          {
            result = new TElBoolean();
            result.m_bIsNaN = true;
          }
          break;
        }
      break;
    }
    // Falls back to a NaN boolean so that the return value is never null.
    if (result == null)
    {
      result = new TElBoolean();
      result.m_bIsNaN = true;
    }
    return result;
  }

  public final TElString getResultString
    (TElXMLDOMNode Context, ArrayList List) {
    // Only a literal (type 18) builds its string directly; the other listed types are evaluated
    // through getResult and converted, and anything left null becomes a NaN string.
    TElString result;
    int resultType;
    //TList not used if result type - Number/String/Boolean
    ArrayList resultList;
    TElNumber resultNumber;
    TElBoolean resultBoolean;
    result = null;
    resultNumber = null; resultBoolean = null; resultList = null;
    resultType = 0;
    result = null;
    switch (m_iNodeType)
    {
      //Literal
      case 18:
        result = new TElString();
        result.m_bIsNaN = false;
        // The literal text was stored in sLiteral on the TElLiteralNode when the tree was built.
        result.m_sValue = ((TElLiteralNode)this).sLiteral;
      return result;

      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 19:
      case 20:
        result = null; resultBoolean = null; resultNumber = null; resultList = null;
        //Calculate expression and get its result
        int[] newvarType = {resultType};
        ArrayList[] newvarList = {resultList};
        TElBoolean[] newvarBoolean = {resultBoolean};
        TElNumber[] newvarNumber = {resultNumber};
        TElString[] newvarString = {result};
        getResult
        (Context, List, newvarType, newvarList, newvarBoolean, newvarNumber, newvarString);
        resultType = newvarType[0];
        resultList = newvarList[0];
        resultBoolean = newvarBoolean[0];
        resultNumber = newvarNumber[0];
        result = newvarString[0];
        // A string result (iType 3) is already in result; a node list gives the string value of
        // its first node, and numbers and booleans are formatted.
        switch (resultType)
        {
          //List result
          case 0:
          if (resultList == null)
          {
            result = new TElString();
            result.m_bIsNaN = true;
          }
          else
          {
            result = string_func
            (resultList);
            Object[] newvar2 = {resultList};
            SBUtils.<ArrayList>freeAndNil(newvar2);
            resultList = (ArrayList) newvar2[0];
          }
          break;

          //Number result
          case 2:
          if (resultNumber == null)
          {
            result = new TElString();
            result.m_bIsNaN = true;
          }
          else
          {
            result = string_func
            (resultNumber);
            Object[] newvar = {resultNumber};
            SBUtils.<TElNumber>freeAndNil(newvar);
            resultNumber = (TElNumber) newvar[0];
          }
          break;

          //Boolean result
          case 1:
          if (resultBoolean == null)
          {
            result = new TElString();
            result.m_bIsNaN = true;
          }
          else
          {
            result = string_func
            (resultBoolean);
            Object[] newvar1 = {resultBoolean};
            SBUtils.<TElBoolean>freeAndNil(newvar1);
            resultBoolean = (TElBoolean) newvar1[0];
          }
          break;
        }
      break;
    }
    if (result == null)
    {
      result = new TElString();
      result.m_bIsNaN = true;
    }
    return result;
  }

  /**
   * Evaluates this node once and reports the kind of result through iType[0] (0 list, 1 boolean, 2
   * number, 3 string) plus the matching output slot; the caller frees whichever output was filled.
   */
  public final void getResult
  (TElXMLDOMNode Context, ArrayList InList, int[] iType,
  ArrayList[] List, TElBoolean[] Boolean, 
  TElNumber[] Number, TElString[] sString)
  {
     ArrayList LocalList;
     LocalList = null;

     // All outputs are cleared first, so exactly the slot matching iType is non-null after a typed
     // branch.
     List[0] = null; Boolean[0] = null; Number[0] = null;
     sString[0] = null;
     iType[0] = -1;

     // Function-call and variable-reference nodes fill the outputs themselves; the other branches
     // call the typed getters, which in turn call back here only for types they do not handle
     // directly.
     switch (m_iNodeType)
     {
       //Function call
       case 20:
         ((TElFunctionCallNode)this).getResultLocal
         (Context, InList, iType, List, Boolean, Number, sString);
       break;

       //Boolean results
       case 9:
       case 10:
       case 11:
       case 12:
         iType[0] = 1;
         Boolean[0] = getResultBoolean
         ((Context), InList);
       break;

       //Numeric expression
       case 13:
       case 14:
       case 15:
       case 19:
         iType[0] = 2;
         Number[0] = getResultNumber
         ((Context), InList);
       break;

       //Variable reference
       case 17:
         ((TElVariableReferenceNode)this).getResultLocal
         (Context, InList, iType, List, Boolean, Number, sString);
       break;

       //String expressions
       case 18:
         iType[0] = 3;
         sString[0] = getResultString
          ((Context), List[0]);
       break;

       //Node-set expressions
       case 2:
       case 3:
       case 4:
       case 5:
       case 6:
         // Node-set expressions are evaluated with a one-item list holding Context as the starting
         // set.
         iType[0] = 0;
         LocalList = new ArrayList();
         LocalList.add(Context);
         List[0] = getResultList
         (LocalList);
         // Only the wrapper list is freed; Context and the result list are not touched.
         Object[] newvar = {LocalList};
         SBUtils.<ArrayList>freeAndNil(newvar);
         LocalList = (ArrayList) newvar[0];
       break;
       //if cannot determine type
       default:
         // Any type code not listed above, including the constructor's default 1, ends in an
         // EElXMLPathError.
         throw new EElXMLPathError
         (725082, "Invalid node type");
     }
  } 

  /**
   * Leaves every field at its Java default: m_iNodeType is 0 and m_listChields is null until set.
   */
  public TElXPathNode() {}
}
