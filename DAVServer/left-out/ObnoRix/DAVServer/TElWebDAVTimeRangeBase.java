/*
 * Holds a time range parsed as UTC times from the start and end attributes of an XML element, with
 * getters for both dates; the namespace string defaults to the CalDAV namespace.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

public class TElWebDAVTimeRangeBase extends TSBBaseObject {
  protected String FNS = "urn:ietf:params:xml:ns:caldav";
  
  protected Date FStart;
  protected Date FEnd;

  static {
    fpc_init_typed_consts_helper();
  }

  // release the namespace string before destruction
  @Override
  public void Destroy() {
    String[] tmp = new String[] { FNS };
    SBUtils.releaseString(tmp);
    FNS = tmp[0];
    super.Destroy();
  }
  
  /**
   * A missing start becomes the maximum date and a missing end the empty date. Returns false only
   * when both stored dates compare equal to the empty date, as when end is absent and start parses
   * to the empty date.
   */
  public final boolean loadFromXML(TElXMLDOMElement Element) {
    boolean result;
    TElXMLDOMAttr Attr = null;
    
    Attr = Element.getAttributeNode("start");
    if (Attr == null)
      FStart = SBWebDAVCommon.maxDateTime();
    else
      FStart = SBUtils.utcTimeToDateTime(Attr.getValue(), false);
    
    Attr = Element.getAttributeNode("end");
    if (Attr == null)
      FEnd = SBUtils.emptyDateTime();
    else
      FEnd = SBUtils.utcTimeToDateTime(Attr.getValue(), false);

    if ((!SBUtils.dateTimeEquals(SBUtils.emptyDateTime(), FStart)) || (!SBUtils.dateTimeEquals(SBUtils.emptyDateTime(), FEnd)))
      result = true;
    else
      result = false;
    
    return result;
  }
  
  public Date getStart() {
    Date result = null;
    result = FStart;
    return result;
  }

  public Date getEnd_() {
    Date result = null;
    result = FEnd;
    return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
