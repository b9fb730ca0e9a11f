/*
 * Keeps a SOAP parameter's value as text and exposes it as a 64-bit long, converting with
 * SBStrUtils.strToInt64 and intToStr. The class factory accepts only an element without child
 * elements and returns null when its trimmed text fails to convert.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

//===============================================
// TElXMLSOAPInt64Parameter declaration
//===============================================
//
// Integer parameter for SOAP server/client. The value is
// stored internally as a string
//
public class TElXMLSOAPInt64Parameter extends TElXMLSOAPBaseParameter 
{
        
  public final long getValue() {
    long result = 0;
    try {
      result = SBStrUtils.strToInt64(FStringValue);
    }
    catch (Exception e) {
      // Handler-claimed exceptions propagate unchanged; others become a parameter error carrying
      // the same code 729861 that the double parameter uses.
      if (!SBUtils.defaultExceptionHandler(e))
        throw new EElXMLSOAPParameterError(729861, "Parameter value '%s' is not a number",FStringValue);
       else
        throw e;
    }
    return result;
  }
  
  public final void setValue(long Value) {
    FStringValue = SBStrUtils.intToStr(Value);
  }
  
  
  /**
   * Scans Element's children; finding an element child returns null, otherwise a parameter is
   * loaded and checked through getValue before being returned.
   */
  static public TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class cls, TElXMLDOMElement Element) {
    TElXMLSOAPInt64Parameter Param = null;
    TElXMLDOMNode Node = null;
    TElXMLSOAPCustomParameter result = null;
    result = null;
    Node = Element.getFirstChild();
    while (true) {
      if (Node == null) {
        Param = new TElXMLSOAPInt64Parameter();
        try {
          Param.loadFromXML(Element);
          // validates the loaded value
          Param.getValue();
          result = Param;
        }
        catch (Exception e) {
          // An unclaimed failure frees the new parameter via freeAndNil and returns null instead
          // of throwing.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
           else {
            Object[] ref = new Object[] { Param };
            SBUtils.freeAndNil(ref);
            Param = (TElXMLSOAPInt64Parameter) ref[0];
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
   * Copies name, namespace and text; the copy is not validated again.
   */
  public TElXMLSOAPCustomParameter clone_2() {
    TElXMLSOAPCustomParameter result = null;
    TElXMLSOAPInt64Parameter Param = null;
    Param = new TElXMLSOAPInt64Parameter();
    Param.setParameterName(FParameterName);
    Param.setParameterNamespaceURI(FParameterNamespaceURI);
    Param.setStringValue(FStringValue);
    result = Param;
    return result;
  }
  
  
  public void loadFromXML(TElXMLDOMElement Element) {
    super.loadFromXML(Element);
    FStringValue = SBStrUtils.stringTrim(FStringValue);
  }
  
  static public TElXMLSOAPCustomParameter createFromXML(Class cls, TElXMLDOMElement Element) {
    // Forwards to the base class factory with cls unchanged.
    TElXMLSOAPCustomParameter result = TElXMLSOAPBaseParameter.createFromXML(cls, Element);
    return result;
  }
  
  
}
