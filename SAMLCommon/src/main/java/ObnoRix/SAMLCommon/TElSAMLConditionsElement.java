/*
 * Represents a SAML Conditions element: optional NotBefore and NotOnOrAfter times plus an ordered
 * list of condition objects. loadFromXML clears everything, reads both time attributes and builds
 * one AudienceRestriction, OneTimeUse or ProxyRestriction object per child element. saveToXML
 * writes the times and then the children back in list order. The list owns its items: cleanup,
 * reached from clear and Destroy, frees every condition before emptying the list. getOneTimeUse
 * and getProxyRestriction scan the list for the first item of their type.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLConditionsElement extends TElSAMLElement {
   /**
    * Holds TElSAMLConditionAbstractType items in document or insertion order; the indexes are the
    * ones that addCondition returns.
    */
   protected ArrayList FConditions = new ArrayList();
   protected Date FNotBefore;
   protected Date FNotOnOrAfter;

   /**
    * Frees each condition through SBUtils.freeAndNil, then empties the list and resets both dates
    * to null.
    */
   private void cleanup() {
      TElSAMLConditionAbstractType Elem = null;
      int i = 0;
      int lastIndex = this.FConditions.getCount() - 1;
      i = 0;
      if (lastIndex >= i) {
         // start one before the first index, the loop increments first
         i--;
         // With three conditions, lastIndex is 2 and i visits 0, 1 and 2; an empty list gives
         // lastIndex -1, so the block is skipped.
         do {
            i++;
            Elem = (TElSAMLConditionAbstractType)this.FConditions.getItem(i);
            Object[] holder = new Object[]{Elem};
            SBUtils.freeAndNil(holder);
            Elem = (TElSAMLConditionAbstractType)holder[0];
         } while (lastIndex > i);
      }

      this.FConditions.clear();
      this.FNotBefore = null;
      this.FNotOnOrAfter = null;
   }

   /**
    * Returns the first OneTimeUse condition in the list, or null when there is none.
    */
   public final TElSAMLOneTimeUseElement getOneTimeUse() {
      TElSAMLOneTimeUseElement result = null;
      for (int i = 0; i < this.FConditions.getCount(); i++) {
         if (this.FConditions.getItem(i) instanceof TElSAMLOneTimeUseElement) {
            result = (TElSAMLOneTimeUseElement)this.FConditions.getItem(i);
            return result;
         }
      }
      result = null;
      return result;
   }

   /**
    * Same rule as getOneTimeUse: non-null when the list holds a ProxyRestriction condition.
    */
   public final TElSAMLProxyRestrictionElement getProxyRestriction() {
      TElSAMLProxyRestrictionElement result = null;
      for (int i = 0; i < this.FConditions.getCount(); i++) {
         if (this.FConditions.getItem(i) instanceof TElSAMLProxyRestrictionElement) {
            result = (TElSAMLProxyRestrictionElement)this.FConditions.getItem(i);
            return result;
         }
      }
      result = null;
      return result;
   }

   /**
    * Out-of-range indexes, whether negative or at least the count, return null rather than
    * throwing.
    */
   protected final TElSAMLConditionAbstractType getCondition(int Index) {
      TElSAMLConditionAbstractType result = null;
      if (Index >= 0 && this.FConditions.getCount() > Index) {
         result = (TElSAMLConditionAbstractType)this.FConditions.getItem(Index);
         return result;
      } else {
         result = null;
         return result;
      }
   }

   public final int getConditionCount() {
      int i = 0;
      int result = this.FConditions.getCount();
      return result;
   }

   /**
    * cleanup runs first because it walks FConditions, which the following freeAndNil call
    * releases.
    */
   public void Destroy() {
      this.cleanup();
      Object[] holder = new Object[]{this.FConditions};
      SBUtils.freeAndNil(holder);
      this.FConditions = (ArrayList)holder[0];
      super.Destroy();
   }

   public void clear() {
      this.cleanup();
      super.clear();
   }

   public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMNode Node = null;
      TElSAMLConditionAbstractType Condition = null;
      if (Element == null) {
         throw new EElSAMLError(725003, "No XML element available.");
      } else if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Conditions") != 0) {
         throw new EElSAMLError(725009, "Invalid XML element.");
      } else {
         // clear resets the dates and frees the old conditions, so values from an earlier load
         // cannot leak into this one.
         this.clear();
         this.FXMLElement = Element;
         // Unlike the child lookups, the time attributes are found by plain name with no namespace
         // and are parsed by SBXMLUtils.xmlStringToDateTime.
         Node = Element.getAttributes().getNamedItem("NotBefore");
         if (Node != null) {
            this.FNotBefore = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr)Node).getValue());
         }

         Node = Element.getAttributes().getNamedItem("NotOnOrAfter");
         if (Node != null) {
            this.FNotOnOrAfter = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr)Node).getValue());
         }

         for(Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling()) {
            // Only element children are considered; every other kind of node is skipped.
            if (Node instanceof TElXMLDOMElement) {
               if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AudienceRestriction") == 0
                  && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0) {
                  Condition = new TElSAMLAudienceRestrictionElement();
               } else {
                  // Reached when the child is not an assertion AudienceRestriction. A child that
                  // is not OneTimeUse must be an assertion ProxyRestriction, and any other
                  // element, including a known name in another namespace, aborts the load with
                  // error 725009.
                  if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "OneTimeUse") != 0
                     || system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") != 0) {
                     if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "ProxyRestriction") == 0
                        && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0) {
                        Condition = new TElSAMLProxyRestrictionElement();
                     } else {
                        throw new EElSAMLError(725009, "Invalid XML element.");
                     }
                  } else {
                     Condition = new TElSAMLOneTimeUseElement();
                  }
               }

               ((TElSAMLElement)Condition).loadFromXML((TElXMLDOMElement)Node);
               // The condition is added only after its own loadFromXML returns, so one that throws
               // is not added, while the conditions read before it stay in the list.
               this.FConditions.add(Condition);
            }
         }
      }
   }

   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement Elem = null;
      TElXMLDOMElement result = null;
      int lastIndex = 0;
      int i = 0;
      result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
      // Each time attribute is written only when SBUtils.isEmptyDateTime does not report it as
      // empty.
      if (!SBUtils.isEmptyDateTime(this.FNotBefore)) {
         result.setAttribute("NotBefore", SBXMLSAMLCore.dateTimeToString(this.FNotBefore));
      }

      if (!SBUtils.isEmptyDateTime(this.FNotOnOrAfter)) {
         result.setAttribute("NotOnOrAfter", SBXMLSAMLCore.dateTimeToString(this.FNotOnOrAfter));
      }

      lastIndex = this.FConditions.getCount() - 1;
      i = 0;
      if (lastIndex >= i) {
         // start one before the first index, the loop increments first
         i--;
         do {
            i++;
            // Every child is serialized with the same Document and Formatter and appended in list
            // order, so a loaded element keeps its child order when saved.
            Elem = ((TElSAMLConditionAbstractType)this.FConditions.getItem(i)).saveToXML(Document, Formatter);
            result.appendChild(Elem);
         } while (lastIndex > i);
      }

      return result;
   }

   /**
    * Returns the index that the list assigns to the new item, which getConditions accepts.
    */
   public final int addCondition(TElSAMLConditionAbstractType Cond) {
      int i = 0;
      int result = this.FConditions.add(Cond);
      return result;
   }

   /**
    * An index outside 0 to count-1 is ignored instead of raising an error.
    */
   public final void removeCondition(int Index) {
      if (Index >= 0 && this.FConditions.getCount() > Index) {
         this.FConditions.removeAt(Index);
      }
   }

   public Date getNotBefore() {
      return this.FNotBefore;
   }

   public void setNotBefore(Date Value) {
      this.FNotBefore = Value;
   }

   public Date getNotOnOrAfter() {
      return this.FNotOnOrAfter;
   }

   public void setNotOnOrAfter(Date Value) {
      this.FNotOnOrAfter = Value;
   }

   /**
    * Public access by index, with the same null result for out-of-range values.
    */
   public final TElSAMLConditionAbstractType getConditions(int Index) {
      TElSAMLConditionAbstractType result = this.getCondition(Index);
      return result;
   }
}
