/*
 * Describes one address book: a description string, a maximum resource size and an owned list of
 * supported address-data entries. Only getters are exposed in this class; the protected fields are
 * filled by code that can reach them. Destroy frees every entry and then the list, so entries
 * obtained through getSupportedAddressData must not be used after the owner is destroyed.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCardDavAddressBookInfo extends TObject
{
  protected String FDescription = SBStrUtils.EmptyString;
  /**
   * Owns its TElCardDavSupportedAddressData items; Destroy frees each one before freeing the list.
   */
  protected ArrayList FSupportedAddressData = null;
  protected int FMaxResourceSize = 0;
  
  public final int getSupportedAddressDataCount()
  {
    int result = 0;
    result = FSupportedAddressData.getCount();
    return result;
  }
  
  /**
   * Index must lie in 0..getSupportedAddressDataCount()-1. The returned entry stays owned by this
   * object.
   */
  public final TElCardDavSupportedAddressData getSupportedAddressData(int Index)
  {
    TElCardDavSupportedAddressData result = null;
    result = ((TElCardDavSupportedAddressData)(FSupportedAddressData.getItem(Index)));
    return result;
  }
  
  public TElCardDavAddressBookInfo()
  {
    super();
    FSupportedAddressData = new ArrayList();
  }
  
  /**
   * Items are freed first, while the list still exists to index them. After that the list itself
   * is released and the description handed to releaseString. Each slot is written back from
   * ref[0], so the fields hold whatever the helpers leave there.
   */
  public void Destroy()
  {
    int index = 0;
    index = -1;
    final int ForLimit0 = FSupportedAddressData.getCount() - 1;
    if (ForLimit0 >= 0)
    {
      do
      {
        index++;
        ((TElCardDavSupportedAddressData)(FSupportedAddressData.getItem(index))).Free();
      }
      while (!(index == ForLimit0));
    }
    {
      Object[] ref = new Object[1];
      ref[0] = FSupportedAddressData;
      SBUtils.freeAndNil(ref);
      FSupportedAddressData = (ArrayList)ref[0];
    }
    {
      String[] ref = new String[1];
      system.fpc_initialize_array_unicodestring(ref, 0);
      ref[0] = FDescription;
      SBUtils.releaseString(ref);
      FDescription = ref[0];
    }
    super.Destroy();
  }
  
  public String getDescription()
  {
    String result = "";
    result = FDescription;
    return result;
  }
  
  public int getMaxResourceSize()
  {
    int result = 0;
    result = FMaxResourceSize;
    return result;
  }
}
