/*
 * Applies a list of XPath filter items to a DOM selection as the XPath Filter 2.0 signature
 * transform does. Each item's expression is evaluated against the whole document, and its node set
 * intersects, subtracts from or unions with the running selection, in item order. The selection is
 * held in two node sets that the static helpers share. In SelectedNodes, a node that is not in
 * ExpandedNodes stands for its entire subtree. A node in ExpandedNodes has its attributes and
 * children listed individually after it. The transformData overloads seed the selection and run
 * internalTransformData, then strip document-level and placeholder nodes, pair each remaining node
 * with a reference node, and clone the result into the inherited output list.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMDocumentType;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TSBXPathCustomFunctionEvent;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Instances own their filter items and their parent namespace map. Destroy and clear free both,
 * and delete frees the item it removes.
 */
public class TElXMLXPathFilter2Transform extends TElXMLTransform {
   /**
    * Filter items, applied in list order by internalTransformData. Because delete, clear and
    * Destroy free them, an item passed to add belongs to this transform from then on.
    */
   protected ArrayList FItems;
   /**
    * Set just before one item's XPath is evaluated and cleared just after it. This is how
    * handleCustomFunction finds the element that here() must return.
    */
   protected TElXMLXPathFilterItem FCurrentItem;
   /**
    * Namespace declarations in scope at the transform element, gathered by loadFromXML. Each
    * item's XPath consults them after the item's own map, and clear replaces the map with an empty
    * one.
    */
   protected TElXMLNamespaceMap FParentNamespaceMap;

   // Resolves the XPath here() function to the XML element of the filter item being evaluated.
   protected final void handleCustomFunction(TObject Sender, String FunctionName, ArrayList[] List) {
      // Any other function name returns without touching List. List is a one-slot out-parameter,
      // and slot 0 receives a fresh list that holds the current item's XML element.
      if(system.fpc_unicodestr_compare_equal(FunctionName, "here") == 0) {
         if(this.FCurrentItem != null && this.FCurrentItem.getXMLElement() != null) {
            List[0] = new ArrayList();
            List[0].add(this.FCurrentItem.getXMLElement());
         } else {
            // Reached when no item is being evaluated, or when the item has no bound element, such
            // as an item that neither loadFromXML nor saveToXML has bound.
            throw new EElXMLTransformError(725513, "Context required for here() function (XPath Filter 2.0 transform is not saved).");
         }
      }

   }

   /**
    * Runs every filter item in turn over the selection, updating SelectedNodes and ExpandedNodes
    * in place; the caller reads the result from them. RootNode is the context from which each
    * XPath expression is evaluated, so an item sees the whole document and not only the selection.
    */
   protected final void internalTransformData(TElXMLDOMNode RootNode, TElXMLNodeSet SelectedNodes, TElXMLNodeSet ExpandedNodes) {
      try {
         // The state object lets the static helpers read and change the same two sets.
         TSBXMLTransformInternalTransformDataVars state = new TSBXMLTransformInternalTransformDataVars();
         TElXMLXPathFilterItem Item = null;
         TElXMLNodeSet NodeSet = null;
         TElXMLNamespaceMap NSMap = null;
         int j = 0;
         int k = 0;
         state.ExpandedNodes = ExpandedNodes;
         state.SelectedNodes = SelectedNodes;
         int lastItem = this.FItems.getCount() - 1;

         for(int i = 0; i <= lastItem; ++i) {
            Item = (TElXMLXPathFilterItem)this.FItems.getItem(i);
            // Set before selectNodes so that a here() call inside this item's expression resolves
            // to this item's element.
            this.FCurrentItem = Item;
            NSMap = new TElXMLNamespaceMap();

            try {
               // The item's own declarations are added first, then those collected from the
               // transform element and its ancestors.
               NSMap.add(Item.getNamespaceMap(), true);
               NSMap.add(this.FParentNamespaceMap, false);
               // Class.forName declares a checked exception; the outer catch passes it on
               // unchanged through rethrow.
               NodeSet = SBXMLTransform.selectNodes(RootNode, Item.getXPath(), NSMap, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction", new Class[]{TObject.class, String.class, Class.forName("[LObnoRix.Base.ArrayList;")}));
            } finally {
               // The temporary map is freed even if selectNodes throws. freeAndNil receives it
               // through a one-element array, and whatever that slot holds afterwards is copied
               // back to the local.
               Object[] holder = new Object[]{NSMap};
               SBUtils.freeAndNil(holder);
               NSMap = (TElXMLNamespaceMap)holder[0];
            }

            this.FCurrentItem = null;
            if(NodeSet != null) {
               try {
                  switch(Item.getFilter()) {
                  case SBXMLTransform.xfIntersect:
                     // intersect: drop selected nodes that are not inside the node set
                     j = 0;
                     while(state.SelectedNodes.getCount() > j) {
                        // A node survives if it, or any ancestor, is in the node set, because a
                        // surviving ancestor brings in its whole subtree. Otherwise the node is
                        // replaced by its parts. An unexpanded node first gets its attributes and
                        // children inserted right after it, and the node itself is then deleted.
                        if(!NodeSet.hasNode(state.SelectedNodes.getNode(j)) && !checkParentInSet(state, NodeSet, state.SelectedNodes.getNode(j).getParentNode())) {
                           k = state.ExpandedNodes.indexOf(state.SelectedNodes.getNode(j));
                           if(k < 0) {
                              expandNode(state, state.SelectedNodes.getNode(j), false);
                           } else {
                              // An expanded node's parts are already listed individually, so only
                              // its expanded mark is dropped.
                              state.ExpandedNodes.delete(k);
                           }

                           state.SelectedNodes.delete(j);
                           // j is not advanced, so the entry that moved into slot j, usually the
                           // first part just inserted, is tested next. Example: the selection is
                           // [doc] and the set holds only B under root A. doc is replaced by A, A
                           // by its attributes and children, and so on down each branch, until B
                           // is the only entry left, standing for its subtree.
                           continue;
                        }

                        ++j;
                     }
                     break;
                  case SBXMLTransform.xfSubtract:
                     // subtract: remove the node set's nodes from the selection
                     for(j = 0; j <= NodeSet.getCount() - 1; ++j) {
                        k = state.SelectedNodes.indexOf(NodeSet.getNode(j));
                        // A node absent from the selection may still be covered by a selected,
                        // unexpanded ancestor. checkAndExpandParent expands every level from that
                        // ancestor down to the node's parent, so the node gets its own entry and
                        // can be deleted. Example: selection [A], subtracting A's child B. A is
                        // expanded and marked, B is inserted after A's attributes, and then B is
                        // deleted.
                        if(k < 0 && checkAndExpandParent(state, NodeSet.getNode(j).getParentNode())) {
                           k = state.SelectedNodes.indexOf(NodeSet.getNode(j));
                        }

                        // Deleting an unexpanded node drops its whole implied subtree. An expanded
                        // node also leaves its individually listed descendants behind, and
                        // deleteExpandedNodes removes those.
                        if(k >= 0) {
                           state.SelectedNodes.delete(k);
                           k = state.ExpandedNodes.indexOf(NodeSet.getNode(j));
                           if(k >= 0) {
                              state.ExpandedNodes.delete(k);
                              deleteExpandedNodes(state, NodeSet.getNode(j));
                           }
                        }
                     }
                     break;
                  case SBXMLTransform.xfUnion:
                     // union: add the node set's nodes that are not yet covered by the selection
                     for(j = 0; j <= NodeSet.getCount() - 1; ++j) {
                        // A node is skipped if it is already selected, or if checkParent finds a
                        // selected, unexpanded ancestor whose subtree already includes it.
                        // Otherwise it is inserted right after the nearest selected preceding
                        // sibling of the node or of one of its ancestors. If getPreviousNodeIndex
                        // returns -1, it goes at index 0.
                        if(!state.SelectedNodes.hasNode(NodeSet.getNode(j)) && !checkParent(state, NodeSet.getNode(j).getParentNode())) {
                           state.SelectedNodes.insert(getPreviousNodeIndex(state, NodeSet.getNode(j)) + 1, NodeSet.getNode(j));
                        }
                     }
                     break;
                  default:
                     break;
                  }
               } finally {
                  Object[] holder = new Object[]{NodeSet};
                  SBUtils.freeAndNil(holder);
                  NodeSet = (TElXMLNodeSet)holder[0];
               }
            } else if(Item.getFilter() == SBXMLTransform.xfIntersect) {
               state.SelectedNodes.clear();
               state.ExpandedNodes.clear();
            }
         }
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, leaves this method unchanged and unwrapped.
         throw rethrow(thrown);
      }

   }

   /**
    * Spells T out in SelectedNodes by inserting its attributes (for an element, node type 1) and
    * then its children directly after T, in document order. k starts at T's index and moves
    * forward with each insert. If T has no parts, k stays -1 and nothing is inserted. MarkExpanded
    * adds T to ExpandedNodes so T stays selected without implying its subtree; with false, the
    * caller deletes T itself.
    */
   public static final void expandNode(TSBXMLTransformInternalTransformDataVars state, TElXMLDOMNode T, boolean MarkExpanded) {
      int k = 0;
      k = -1;
      if(T.getNodeType() == 1 && T.getAttributes() != null && ((ArrayList)T.getAttributes()).getCount() > 0) {
         k = state.SelectedNodes.indexOf(T);
         if(MarkExpanded) {
            state.ExpandedNodes.add(T);
         }

         int lastAttr = ((ArrayList)T.getAttributes()).getCount() - 1;
         for(int i = 0; i <= lastAttr; ++i) {
            ++k;
            state.SelectedNodes.insert(k, T.getAttributes().getItem(i));
         }
      }

      // Without attributes, k is still -1, so T's index is looked up here. With attributes, k
      // already points at the last attribute inserted, and the children follow it.
      if(T.getFirstChild() != null && k < 0) {
         k = state.SelectedNodes.indexOf(T);
         if(MarkExpanded) {
            state.ExpandedNodes.add(T);
         }
      }

      for(TElXMLDOMNode child = T.getFirstChild(); child != null; child = child.getNextSibling()) {
         ++k;
         state.SelectedNodes.insert(k, child);
      }

   }

   /**
    * Removes every listed attribute and child of T from both sets. It recurses into each one that
    * was itself expanded, so an expanded subtree is cleared down to its deepest listed part.
    * Entries of unexpanded nodes carry their subtrees implicitly, so nothing below them needs
    * removal. T itself is left to the caller.
    */
   public static final void deleteExpandedNodes(TSBXMLTransformInternalTransformDataVars state, TElXMLDOMNode T) {
      int k = 0;
      if(T.getNodeType() == 1 && T.getAttributes() != null && ((ArrayList)T.getAttributes()).getCount() > 0) {
         int lastAttr = ((ArrayList)T.getAttributes()).getCount() - 1;
         for(int i = 0; i <= lastAttr; ++i) {
            k = state.SelectedNodes.indexOf(T.getAttributes().getItem(i));
            if(k >= 0) {
               state.SelectedNodes.delete(k);
            }

            k = state.ExpandedNodes.indexOf(T.getAttributes().getItem(i));
            if(k >= 0) {
               state.ExpandedNodes.delete(k);
               deleteExpandedNodes(state, T.getAttributes().getItem(i));
            }
         }
      }

      for(TElXMLDOMNode child = T.getFirstChild(); child != null; child = child.getNextSibling()) {
         k = state.SelectedNodes.indexOf(child);
         if(k >= 0) {
            state.SelectedNodes.delete(k);
         }

         k = state.ExpandedNodes.indexOf(child);
         if(k >= 0) {
            state.ExpandedNodes.delete(k);
            deleteExpandedNodes(state, child);
         }
      }

   }

   /**
    * Walks up from T through unselected ancestors to the first selected one. It returns true if
    * that ancestor is unexpanded, meaning its implied subtree already covers what lies below. An
    * expanded ancestor, or running past the top (null), gives false. Example: A is selected and
    * unexpanded, so checkParent on B's parent A is true and union skips B.
    */
   public static final boolean checkParent(TSBXMLTransformInternalTransformDataVars state, TElXMLDOMNode T) {
      boolean result = false;
      result = false;
      if(T != null) {
         if(!state.SelectedNodes.hasNode(T)) {
            result = checkParent(state, T.getParentNode());
         } else if(!state.ExpandedNodes.hasNode(T)) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Returns true if T or any of its ancestors is in NodeSet. Running past the top with a null T
    * gives false.
    */
   public static final boolean checkParentInSet(TSBXMLTransformInternalTransformDataVars state, TElXMLNodeSet NodeSet, TElXMLDOMNode T) {
      boolean result = false;
      result = false;
      if(T != null) {
         if(!NodeSet.hasNode(T)) {
            result = checkParentInSet(state, NodeSet, T.getParentNode());
         } else {
            result = true;
         }
      }

      return result;
   }

   /**
    * Finds the nearest selected ancestor at or above T and expands it if it is unexpanded. As the
    * recursion unwinds, each level below it down to T is expanded in turn, since the level above
    * has just inserted it. Returns true once T is expanded this way. Returns false if nothing
    * above is selected, or if the nearest selected node is already expanded, because then a
    * missing part is not covered at all.
    */
   public static final boolean checkAndExpandParent(TSBXMLTransformInternalTransformDataVars state, TElXMLDOMNode T) {
      boolean result = false;
      result = false;
      if(T != null) {
         if(!state.SelectedNodes.hasNode(T)) {
            result = checkAndExpandParent(state, T.getParentNode());
            if(!result) {
               // No covering ancestor was found higher up, so T is left unselected and is not
               // expanded.
               return result;
            }
         }

         if(!state.ExpandedNodes.hasNode(T)) {
            expandNode(state, T, true);
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Scans T's preceding siblings from nearest to farthest and returns the index of the first one
    * found in SelectedNodes. If none is selected, it repeats the scan with the parent's preceding
    * siblings, and so on upward. It returns -1 once it passes the top or when T is null.
    */
   public static final int getPreviousNodeIndex(TSBXMLTransformInternalTransformDataVars state, TElXMLDOMNode T) {
      int result = 0;
      result = -1;
      if(T == null) {
         return result;
      } else {
         while(T.getPreviousSibling() != null) {
            result = state.SelectedNodes.indexOf(T.getPreviousSibling());
            if(result >= 0) {
               return result;
            }

            T = T.getPreviousSibling();
         }

         result = getPreviousNodeIndex(state, T.getParentNode());
         return result;
      }
   }

   /**
    * Clones the final selection into subtrees appended under a single root in NodeList[0],
    * recording each subtree's reference node in ReferenceNodeList[0]. Both are one-element holders
    * so the method can create or resize what the caller keeps. New references are appended after
    * any that already exist.
    */
   protected final void convertNodesToListInternal(TElXMLNodeSet Nodes, TElXMLNodeSet ExpandedNodes, TElXMLDOMNode[] ReferenceNodes, TElXMLDOMNodeList[] NodeList, TElXMLDOMNode[][] ReferenceNodeList) {
      TSBXMLTransformConvertNodesToListInternalVars state = new TSBXMLTransformConvertNodesToListInternalVars();
      TElXMLDOMNode Root = null;
      TElXMLDOMNode Node = null;
      int k = 0;
      state.Nodes = Nodes;
      state.ExpandedNodes = ExpandedNodes;
      if(state.Nodes != null && state.Nodes.getCount() > 0) {
         // k starts after the existing references. The array is grown to fit every node and later
         // cut back to the number actually appended.
         k = ReferenceNodeList[0] != null ? ReferenceNodeList[0].length : 0;
         SBXMLTransform.setLength(ReferenceNodeList, k + state.Nodes.getCount());
         if(NodeList[0] == null) {
            // With no list yet, a placeholder element named with a single space becomes the parent
            // of every appended clone. The transformData overloads remove elements with that name
            // from a selection.
            Root = state.Nodes.getNode(0).getOwnerDocument().createElement(" ");
            NodeList[0] = new TElXMLDOMNodeList(Root, true);
         } else {
            // Otherwise the new clones join the root that already holds the list's first item.
            Root = NodeList[0].getItem(0).getParentNode();
         }

         int lastNode = state.Nodes.getCount() - 1;
         for(int i = 0; i <= lastNode; ++i) {
            Node = state.Nodes.getNode(i);
            // Attributes get no entry of their own. A node whose parent is also selected is
            // skipped too, because the parent's clone carries it, so only the top of each selected
            // subtree is appended.
            if(!((Object)Node instanceof TElXMLDOMAttr) && !state.Nodes.hasNode(Node.getParentNode())) {
               // An empty ReferenceNodes falls back to the node's DOM parent. Otherwise the
               // reference is read at the node's index i in Nodes, so ReferenceNodes has to line
               // up with Nodes.
               if((ReferenceNodes != null ? ReferenceNodes.length : 0) == 0) {
                  ReferenceNodeList[0][k] = Node.getParentNode();
               } else {
                  ReferenceNodeList[0][k] = ReferenceNodes[i];
               }

               ++k;
               Root.appendChild(addNodes(state, Node));
            }
         }

         SBXMLTransform.setLength(ReferenceNodeList, k);
      }

   }

   /**
    * An unexpanded node stands for its whole subtree and is deep-cloned. An expanded node is
    * cloned shallowly, and only the children still in Nodes are cloned into it, recursively, so
    * removed children are left out.
    */
   public static final TElXMLDOMNode addNodes(TSBXMLTransformConvertNodesToListInternalVars state, TElXMLDOMNode Node) {
      TElXMLDOMNode result = null;
      TElXMLDOMNode TmpNode = null;
      TElXMLDOMNode NewNode = null;
      if(state.ExpandedNodes.hasNode(Node)) {
         result = Node.cloneNode(false);

         for(TmpNode = Node.getFirstChild(); TmpNode != null; TmpNode = TmpNode.getNextSibling()) {
            if(state.Nodes.hasNode(TmpNode)) {
               NewNode = addNodes(state, TmpNode);
               result.appendChild(NewNode, true);
            }
         }
      } else {
         result = Node.cloneNode(true);
      }

      return result;
   }

   public final int getCount() {
      int result = 0;
      result = this.FItems.getCount();
      return result;
   }

   public final TElXMLXPathFilterItem getFilter(int Index) {
      TElXMLXPathFilterItem result = null;
      // Accepts indices 0 to getCount() - 1; any other index throws an error that names it.
      if(Index >= 0 && this.getCount() > Index) {
         result = (TElXMLXPathFilterItem)this.FItems.getItem(Index);
         return result;
      } else {
         throw new EElXMLTransformError(724995, "Index out of bounds (%d).", new Object[]{Integer.valueOf(Index)});
      }
   }

   /**
    * The copy points at the same XML element as this transform. Every filter item is cloned, and
    * the parent namespace declarations are re-added one by one into the copy's own map.
    */
   protected TElXMLTransform clone_2() {
      TElXMLTransform result = null;
      result = new TElXMLXPathFilter2Transform();
      ((TElXMLCustomElement)result).setXMLElement(((TElXMLCustomElement)this).FXMLElement);
      result.FTransformAlgorithmURI = super.FTransformAlgorithmURI;

      int lastItem = this.FItems.getCount() - 1;
      for(int i = 0; i <= lastItem; ++i) {
         ((TElXMLXPathFilter2Transform)result).FItems.add(((TElXMLXPathFilterItem)this.FItems.getItem(i)).clone_2());
      }

      int lastNamespace = this.FParentNamespaceMap.getCount() - 1;
      for(int i = 0; i <= lastNamespace; ++i) {
         ((TElXMLXPathFilter2Transform)result).FParentNamespaceMap.addNamespace(this.FParentNamespaceMap.getPrefix(i), this.FParentNamespaceMap.getURI(i));
      }

      return result;
   }

   public TElXMLXPathFilter2Transform() {
      // Replaces the inherited property set with one that holds only tpC14NCommutative.
      system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
      this.FItems = new ArrayList();
      this.FParentNamespaceMap = new TElXMLNamespaceMap();
   }

   public void Destroy() {
      // clear runs first, so every item is freed before the list itself. clear also leaves a fresh
      // parent namespace map, which is freed below.
      this.clear();
      Object[] holder = new Object[]{this.FItems};
      SBUtils.freeAndNil(holder);
      this.FItems = (ArrayList)holder[0];
      holder = new Object[]{this.FParentNamespaceMap};
      SBUtils.freeAndNil(holder);
      this.FParentNamespaceMap = (TElXMLNamespaceMap)holder[0];
      super.Destroy();
   }

   public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c) {
      String result = "";
      result = SBXMLDefs.xmlXPathFilter2.getDefaultVersion();
      return result;
   }

   public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c, String Algorithm) {
      boolean result = false;
      result = SBXMLDefs.xmlXPathFilter2.isEqual(Algorithm);
      return result;
   }

   /**
    * A null item is ignored and -1 is returned. Otherwise the value from FItems.add is returned,
    * and the item is freed together with this transform.
    */
   public final int add(TElXMLXPathFilterItem AFilter) {
      int result = 0;
      if(AFilter == null) {
         result = -1;
      } else {
         result = this.FItems.add(AFilter);
      }

      return result;
   }

   public final void delete(int Index) {
      if(Index >= 0 && this.getCount() > Index) {
         ((TElXMLXPathFilterItem)this.FItems.getItem(Index)).Free();
         this.FItems.removeAt(Index);
      } else {
         throw new EElXMLTransformError(724995, "Index out of bounds (%d).", new Object[]{Integer.valueOf(Index)});
      }
   }

   /**
    * Frees every item, nulling each slot before the list is emptied. It then replaces the parent
    * namespace map with a new empty one, so no inherited declarations remain.
    */
   public void clear() {
      super.clear();

      int lastItem = this.FItems.getCount() - 1;
      for(int i = 0; i <= lastItem; ++i) {
         ((TElXMLXPathFilterItem)this.FItems.getItem(i)).Free();
         this.FItems.setItem(i, (Object)null);
      }

      this.FItems.clear();
      Object[] holder = new Object[]{this.FParentNamespaceMap};
      SBUtils.freeAndNil(holder);
      this.FParentNamespaceMap = (TElXMLNamespaceMap)holder[0];
      this.FParentNamespaceMap = new TElXMLNamespaceMap();
   }

   /**
    * Builds one filter item from each child element named XPath in any of the three accepted
    * namespaces and appends the items to FItems in document order. It then gathers the namespace
    * declarations in scope at Element into FParentNamespaceMap.
    */
   public void loadFromXML(TElXMLDOMElement Element) {
      String s = "";
      String Prefix = "";
      String URI = "";
      TElXMLXPathFilterItem Item = null;
      TElXMLDOMNode Node = null;
      TElXMLDOMElement T = null;
      super.loadFromXML(Element);

      try {
         for(Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling()) {
            if(Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "XPath") == 0 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2002/06/xmldsig-filter2") == 0 || system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2002/04/xmldsig-filter2") == 0 || system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0)) {
               T = (TElXMLDOMElement)Node;
               Item = new TElXMLXPathFilterItem();
               // Binding the element lets here() resolve while this item's XPath is evaluated.
               Item.setXMLElement(T);
               Item.setXPath(SBXMLUtils.getStrictTextFromXMLElement(T));
               s = T.getAttribStrings("Filter");
               s = SBStrUtils.stringToLower(SBStrUtils.stringTrim(s));
               // Filter is matched case-insensitively after trimming. A missing or unrecognised
               // value falls back to union.
               if(system.fpc_unicodestr_compare_equal(s, "intersect") == 0) {
                  Item.setFilter(SBXMLTransform.xfIntersect);
               } else if(system.fpc_unicodestr_compare_equal(s, "subtract") == 0) {
                  Item.setFilter(SBXMLTransform.xfSubtract);
               } else {
                  Item.setFilter(SBXMLTransform.xfUnion);
               }

               int lastAttr = ((ArrayList)T.getAttributes()).getCount() - 1;
               for(int i = 0; i <= lastAttr; ++i) {
                  if(system.fpc_unicodestr_compare_equal(T.getAttributes().getItem(i).getPrefix(), "xmlns") == 0) {
                     Prefix = T.getAttributes().getItem(i).getLocalName();
                     URI = T.getAttributes().getItem(i).getNodeValue();
                     // For an xmlns-prefixed attribute with an empty local name, the element's own
                     // prefix and namespace are used instead. A declaration whose prefix is still
                     // empty is not recorded.
                     if((Prefix != null?Prefix.length():0) == 0) {
                        Prefix = T.getPrefix();
                        URI = T.getNamespaceURI();
                     }

                     if((Prefix != null?Prefix.length():0) > 0) {
                        Item.getNamespaceMap().addNamespace(Prefix, URI);
                     }
                  }
               }

               this.FItems.add(Item);
            }
         }

         // collect namespace declarations in scope of the transform element
         for(Node = Element; Node != null; Node = Node.getParentNode()) {
            // Only element nodes (type 1) are read, so the document node at the top of the walk is
            // passed over.
            if(Node.getNodeType() == 1) {
               T = (TElXMLDOMElement)Node;

               int lastAttr = ((ArrayList)T.getAttributes()).getCount() - 1;
               for(int i = 0; i <= lastAttr; ++i) {
                  if(system.fpc_unicodestr_compare_equal(T.getAttributes().getItem(i).getPrefix(), "xmlns") == 0) {
                     Prefix = T.getAttributes().getItem(i).getLocalName();
                     URI = T.getAttributes().getItem(i).getNodeValue();
                     if((Prefix != null?Prefix.length():0) > 0) {
                        // The walk starts at Element and moves outward, and a prefix is recorded
                        // only if the map yields no URI for it yet. So the declaration nearest
                        // Element wins, and declarations with an empty prefix are ignored.
                        String known = this.FParentNamespaceMap.findNamespace(Prefix);
                        if((known != null?known.length():0) == 0) {
                           this.FParentNamespaceMap.addNamespace(Prefix, URI);
                        }
                     }
                  }
               }
            }
         }
      } finally {
         // The string locals are released even when reading the element throws.
         String[] holder = new String[]{s};
         SBUtils.releaseString(holder);
         s = holder[0];
         holder = new String[]{Prefix};
         SBUtils.releaseString(holder);
         Prefix = holder[0];
         holder = new String[]{URI};
         SBUtils.releaseString(holder);
         URI = holder[0];
      }

   }

   /**
    * Writes each item as an XPath child of the element the base class returns. The child always
    * uses the first namespace that loadFromXML accepts and carries an explicit Filter attribute,
    * xmlns declarations from the item's map, and the expression as text.
    */
   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      String Filter = "";
      String Prefix = "";
      TElXMLDOMElement result = null;
      TElXMLXPathFilterItem Item = null;
      TElXMLDOMElement T = null;
      result = super.saveToXML(Document, Formatter);

      try {
         int lastItem = this.FItems.getCount() - 1;
         for(int k = 0; k <= lastItem; ++k) {
            Item = (TElXMLXPathFilterItem)this.FItems.getItem(k);
            T = Document.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", "XPath");
            // Each item is rebound to the element just created, so later here() calls resolve to
            // the saved element.
            Item.setXMLElement(T);
            switch(Item.getFilter()) {
            case SBXMLTransform.xfIntersect:
               Filter = "intersect";
               break;
            case SBXMLTransform.xfSubtract:
               Filter = "subtract";
               break;
            default:
               Filter = "union";
            }

            T.setAttribStrings("Filter", Filter);

            int lastNamespace = Item.getNamespaceMap().getCount() - 1;
            for(int i = 0; i <= lastNamespace; ++i) {
               Prefix = Item.getNamespaceMap().getPrefix(i);
               // Empty prefixes and the reserved xml prefix get no declaration.
               if((Prefix != null?Prefix.length():0) > 0 && system.fpc_unicodestr_compare_equal(Prefix, "xml") != 0) {
                  String[] holder = new String[]{""};
                  system.fpc_unicodestr_concat(holder, "xmlns:", Prefix);
                  T.setAttributeNS("", holder[0], Item.getNamespaceMap().getURI(i));
               }
            }

            // Without a formatter, the text is added and the element appended directly. Otherwise
            // the formatter appends the element together with its text.
            if(Formatter == null) {
               SBXMLUtils.addTextToXMLElement(Item.getXPath(), T);
               result.appendChild(T);
            } else {
               Formatter.appendElementWithText(result, T, Item.getXPath(), (short)0);
            }
         }
      } finally {
         String[] holder = new String[]{Filter};
         SBUtils.releaseString(holder);
         Filter = holder[0];
         holder = new String[]{Prefix};
         SBUtils.releaseString(holder);
         Prefix = holder[0];
      }

      return result;
   }

   /**
    * Frees any previously loaded document, parses Data into FLoadedDocument, and filters from its
    * document element. The value returned on success is the result of the node overload.
    */
   public short transformData(byte[] Data) {
      short result = 0;
      this.clearData();
      result = SBXMLTransform.tdtBinary;

      try {
         Object[] holder = new Object[]{super.FLoadedDocument};
         SBUtils.freeAndNil(holder);
         super.FLoadedDocument = (TElXMLDOMDocument)holder[0];
         super.FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
         result = this.transformData(super.FLoadedDocument.getDocumentElement(), (TElXMLDOMNode)null);
      } catch (Exception e) {
         // If the default handler does not take the exception, it is wrapped in a transform error
         // carrying its message. Otherwise the original is rethrown.
         if(!SBUtils.defaultExceptionHandler(e)) {
            throw new EElXMLTransformError(725514, "Cann\'t apply {0} transform to binary data. ({1})", new Object[]{"XPath Filter2", e.getMessage()});
         }

         throw e;
      }

      return result;
   }

   /**
    * Seeds the selection with Node alone, which implies its whole subtree, and evaluates the items
    * against Node's owner document. A null Node returns tdtNodes with no output. Reference, if
    * given, becomes the reference for Node itself when Node remains an entry; every other entry
    * uses its DOM parent.
    */
   public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference) {
      TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
      short result = 0;
      TElXMLNodeSet SelectedNodes = null;
      TElXMLNodeSet ExpandedNodes = null;
      int i = 0;
      this.clearData();
      result = SBXMLTransform.tdtNodes;
      if(Node != null) {
         SelectedNodes = new TElXMLNodeSet(false);
         ExpandedNodes = new TElXMLNodeSet(false);

         try {
            SelectedNodes.add(Node);
            this.internalTransformData(Node.getOwnerDocument(), SelectedNodes, ExpandedNodes);

            // drop the document, doctype and placeholder root nodes
            for(i = SelectedNodes.getCount() - 1; i >= 0; --i) {
               if(SelectedNodes.getNode(i) instanceof TElXMLDOMDocument || (Object)SelectedNodes.getNode(i) instanceof TElXMLDOMDocumentType || SelectedNodes.getNode(i) instanceof TElXMLDOMElement && system.fpc_unicodestr_compare_equal(SelectedNodes.getNode(i).getNodeName(), " ") == 0) {
                  SelectedNodes.delete(i);
               }
            }

            TElXMLDOMNode[][] refHolder = new TElXMLDOMNode[][]{Ref};
            // Ref is sized to the cleaned selection so that Ref[i] pairs with the node at index i,
            // the way convertNodesToListInternal reads it.
            SBXMLTransform.setLength(refHolder, SelectedNodes.getCount());
            Ref = refHolder[0];

            int lastNode = SelectedNodes.getCount() - 1;
            for(i = 0; i <= lastNode; ++i) {
               if(SelectedNodes.getNode(i) == Node && Reference != null) {
                  Ref[i] = Reference;
               } else {
                  Ref[i] = SelectedNodes.getNode(i).getParentNode();
               }
            }

            TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[]{super.FTransformedNodes};
            TElXMLDOMNode[][] referenceNodes = new TElXMLDOMNode[][]{super.FReferenceNodes};
            this.convertNodesToListInternal(SelectedNodes, ExpandedNodes, Ref, lists, referenceNodes);
            super.FTransformedNodes = lists[0];
            super.FReferenceNodes = referenceNodes[0];
         } finally {
            // Both sets and Ref are released even if filtering or conversion throws.
            Object[] holder = new Object[]{SelectedNodes};
            SBUtils.freeAndNil(holder);
            SelectedNodes = (TElXMLNodeSet)holder[0];
            holder = new Object[]{ExpandedNodes};
            SBUtils.freeAndNil(holder);
            ExpandedNodes = (TElXMLNodeSet)holder[0];
            TElXMLDOMNode[][] refHolder = new TElXMLDOMNode[][]{Ref};
            SBXMLTransform.setLength(refHolder, 0);
            Ref = refHolder[0];
            Ref = new TElXMLDOMNode[0];
         }
      }

      return result;
   }

   /**
    * Seeds the selection with every node of Nodes in list order and evaluates the items against
    * the first node's owner document. A null or empty list produces no output.
    */
   public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference) {
      TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
      short result = 0;
      TElXMLNodeSet SelectedNodes = null;
      TElXMLNodeSet ExpandedNodes = null;
      TElXMLDOMNode Node = null;
      int i = 0;
      int j = 0;
      int k = 0;
      this.clearData();
      result = SBXMLTransform.tdtNodes;
      if(Nodes != null && Nodes.getLength() != 0) {
         SelectedNodes = new TElXMLNodeSet(false);
         ExpandedNodes = new TElXMLNodeSet(false);

         try {
            int lastInput = Nodes.getLength() - 1;
            for(i = 0; i <= lastInput; ++i) {
               SelectedNodes.add(Nodes.getItem(i));
            }

            this.internalTransformData(Nodes.getItem(0).getOwnerDocument(), SelectedNodes, ExpandedNodes);

            // drop the document, doctype and placeholder root nodes
            for(i = SelectedNodes.getCount() - 1; i >= 0; --i) {
               if(SelectedNodes.getNode(i) instanceof TElXMLDOMDocument || (Object)SelectedNodes.getNode(i) instanceof TElXMLDOMDocumentType || SelectedNodes.getNode(i) instanceof TElXMLDOMElement && system.fpc_unicodestr_compare_equal(SelectedNodes.getNode(i).getNodeName(), " ") == 0) {
                  SelectedNodes.delete(i);
               }
            }

            TElXMLDOMNode[][] refHolder = new TElXMLDOMNode[][]{Ref};
            SBXMLTransform.setLength(refHolder, SelectedNodes.getCount());
            Ref = refHolder[0];

            int lastNode = SelectedNodes.getCount() - 1;
            for(i = 0; i <= lastNode; ++i) {
               Node = SelectedNodes.getNode(i);
               k = -1;

               int lastItem = Nodes.getLength() - 1;
               // Linear search for the node's position in the input list, because Reference is
               // indexed by that position and must line up with Nodes. Nodes not found in the
               // input, such as parts produced by expansion, use their DOM parent, as does every
               // node when Reference is empty.
               for(j = 0; j <= lastItem; ++j) {
                  if(Nodes.getItem(j) == Node) {
                     k = j;
                     break;
                  }
               }

               if(k >= 0 && (Reference != null ? Reference.length : 0) != 0) {
                  Ref[i] = Reference[k];
               } else {
                  Ref[i] = Node.getParentNode();
               }
            }

            TElXMLDOMNodeList[] lists = new TElXMLDOMNodeList[]{super.FTransformedNodes};
            TElXMLDOMNode[][] referenceNodes = new TElXMLDOMNode[][]{super.FReferenceNodes};
            this.convertNodesToListInternal(SelectedNodes, ExpandedNodes, Ref, lists, referenceNodes);
            super.FTransformedNodes = lists[0];
            super.FReferenceNodes = referenceNodes[0];
         } finally {
            Object[] holder = new Object[]{SelectedNodes};
            SBUtils.freeAndNil(holder);
            SelectedNodes = (TElXMLNodeSet)holder[0];
            holder = new Object[]{ExpandedNodes};
            SBUtils.freeAndNil(holder);
            ExpandedNodes = (TElXMLNodeSet)holder[0];
            TElXMLDOMNode[][] refHolder = new TElXMLDOMNode[][]{Ref};
            SBXMLTransform.setLength(refHolder, 0);
            Ref = refHolder[0];
            Ref = new TElXMLDOMNode[0];
         }
      }

      return result;
   }

   /**
    * Class-method body that create calls through a procedure value.
    */
   public static TElXMLXPathFilter2Transform create__fpcvirtualclassmethod__(Class c) {
      TElXMLXPathFilter2Transform result = null;
      result = new TElXMLXPathFilter2Transform();
      return result;
   }

   /**
    * Builds a procedure value naming create__fpcvirtualclassmethod__ for class c, copies it into
    * pv, and calls it with no arguments, casting the result.
    */
   public static TElXMLXPathFilter2Transform create(Class c) {
      VirtualClassMethodPv pv = new VirtualClassMethodPv();
      TElXMLXPathFilter2Transform result = null;
      (new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
      result = pv.invoke();
      return result;
   }

   public static String getDefaultTransformAlgorithmURI(Class c) {
      String result = "";
      // Delegates to the base class's dispatcher, passing the class it was given.
      result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
      return result;
   }

   public static boolean isTransformAlgorithmSupported(Class c, String Algorithm) {
      boolean result = false;
      result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
      return result;
   }

   /**
    * Throws the given Throwable through an erased generic cast, so checked exceptions escape
    * without being declared or wrapped. The return type only lets callers write throw
    * rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Procedure-value wrapper that create uses to call a class method and cast the result to this
    * class.
    */
   private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
      public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public VirtualClassMethodPv(TMethod meth) {
         super(meth);
      }

      public VirtualClassMethodPv() {}

      public final TElXMLXPathFilter2Transform invoke() {
         TElXMLXPathFilter2Transform result = null;
         Object[] args = new Object[0];
         result = (TElXMLXPathFilter2Transform)this.invokeObjectFunc(args);
         return result;
      }
   }
}
