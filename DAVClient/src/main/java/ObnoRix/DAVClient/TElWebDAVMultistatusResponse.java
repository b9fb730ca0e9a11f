/*
 * Parses a multistatus XML body into an owned DOM document and records each response child node
 * for access by index. loadFromStream must be called before getResponse or getCount give useful
 * results. The recorded nodes belong to FDoc, so they are valid only while this object lives.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVMultistatusResponse extends TObject
{
  protected TElXMLDOMDocument FDoc = null;
  /**
   * Holds references into FDoc, not copies; it is freed before FDoc in Destroy.
   */
  protected ArrayList FResponseList = new ArrayList();
  
  public final TElXMLDOMNode getResponse(int Idx)
  {
    TElXMLDOMNode result = null;
    result = ((TElXMLDOMNode)(FResponseList.getItem(Idx)));
    return result;
  }
  
  public final int getCount()
  {
    int result = 0;
    result = FResponseList.getCount();
    return result;
  }
  
  public TElWebDAVMultistatusResponse()
  {
    super();
    FDoc = new TElXMLDOMDocument();
  }
  
  public void Destroy()
  {
    {
      Object[] ref = new Object[1];
      ref[0] = FResponseList;
      SBUtils.freeAndNil(ref);
      FResponseList = (ArrayList)ref[0];
    }
    {
      Object[] ref = new Object[1];
      ref[0] = FDoc;
      SBUtils.freeAndNil(ref);
      FDoc = (TElXMLDOMDocument)ref[0];
    }
    super.Destroy();
  }
  
  /**
   * The root's local name must equal "multistatus" exactly, but children are matched after
   * lowercasing, so "Response" is also accepted. Namespaces are not checked. Matches are appended
   * without first clearing FResponseList, so a second call keeps the entries from the first call.
   */
  public final void loadFromStream(TElStream Strm)
  {
    TElXMLDOMNode Node = null;
    try
    {
      FDoc.loadFromStream(Strm);
      if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)FDoc.getDocumentElement()).getLocalName(), "multistatus") == 0)
      {
        Node = ((TElXMLDOMNode)FDoc.getDocumentElement()).getFirstChild();
        while (Node != null)
        {
          if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "response") == 0)
            FResponseList.add(Node);
          Node = Node.getNextSibling();
        }
      }
      else
        throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
    }
    catch (java.lang.Exception e0)
    {
      // A false result from defaultExceptionHandler, including for a parse failure, replaces the
      // exception with an invalid-XML EElWebDAVClientError. A true result rethrows the original
      // exception unchanged.
      if (!SBUtils.defaultExceptionHandler(e0))
        throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
      else
        throw e0;
    }
  }
}
