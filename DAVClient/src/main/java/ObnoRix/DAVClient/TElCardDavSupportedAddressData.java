/*
 * Holds a content type and version string pair for one supported address-data entry, exposed only
 * through getters. Destroy passes both strings to releaseString before the base destructor runs.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCardDavSupportedAddressData extends TObject
{
  protected String FContentType = SBStrUtils.EmptyString;
  protected String FVersion = SBStrUtils.EmptyString;
  
  /**
   * Each string goes through a one-element array so that releaseString can replace it, and the
   * result is stored back into the field.
   */
  public void Destroy()
  {
    {
      String[] ref = new String[1];
      system.fpc_initialize_array_unicodestring(ref, 0);
      ref[0] = FContentType;
      SBUtils.releaseString(ref);
      FContentType = ref[0];
    }
    {
      String[] ref = new String[1];
      system.fpc_initialize_array_unicodestring(ref, 0);
      ref[0] = FVersion;
      SBUtils.releaseString(ref);
      FVersion = ref[0];
    }
    super.Destroy();
  }
  
  public String getContentType()
  {
    String result = "";
    result = FContentType;
    return result;
  }
  
  public String getVersion()
  {
    String result = "";
    result = FVersion;
    return result;
  }
}
