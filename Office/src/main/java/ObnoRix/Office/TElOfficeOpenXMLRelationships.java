/*
 * Keeps an ordered list of relationship entries for one package part and maps it to an XML element
 * named Relationships in the package relationships namespace. Entries are added, inserted, looked
 * up by index, ID or type, sorted and deleted. The list owns its entries, so delete, clear and
 * Destroy free them. loadFromXML rebuilds the list from child elements and saveToXML writes it
 * back; each stores the element it used in the inherited FXMLElement. The modified state joins the
 * inherited flag with the flags of the entries.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLRelationships extends TElOfficeOpenXMLElement {
   /**
    * Owned entries, in document order until sortRelationshipsById reorders them.
    */
   ArrayList FRelationships = new ArrayList();

   public final int getCount() {
      int result = 0;
      result = FRelationships.getCount();
      return result;
   }

   /**
    * Valid indexes run from 0 to getCount() - 1; with three entries, index 3 or -1 throws the
    * out-of-bounds error with that index in the message.
    */
   public final TElOfficeOpenXMLRelationship getRelationship(int Index) {
      TElOfficeOpenXMLRelationship result = null;
      if (Index < 0 || this.getCount() <= Index) {
         throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
      }

      result = (TElOfficeOpenXMLRelationship)this.FRelationships.getItem(Index);
      return result;
   }

   /**
    * True if the inherited flag is set or any entry reports itself modified; the scan stops at the
    * first modified entry, and an empty list leaves only the inherited flag.
    */
   @Override
   public boolean getIsModified() {
      boolean result = false;
      int index = 0;
      result = super.getIsModified();
      if (!result) {
         int last = this.FRelationships.getCount() - 1;
         index = 0;
         if (last >= index) {
            // The index starts one below zero because the loop increments before each use, so it
            // visits 0 through last; the check above skips the loop for an empty list.
            index--;

            while(true) {
               ++index;
               if (((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index)).getIsModified()) {
                  result = true;
                  return result;
               }

               if (last <= index) {
                  break;
               }
            }
         }
      }

      return result;
   }

   /**
    * Clearing the flag also clears it on every entry, so getIsModified then returns false; setting
    * it to true touches only the inherited flag.
    */
   @Override
   public void setIsModified(boolean Value) {
      int index = 0;
      super.setIsModified(Value);
      if (!Value) {
         int last = this.FRelationships.getCount() - 1;
         index = 0;
         if (last >= index) {
            index--;

            while(true) {
               ++index;
               ((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index)).setIsModified(false);
               if (last <= index) {
                  break;
               }
            }
         }
      }

   }

   @Override
   public void Destroy() {
      this.clear();
      // The one-element holder lets freeAndNil act on the field by reference; whatever it leaves
      // in the holder is written back to the field.
      Object[] holder = new Object[1];
      holder[0] = this.FRelationships;
      SBUtils.freeAndNil(holder);
      this.FRelationships = (ArrayList)holder[0];
      super.Destroy();
   }

   /**
    * Returns the new index of the appended entry; a null entry is not stored and yields -1, yet
    * the modified flag is set in both cases.
    */
   public final int add(TElOfficeOpenXMLRelationship ARelationship) {
      int result = 0;
      if (ARelationship == null) {
         result = -1;
      } else {
         result = this.FRelationships.add(ARelationship);
      }

      super.FModified = true;
      return result;
   }

   public final int add(String ID, String Target, String RelationshipType) {
      int result = 0;
      TElOfficeOpenXMLRelationship Rel = null;
      Rel = new TElOfficeOpenXMLRelationship();
      Rel.setID(ID);
      Rel.setTarget(Target);
      Rel.setRelationshipType(RelationshipType);
      Rel.setTargetMode(TSBOfficeOpenXMLTargetMode.tmInternal);
      result = this.add(Rel);
      return result;
   }

   public final void insert(int Index, TElOfficeOpenXMLRelationship ARelationship) {
      this.FRelationships.insert(Index, ARelationship);
   }

   /**
    * The entry is freed before its slot is removed, so a reference taken earlier from
    * getRelationship for this index must not be used afterwards.
    */
   public final void delete(int Index) {
      if (Index < 0 || this.getCount() <= Index) {
         throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
      }

      ((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(Index)).Free();
      this.FRelationships.removeAt(Index);
      super.FModified = true;
   }

   @Override
   public void clear() {
      int index = 0;
      super.clear();
      int last = this.FRelationships.getCount() - 1;
      index = 0;
      if (last >= index) {
         index--;

         while(true) {
            ++index;
            ((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index)).Free();
            this.FRelationships.setItem(index, null);
            if (last <= index) {
               break;
            }
         }
      }

      this.FRelationships.clear();
   }

   /**
    * The caller chooses the target mode here, while the three-string add always uses the internal
    * mode; the list keeps ownership of the returned entry.
    */
   public final TElOfficeOpenXMLRelationship createRelationship(String Target, TSBOfficeOpenXMLTargetMode TargetMode, String RelationshipType, String ID) {
      TElOfficeOpenXMLRelationship result = null;
      result = new TElOfficeOpenXMLRelationship();
      result.setTarget(Target);
      result.setTargetMode(TargetMode);
      result.setRelationshipType(RelationshipType);
      result.setID(ID);
      this.FRelationships.add(result);
      super.FModified = true;
      return result;
   }

   /**
    * Linear search returning the first entry whose ID equals the argument exactly (the compare
    * helper yields 0 on equality), or null when none matches or the list is empty; with duplicate
    * IDs only the earliest in list order is found.
    */
   public final TElOfficeOpenXMLRelationship getRelationshipById(String ID) {
      TElOfficeOpenXMLRelationship result = null;
      int index = 0;
      result = null;
      int last = this.FRelationships.getCount() - 1;
      index = 0;
      if (last >= index) {
         index--;

         do {
            ++index;
            if (system.fpc_unicodestr_compare_equal(((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index)).getID(), ID) == 0) {
               result = (TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index);
               break;
            }
         } while(last > index);
      }

      return result;
   }

   /**
    * Same scan on the relationship type, so among several relationships of one type only the first
    * in list order is returned.
    */
   public final TElOfficeOpenXMLRelationship getRelationshipByType(String RelType) {
      TElOfficeOpenXMLRelationship result = null;
      int index = 0;
      result = null;
      int last = this.FRelationships.getCount() - 1;
      index = 0;
      if (last >= index) {
         index--;

         do {
            ++index;
            if (system.fpc_unicodestr_compare_equal(((TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index)).getRelationshipType(), RelType) == 0) {
               result = (TElOfficeOpenXMLRelationship)this.FRelationships.getItem(index);
               break;
            }
         } while(last > index);
      }

      return result;
   }

   public final void sortRelationshipsById() {
      TRelationshipSortById RelationshipSortById = null;
      RelationshipSortById = new TRelationshipSortById();
      this.FRelationships.sort(RelationshipSortById);
   }

   /**
    * Existing entries are cleared first, so a failed load leaves the list empty or holding only
    * the entries read before the failure.
    */
   @Override
   public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMNode Node = null;
      TElOfficeOpenXMLRelationship Relationship = null;
      this.clear();
      if (Element == null) {
         throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
      } else {
         // The labelled block accepts only an element whose local name is Relationships and whose
         // namespace URI is the package relationships namespace; anything else falls through to
         // the invalid-element error.
         validElement: {
            if (Element instanceof TElXMLDOMElement) {
               if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Relationships") == 0) {
                  if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") == 0) {
                     break validElement;
                  }
               }
            }

            throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
         }

         super.FXMLElement = Element;
         Node = ((TElXMLDOMNode)Element).getFirstChild();

         while(Node != null) {
            // Node type 1 is an element node, so text, comments and whitespace between children
            // are skipped, as are elements with other names or namespaces.
            if (Node.getNodeType() == 1) {
               if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Relationship") == 0) {
                  if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") == 0) {
                     Relationship = new TElOfficeOpenXMLRelationship();

                     // If one entry fails to parse it is freed and the error rethrown; entries
                     // added before it stay in the list.
                     try {
                        Relationship.loadFromXML((TElXMLDOMElement)Node);
                        this.FRelationships.add(Relationship);
                     } catch (Throwable e) {
                        Object[] holder = new Object[1];
                        holder[0] = Relationship;
                        SBUtils.freeAndNil(holder);
                        Relationship = (TElOfficeOpenXMLRelationship)holder[0];
                        throw e;
                     }
                  }
               }
            }

            Node = Node.getNextSibling();
         }
      }

   }

   /**
    * A fresh Relationships root is created and recorded as the current element, then one child is
    * added per entry in list order; the root is returned without being attached to the document
    * here.
    */
   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement result = null;
      TElXMLDOMElement child = null;
      int index = 0;
      if (Document == null) {
         throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
      } else {
         result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships", "Relationships");
         super.FXMLElement = result;
         int last = this.getCount() - 1;
         index = 0;
         if (last >= index) {
            index--;

            do {
               ++index;
               // Without a formatter each entry builds its own element, which is appended
               // directly; with one, the formatter receives the root, the entry and the document
               // and does the appending.
               if (Formatter == null) {
                  child = ((TElXMLCustomElement)this.getRelationship(index)).saveToXML(Document);
                  ((TElXMLDOMNode)result).appendChild(child);
               } else {
                  Formatter.appendElement(result, this.getRelationship(index), Document);
               }
            } while(last > index);
         }

         return result;
      }
   }
}
