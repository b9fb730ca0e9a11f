/*
 * Holds constants shared by the WebDAV client: error messages, numeric error codes, HTTP status
 * values and flag bits. It also has static helpers that the response classes in this package use.
 * addSlash and httpSuccess are pure functions. decodeXMLURL URL-decodes href text, and hrefsToList
 * appends the DAV:href children of an element to a string list. A static tick counter is shared by
 * every caller and grows only through tickCounter.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public final class SBWebDAVClient
{
  public static final String SHTTPSWebDAVClientNotSet = "You must set HTTPSWebDAVClient property first";
  public static final String SHTTPSWebDAVClientPrecondFailed = "Precondition failed: ";
  public static final String SHTTPSWebDAVClientProtectedOrInheritedACE = "Protected and inherited ACEs can't be used in ACL change request";
  /**
   * Error codes 1 to 8 are distinct small values, so code can tell the failure kinds apart with a
   * switch.
   */
  public static final byte SB_WEBDAV_CLIENT_ERROR_COLLECTION_EXPECTED = 1;
  public static final byte SB_WEBDAV_CLIENT_ERROR_DOCUMENT_EXPECTED = 2;
  public static final byte SB_WEBDAV_CLIENT_ERROR_HTTPSWEBDAVCLIENT = 3;
  public static final byte SB_WEBDAV_CLIENT_ERROR_STATUSCODE = 4;
  public static final byte SB_WEBDAV_CLIENT_ERROR_FILESIZE = 5;
  public static final byte SB_WEBDAV_CLIENT_ERROR_OFFSET_TOO_LARGE = 6;
  public static final byte SB_WEBDAV_CLIENT_ERROR_PRECONDITION_FAILED = 7;
  public static final byte SB_WEBDAV_CLIENT_ERROR_PROTECTED_OR_INHERITED_ACE = 8;
  /**
   * Java bytes are signed, so HTTP 207 is stored as 207-256 = -49 and 204 as 204-256 = -52;
   * widening to int keeps the negative value, while (b & 0xFF) gives back 207 or 204.
   */
  public static final byte SB_WEBDAV_MULTI_STATUS_RESPONSE = -49;
  public static final byte SB_WEBDAV_NO_CONTENT_RESPONSE = -52;
  /**
   * The values 1, 2 and 4 are single distinct bits, so they can be OR-ed into one set without
   * overlapping.
   */
  public static final byte wdcOne = 1;
  public static final byte wdcTwo = 2;
  public static final byte wdcThree = 4;
  /**
   * This count is shared across every caller, starts at 0 in the static block and is only ever
   * incremented.
   */
  static long G_TickCounter;
  static int tickCounterMaxCount;
  
  /**
   * Appends '/' (char 47) only when the last character is not already one. For example, "a/b"
   * becomes "a/b/" and "a/b/" is returned unchanged. An empty string is returned as-is, and null
   * gives null because len is 0 and result is s.
   */
  public static final String addSlash(String s)
  {
    String result = "";
    int i = 0;
    if (s == null)
      i = 0;
    else
      i = s.length();
    int len = i;
    result = s;
    if (len > 0 && s.charAt(len-1) != 47)
      result = (String)(result + "/");
    return result;
  }
  
  /**
   * The range 200 to 299 is inclusive at both ends: 207 gives true, while 199 and 300 give false.
   */
  public static final boolean httpSuccess(int Res)
  {
    boolean result = false;
    int code = Res;
    if (code >= 200 && code <= 299)
      result = true;
    else
      result = false;
    return result;
  }
  
  static final void tickCounter()
  {
    G_TickCounter++;
  }
  
  static final String decodeXMLURL(String URL)
  {
    String result = "";
    result = SBEncoding.urlDecode(URL, false);
    return result;
  }
  
  /**
   * Binds prefix D to the "DAV:" namespace and selects the D:href children of Elem. It appends
   * each child's text, URL-decoded when Decode is true, to List in document order. List is not
   * cleared first, so existing entries are kept ahead of the new ones.
   */
  static final void hrefsToList(final TElXMLDOMElement Elem, TElStringList List, boolean Decode)
  {
    TElXMLNamespaceMap NSMap = null;
    TElXMLNodeSet Nodes = null;
    int index = 0;
    NSMap = new TElXMLNamespaceMap();
    try
    {
      NSMap.addNamespace("D", "DAV:");
      
      Nodes = ((TElXMLDOMNode)Elem).selectNodes("D:href", NSMap);
      index = -1;
      // With 3 matches the limit is 2 and index runs 0, 1, 2. With no matches the limit is -1 and
      // the loop body never runs.
      final int ForLimit0 = Nodes.getCount() - 1;
      if (ForLimit0 >= 0)
      {
        do
        {
          index++;
          if (!Decode)
            List.add(((TElXMLDOMElement)(Nodes.getNode(index))).getTextContent());
          else
            List.add(decodeXMLURL(((TElXMLDOMElement)(Nodes.getNode(index))).getTextContent()));
        }
        while (!(index == ForLimit0));
      }
    }
    finally
    {
      {
        // This runs in finally, so the node set and namespace map are released even when selection
        // or decoding throws; if selectNodes fails, Nodes is still null here.
        Object[] ref = new Object[1];
        ref[0] = Nodes;
        SBUtils.freeAndNil(ref);
        Nodes = (TElXMLNodeSet)ref[0];
      }
      {
        Object[] ref = new Object[1];
        ref[0] = NSMap;
        SBUtils.freeAndNil(ref);
        NSMap = (TElXMLNamespaceMap)ref[0];
      }
    }
  }
  
  static
  {
    G_TickCounter = 0L;
    tickCounterMaxCount = 24;
  }
}
