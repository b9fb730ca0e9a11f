/*
 * Builds one WebDAV error entry from a DAV: response element and exposes its href, status, error
 * text and description. href and status are required, and the constructor throws
 * EElWebDAVClientError when either is missing. error and responsedescription are optional and stay
 * null when absent. The no-argument constructor leaves all four fields null.
 */
package ObnoRix.DAVClient;

import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

public class TElWebDAVErrorResponse extends TObject
{
  protected String FHref = null;
  protected String FStatus = null;
  protected String FError = null;
  protected String FDescription = null;
  
  /**
   * Node must be an element, because it is cast to TElXMLDOMElement. Children are looked up in the
   * "DAV:" namespace, href first and then status, so a missing href is reported before status is
   * checked. The href text is URL-decoded; the other values are kept as raw text content.
   */
  public TElWebDAVErrorResponse(TElXMLDOMNode Node)
  {
    super();
    TElXMLDOMNode CurrNode = null;
    CurrNode = SBXMLUtils.findChildElement((TElXMLDOMElement)Node, "href", "DAV:", "");
    if (CurrNode != null)
    {
      FHref = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement)CurrNode).getTextContent());
      CurrNode = SBXMLUtils.findChildElement((TElXMLDOMElement)Node, "status", "DAV:", "");
      if (CurrNode != null)
      {
        FStatus = ((TElXMLDOMElement)CurrNode).getTextContent();
        CurrNode = SBXMLUtils.findChildElement((TElXMLDOMElement)Node, "error", "DAV:", "");
        if (CurrNode != null)
          FError = ((TElXMLDOMElement)CurrNode).getTextContent();
        CurrNode = SBXMLUtils.findChildElement((TElXMLDOMElement)Node, "responsedescription", "DAV:", "");
        if (CurrNode != null)
          FDescription = ((TElXMLDOMElement)CurrNode).getTextContent();
      }
      else
        throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
    }
    else
      throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
  }
  
  /**
   * Fields are reset to empty strings rather than null, so getters called after Destroy return "".
   */
  public void Destroy()
  {
    FHref = "";
    FStatus = "";
    FError = "";
    FDescription = "";
    super.Destroy();
  }
  
  public String getURL()
  {
    String result = "";
    result = FHref;
    return result;
  }
  
  public String getStatus()
  {
    String result = "";
    result = FStatus;
    return result;
  }
  
  public String getError()
  {
    String result = "";
    result = FError;
    return result;
  }
  
  public String getDescription()
  {
    String result = "";
    result = FDescription;
    return result;
  }
  
  public TElWebDAVErrorResponse()
  {
    super();
  }
}
