/*
 * Keeps a list of claimed roles, and addText turns plain text into a role whose value is a
 * temporary element named temp.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElXMLClaimedRolesList extends TElXMLAnyTypeList {
   
   public final int addText(short AVersion, TElXMLDOMDocument OwnerDocument, String Text) {
      int result = 0;
      TElXMLClaimedRole Role = null;
      (Role = new TElXMLClaimedRole(
      AVersion)).setValue(OwnerDocument.createElement("temp".toString()));
      ((TElXMLDOMElement) Role.getValue()).setTextContent(Text);
      // Returns the result of the inherited add unchanged.
      result = add(Role);
      return result;
   }
   
}
