/*
 * Holds the NameQualifier and SPNameQualifier of a SAML BaseID and moves them between fields and
 * XML. loadFromXML resets state through clear, remembers the source element and reads each
 * qualifier attribute when it is present. saveToXML builds a new BaseID element in the assertion
 * namespace and writes only the qualifiers that are not empty. compareTo treats two instances as
 * equal when both qualifier strings match.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLBaseIDElement extends TElSAMLID {
   protected String FNameQualifier;
   protected String FSPNameQualifier;

   /**
    * Each qualifier is passed to SBUtils.releaseString inside a one-element array, and whatever
    * the helper leaves in that slot is stored back into the field.
    */
   private void cleanup() {
      String[] strings = new String[1];
      system.fpc_initialize_array_unicodestring(strings, 0);
      String[] holder = strings;
      strings[0] = this.FNameQualifier;
      SBUtils.releaseString(holder);
      this.FNameQualifier = holder[0];
      strings = new String[1];
      system.fpc_initialize_array_unicodestring(strings, 0);
      holder = strings;
      strings[0] = this.FSPNameQualifier;
      SBUtils.releaseString(holder);
      this.FSPNameQualifier = holder[0];
   }

   public void Destroy() {
      this.cleanup();
      super.Destroy();
   }

   /**
    * Runs cleanup before the inherited clear, so both qualifiers are released along with the base
    * state.
    */
   public void clear() {
      this.cleanup();
      super.clear();
   }

   /**
    * Returns false for any object that is not a TElSAMLBaseIDElement; otherwise only the two
    * qualifier strings are compared, and each comparison must give a zero (equal) result.
    */
   public boolean compareTo(TElSAMLID Other) {
      TElSAMLBaseIDElement O = null;
      boolean result = false;
      if (!(Other instanceof TElSAMLBaseIDElement)) {
         return result;
      } else {
         O = (TElSAMLBaseIDElement)Other;
         return Other instanceof TElSAMLBaseIDElement
            ? system.fpc_unicodestr_compare_equal(this.FNameQualifier, O.FNameQualifier) == 0
               && system.fpc_unicodestr_compare_equal(this.FSPNameQualifier, O.FSPNameQualifier) == 0
            : result;
      }
   }

   public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMNode Attr = null;
      if (Element == null) {
         throw new EElSAMLError(725003, "No XML element available.");
      } else if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "BaseID") != 0) {
         throw new EElSAMLError(725009, "Invalid XML element.");
      } else {
         // Clearing first means a qualifier that is missing from this element does not keep the
         // value from a previous load.
         this.clear();
         this.FXMLElement = Element;
         // Attributes are looked up by the assertion namespace URI plus local name; a lookup that
         // finds nothing leaves the field as clear set it.
         Attr = Element.getAttributes().getNamedItemNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameQualifier");
         if (Attr != null) {
            this.FNameQualifier = ((TElXMLDOMAttr)Attr).getValue();
         }

         Attr = Element.getAttributes().getNamedItemNS("urn:oasis:names:tc:SAML:2.0:assertion", "SPNameQualifier");
         if (Attr != null) {
            this.FSPNameQualifier = ((TElXMLDOMAttr)Attr).getValue();
         }
      }
   }

   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "BaseID");
      // A qualifier equal to the empty string is omitted, so an empty value and an absent
      // attribute serialize the same way.
      if (system.fpc_unicodestr_compare_equal(this.FNameQualifier, SBStrUtils.EmptyString) != 0) {
         result.setAttribute("NameQualifier", this.FNameQualifier);
      }

      if (system.fpc_unicodestr_compare_equal(this.FSPNameQualifier, SBStrUtils.EmptyString) != 0) {
         result.setAttribute("SPNameQualifier", this.FSPNameQualifier);
      }

      return result;
   }

   public String getNameQualifier() {
      return this.FNameQualifier;
   }

   public void setNameQualifier(String Value) {
      this.FNameQualifier = Value;
   }

   public String getSPNameQualifier() {
      return this.FSPNameQualifier;
   }

   public void setSPNameQualifier(String Value) {
      this.FSPNameQualifier = Value;
   }
}
