/*
 * Keeps a SOAP parameter's value as text and exposes it as a double, parsing with
 * Double.parseDouble and writing with Double.toString. The class factory accepts only an element
 * without child elements and returns null when its trimmed text does not parse as a number.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

// ===============================================
// TElXMLSOAPDoubleParameter declaration
// ===============================================
//
// Double parameter for SOAP server/client (floating point
// number). Stored as a string internally.
//
public class TElXMLSOAPDoubleParameter extends TElXMLSOAPBaseParameter 
{
      
  public final double getValue() {
    double result = 0;
    try {
      result = Double.parseDouble(FStringValue);
    }
    catch (Exception e) {
      if (!SBUtils.defaultExceptionHandler(e))
        throw new EElXMLSOAPParameterError(729861, "Parameter value '%s' is not a number",FStringValue);
       else
        throw e;
    }
    return result;
  }
  
  public final void setValue(double Value) {
    // Double.toString yields forms such as "1.0E10" for 1e10 and "NaN" for NaN, and
    // Double.parseDouble in getValue reads both back.
    FStringValue = new Double(Value).toString();
  }
  
  
  /**
   * Returns null when Element has an element child or when its text fails getValue; other node
   * kinds, such as text nodes, are skipped while scanning.
   */
  static public TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class cls, TElXMLDOMElement Element) {
    TElXMLSOAPDoubleParameter Param = null;
    TElXMLDOMNode Node = null;
    TElXMLSOAPCustomParameter result = null;
    result = null;
    Node = Element.getFirstChild();
    while (true) {
      if (Node == null) {
        Param = new TElXMLSOAPDoubleParameter();
        try {
          Param.loadFromXML(Element);
          // validates the loaded value
          Param.getValue();
          result = Param;
        }
        catch (Exception e) {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
           else {
            Object[] ref = new Object[] { Param };
            SBUtils.freeAndNil(ref);
            Param = (TElXMLSOAPDoubleParameter) ref[0];
          }
        }
        return result;
      }
      
      // element node
      if (Node.getNodeType() == 1)
        break;
      
      Node = Node.getNextSibling();
    }
    return result;
  }
  
  
  /**
   * Copies name, namespace and text only; this class declares no other state.
   */
  public TElXMLSOAPCustomParameter clone_2() {
    TElXMLSOAPCustomParameter result = null;
    TElXMLSOAPDoubleParameter Param = null;
    Param = new TElXMLSOAPDoubleParameter();
    Param.setParameterName(FParameterName);
    Param.setParameterNamespaceURI(FParameterNamespaceURI);
    Param.setStringValue(FStringValue);
    result = Param;
    return result;
  }
  
  
  public void loadFromXML(TElXMLDOMElement Element) {
    super.loadFromXML(Element);
    // Leading and trailing whitespace is removed so the stored text is exactly what getValue
    // parses.
    FStringValue = SBStrUtils.stringTrim(FStringValue);
  }
  
  static public TElXMLSOAPCustomParameter createFromXML(Class cls, TElXMLDOMElement Element) {
    TElXMLSOAPCustomParameter result = TElXMLSOAPBaseParameter.createFromXML(cls, Element);
    return result;
  }
}
