/*
 * Maps a wsse Reference element to two strings, URI and ValueType, in both directions. loadFromXML
 * resets the fields and checks the element's local name and namespace. It then keeps the element
 * and reads both attributes from it. saveToXML builds a new element in the given document, makes
 * it the current element, and writes only the attributes that are non-empty. Destroy releases both
 * strings before the base teardown runs.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLWSSEReference extends TElXMLCustomElement
{
  protected String FURI;
  protected String FValueType;
  
  public void Destroy()
  {
    {
      // Each field goes into a one-slot array so releaseString can replace the value, and the slot
      // is then copied back into the field.
      String[] buffer = new String[1];
      system.fpc_initialize_array_unicodestring(buffer, 0);
      String[] holder = buffer;
      holder[0] = FURI;
      SBUtils.releaseString(holder);
      FURI = holder[0];
    }
    
    {
      String[] buffer = new String[1];
      system.fpc_initialize_array_unicodestring(buffer, 0);
      String[] holder = buffer;
      holder[0] = FValueType;
      SBUtils.releaseString(holder);
      FValueType = holder[0];
    }
    
    super.Destroy();
  }
  
  public void clear()
  {
    super.clear();
    FURI = SBXMLDefs.EmptyXMLString;
    FValueType = SBXMLDefs.EmptyXMLString;
  }
  
  public void loadFromXML(TElXMLDOMElement Element)
  {
    // clear runs before the checks, so a null or wrong element still wipes the previous URI and
    // ValueType before the error is raised.
    clear();
    if (Element == null) throw new EElXMLWSSError(725003, "No XML element available.");
    // The compare returns 0 on equality, so either a local name other than Reference or another
    // namespace raises 725009.
    if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Reference") != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") != 0)) throw new EElXMLWSSError(725009, "Invalid XML element.");
    super.FXMLElement = Element;
    FURI = super.FXMLElement.getAttribStrings("URI");
    FValueType = super.FXMLElement.getAttribStrings("ValueType");
  }
  
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result;
    result = null;
    if (Document == null) throw new EElXMLWSSError(725002, "No XML document available.");
    result = Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Reference");
    // The created element replaces any element kept from an earlier load, and it is not appended
    // to any parent here.
    super.FXMLElement = result;
    // Null and zero-length values are both skipped, so URI "#a" with a null ValueType writes only
    // URI="#a".
    if ((FURI == null ? 0 : FURI.length()) > 0)
      super.FXMLElement.setAttribStrings("URI", FURI);
    if ((FValueType == null ? 0 : FValueType.length()) > 0)
      super.FXMLElement.setAttribStrings("ValueType", FValueType);
    return result;
  }
  
  public String getURI()
  {
    String result = "";
    result = FURI;
    return result;
  }
  
  public void setURI(String newValue)
  {
    FURI = newValue;
  }
  
  public String getValueType()
  {
    String result = "";
    result = FValueType;
    return result;
  }
  
  public void setValueType(String newValue)
  {
    FValueType = newValue;
  }
}
