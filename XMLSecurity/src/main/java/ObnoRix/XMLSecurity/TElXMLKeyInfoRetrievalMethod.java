/*
 * Stores an XML-DSig RetrievalMethod reference as two strings: the Type and URI attributes.
 * loadFromXML checks the element's name and namespace or prefix, then reads both attributes.
 * saveToXML creates a RetrievalMethod element and sets each attribute only when its string is
 * non-empty. No child elements are read or written, and the URI is not resolved here.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

// uses properties on field:
//   FDataType
//   FURI
public class TElXMLKeyInfoRetrievalMethod extends TElXMLKeyInfoItem {
   /**
    * Both strings start as SBXMLDefs.EmptyXMLString and are released in Destroy.
    */
   String FDataType = SBXMLDefs.EmptyXMLString;
   String FURI = SBXMLDefs.EmptyXMLString;

   @Override
   public void Destroy() {
      String[] dataTypeRef = {FDataType};
      SBUtils.releaseString(dataTypeRef);
      FDataType = dataTypeRef[0];
      String[] uriRef = {FURI};
      SBUtils.releaseString(uriRef);
      FURI = uriRef[0];
      super.Destroy();
   }

   @Override
   protected void loadFromXML(TElXMLDOMNode Element) {
        if (Element == null) {
            throw new EElXMLError(725003, "No XML element available.");
        }
        // Same acceptance rule as other key info items: local name RetrievalMethod, plus either
        // the signature namespace or the "ds" prefix.
        if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "RetrievalMethod") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), ("http://www.w3.org/2000/09/xmldsig#")) != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)) {
            throw new EElXMLError(725009, "Invalid XML element.");
        }
        // Attributes are read without validation; their values replace any earlier ones.
        FDataType = ((TElXMLDOMElement) Element).getAttribStrings("Type");
        FURI = ((TElXMLDOMElement) Element).getAttribStrings("URI");

   }

   @Override
   protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
       TElXMLDOMNode result = null;
       result = Document.createElementNS(("http://www.w3.org/2000/09/xmldsig#"), "RetrievalMethod");
       // Null or empty values produce no attribute rather than an empty one.
       if ((FDataType == null ? 0 : FDataType.length()) > 0) {
           ((TElXMLDOMElement) result).setAttribStrings("Type", FDataType);
       }

       if ((FURI == null ? 0 : FURI.length()) > 0) {
           ((TElXMLDOMElement) result).setAttribStrings("URI", FURI);
       }

       return result;
   }

   public String getDataType() {
       String result = "";
       result = FDataType;
       return result;
   }

   /**
    * Takes the string as given, with no check; null is tolerated by saveToXML.
    */
   public void setDataType(String t) {
       FDataType = t;
   }

   public String getURI() {
       String result = "";
       result = FURI;
       return result;
   }

   public void setURI(String t) {
       FURI = t;
   }


}
