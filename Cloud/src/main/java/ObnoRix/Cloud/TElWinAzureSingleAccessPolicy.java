/*
 * Represents one signed access policy made of an ID, a start time, an expiry time and a
 * permissions string. loadFromXml fills it from a SignedIdentifier XML element, and reset restores
 * the empty state that the constructor also sets up. prepareID fills in a random hex ID only when
 * none is set, and the setters let every field be changed directly.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElWinAzureSingleAccessPolicy extends TSBBaseObject
{
  protected String FID;
  protected Date FStartTime;
  protected Date FExpiryTime;
  protected String FPermissions;

  protected final void loadFromXml(TElXMLDOMElement Elem)
  {
    String S = "";
    Object obj = null;

    TElXMLDOMNode SubNode = null;
    // Only an element whose local name is SignedIdentifier is accepted. Any other element raises
    // an unexpected-message error and leaves the current values untouched.
    if (SBUtils.compareStr(Elem.getLocalName(), "SignedIdentifier") == 0)
    {
      // Resetting first means a missing Id or AccessPolicy child leaves default values, not values
      // left over from an earlier load.
      reset();
      FID = SBWinAzureDataStorage.getNodeText(Elem.findNode("Id"));
      TElXMLDOMNode Node = Elem.findNode("AccessPolicy");
      if (Node != null)
      {
        SubNode = Node.findNode("Start");
        S = SBWinAzureDataStorage.getNodeText(SubNode);
        // The text is URL-decoded before ISO 8601 parsing, so an escaped colon written as %3A
        // becomes a literal colon before the parse.
        FStartTime = SBUtils.iso8601TimeToDateTime(SBEncoding.urlDecode(S, false));
        SubNode = Node.findNode("Expiry");
        S = SBWinAzureDataStorage.getNodeText(SubNode);
        FExpiryTime = SBUtils.iso8601TimeToDateTime(SBEncoding.urlDecode(S, false));
        SubNode = Node.findNode("Permission");
        FPermissions = SBWinAzureDataStorage.getNodeText(SubNode);
      }
    }
    else
    {
      throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
    }
  }

  public TElWinAzureSingleAccessPolicy()
  {
    reset();
  }

  public void Destroy()
  {
    super.Destroy();
  }

  public final void reset()
  {
    FID = "";
    // OA date 0.0 serves as the no-time value for both start and expiry.
    FStartTime = SBUtils.dateTimeFromOADate(0.0);
    FExpiryTime = SBUtils.dateTimeFromOADate(0.0);
    FPermissions = "";
  }

  public final void prepareID()
  {
    byte[] Buf = new byte[0];
    int I = 0;

    int len;
    if (FID == null)
    {
      len = 0;
    }
    else
    {
      len = FID.length();
    }
    // A null ID and an empty ID are handled the same way. An existing non-empty ID is never
    // replaced.
    if (len == 0)
    {
      // Builds the ID from 16 random bytes as hex
      Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
      SBRandom.sbRndGenerate(Buf, 0, (Buf != null ? Buf.length : 0));
      int last = (Buf != null ? Buf.length : 0) - 1;
      for (I = 0; I <= last; I++){
        // The one-element holder lets the concat helper hand back the joined string, which is then
        // stored into FID.
        String[] idHolder = new String[1];
        system.fpc_initialize_array_unicodestring(idHolder, 0);
        String[] idRef = idHolder;
        idRef[0] = FID;
        // Masking with 0xff maps a negative Java byte into 0 to 255, so each byte yields exactly
        // two hex digits. For example, byte -1 becomes 255, and 16 bytes give a 32-character ID.
        system.fpc_unicodestr_concat(idRef, FID, SBUtils.intToHex(Buf[I] & 0xff, 2));
        FID = idRef[0];
      }
    }
  }

  public String getID()
  {
    String result = "";
    result = FID;
    return result;
  }

  public void setID(String Value)
  {
    FID = Value;
  }

  public Date getStartTime()
  {
    Date result = null;
    result = FStartTime;
    return result;
  }

  public void setStartTime(Date Value)
  {
    FStartTime = Value;
  }

  public Date getExpiryTime()
  {
    Date result = null;
    result = FExpiryTime;
    return result;
  }

  public void setExpiryTime(Date Value)
  {
    FExpiryTime = Value;
  }

  public String getPermissions()
  {
    String result = "";
    result = FPermissions;
    return result;
  }

  public void setPermissions(String Value)
  {
    FPermissions = Value;
  }
}
