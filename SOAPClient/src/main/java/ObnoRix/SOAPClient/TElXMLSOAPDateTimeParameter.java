/*
 * Keeps a SOAP parameter's value as text in FStringValue and exposes it as a java.util.Date.
 * setValue renders a Date with the chosen format and time-zone flag, and getValue parses the text
 * back, turning parse failures into a parameter error. The class factory builds a parameter only
 * from an element that has no child elements, loading and trimming its text, and returns null
 * instead of a parameter whose text does not parse.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;

public class TElXMLSOAPDateTimeParameter extends TElXMLSOAPBaseParameter 
{
  /**
   * Format handed to the date formatter on every setValue; changing it later does not rewrite text
   * that is already stored.
   */
  TSBXMLDateTimeFormat FDateTimeFormat;
  boolean FIncludeTimeZone;
  

  public final Date getValue() {
    Date result = null;
    try {
      result = SBXMLUtils.xmlStringToDateTime(FStringValue);
    }
    catch (Exception e) {
      // When defaultExceptionHandler returns true the original exception propagates unchanged;
      // otherwise it is replaced by a parameter error that quotes the stored text.
      if (!SBUtils.defaultExceptionHandler(e))
        throw new EElXMLSOAPParameterError(729862, "Parameter value '%s' is not a properly formatted DateTime",FStringValue);
       else
        throw e;
    }
    return result;
  }
  
  public final void setValue(Date Value) {
    if (!FIncludeTimeZone)
      FStringValue = SBXMLUtils.dateTimeToXMLString(Value, FDateTimeFormat, -1000);
     else
      FStringValue = SBXMLUtils.dateTimeToXMLString(Value, FDateTimeFormat);
  }
  
  
  public TElXMLSOAPDateTimeParameter() {
    super();
    
    // These defaults hold until the setters change them; clone_2 copies both settings along with
    // the text.
    FDateTimeFormat = TSBXMLDateTimeFormat.xdfDateTimeWithSeconds;
    FIncludeTimeZone = true;
  }
  
  
  static public TElXMLSOAPCustomParameter createFromXML(Class cls, TElXMLDOMElement Element) {
    TElXMLSOAPCustomParameter result = TElXMLSOAPBaseParameter.createFromXML(cls, Element);
    return result;
  }
  
  
  
  /**
   * Scans the children of Element: the first element child makes it return null, and reaching the
   * end with none found builds and checks a new parameter.
   */
  static public TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class cls, TElXMLDOMElement Element) {
    TElXMLSOAPDateTimeParameter Param = null;
    TElXMLDOMNode Node = null;
    TElXMLSOAPCustomParameter result = null;
    result = null;
    Node = Element.getFirstChild();
    while (true) {
      if (Node == null) {
        Param = new TElXMLSOAPDateTimeParameter();
        try {
          Param.loadFromXML(Element);
          // validates the loaded value
          Param.getValue();
          result = Param;
        }
        catch (Exception e) {
          // A failure the handler does not claim frees the half-built parameter and leaves result
          // null, so the caller gets null rather than an exception.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
           else {
            Object[] ref = new Object[] { Param };
            SBUtils.freeAndNil(ref);
            Param = (TElXMLSOAPDateTimeParameter) ref[0];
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
   * Copies the value as text, so no parse happens and an unparsable value is cloned as it is.
   */
  public TElXMLSOAPCustomParameter clone_2() {
    TElXMLSOAPCustomParameter result = null;
    TElXMLSOAPDateTimeParameter Param = null;
    Param = new TElXMLSOAPDateTimeParameter();
    Param.setParameterName(FParameterName);
    Param.setParameterNamespaceURI(FParameterNamespaceURI);
    Param.setStringValue(FStringValue);
    Param.setDateTimeFormat(FDateTimeFormat);
    Param.setIncludeTimeZone(FIncludeTimeZone);
    result = Param;
    return result;
  }
  
  
  public void loadFromXML(TElXMLDOMElement Element) {
    super.loadFromXML(Element);
    // Trimming keeps whitespace around the element text from reaching the date parser in getValue.
    FStringValue = SBStrUtils.stringTrim(FStringValue);
  }
  
  
  public TSBXMLDateTimeFormat getDateTimeFormat() {
    TSBXMLDateTimeFormat result = TSBXMLDateTimeFormat.xdfYear;
    result = FDateTimeFormat;
    return result;
  }
  
  public void setDateTimeFormat(TSBXMLDateTimeFormat newValue) {
    FDateTimeFormat = newValue;
  }
  
  
  public boolean getIncludeTimeZone() {
    boolean result = false;
    result = FIncludeTimeZone;
    return result;
  }
  
  public void setIncludeTimeZone(boolean newValue) {
    FIncludeTimeZone = newValue;
  }
}
