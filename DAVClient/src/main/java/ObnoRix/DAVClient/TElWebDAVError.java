/*
 * Holds one WebDAV error condition as a namespace URI and a local name. loadFromXML reads these
 * from the child element of a DAV:error element, while the setters assign them directly with no
 * checks. Destroy releases both strings before the inherited Destroy.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElWebDAVError extends TSBBaseObject
{
  /**
   * Namespace URI of the condition element; starts empty and, like FValue, keeps that until loaded
   * or set.
   */
  String FNS = SBStrUtils.EmptyString;
  String FValue = SBStrUtils.EmptyString;
  
  public void Destroy()
  {
    {
      // The one-element array lets releaseString replace the field, which is then read back.
      String[] ref = new String[1];
      system.fpc_initialize_array_unicodestring(ref, 0);
      ref[0] = FNS;
      SBUtils.releaseString(ref);
      FNS = ref[0];
    }
    {
      String[] ref = new String[1];
      system.fpc_initialize_array_unicodestring(ref, 0);
      ref[0] = FValue;
      SBUtils.releaseString(ref);
      FValue = ref[0];
    }
    super.Destroy();
  }
  
  /**
   * Element must be DAV:error with a child element found by singleChildElement. For
   * <D:error><D:lock-token-submitted/></D:error>, NS becomes "DAV:" and Value
   * "lock-token-submitted".
   */
  public final void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement Elem = null;
    // Checked before any field changes, so a rejected element leaves NS and Value as they were.
    if (!SBStrUtils.stringEquals(((TElXMLDOMNode)Element).getNamespaceURI(), "DAV:") || !SBStrUtils.stringEquals(((TElXMLDOMNode)Element).getLocalName(), "error"))
      throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
    // A null result is rejected with the same error as a wrong root, so both fields stay
    // unchanged.
    Elem = SBWebDAVCommon.singleChildElement(Element);
    if (Elem != null)
    {
      // Both fields are written only together, after both checks have passed.
      FNS = ((TElXMLDOMNode)Elem).getNamespaceURI();
      FValue = ((TElXMLDOMNode)Elem).getLocalName();
    }
    else
      throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
  }
  
  public String getNS()
  {
    String result = "";
    result = FNS;
    return result;
  }
  
  public void setNS(String value)  { FNS = value; }
  
  public String getValue()
  {
    String result = "";
    result = FValue;
    return result;
  }
  
  public void setValue(String value)  { FValue = value; }
}
