/*
 * Builds a font encoding dictionary from a base encoding name and a table of glyph names indexed
 * by character code. The constructor sizes the table to 256 slots. getDifference and setDifference
 * bounds-check against that table and raise EElPDFError when the index is out of range. createDict
 * writes Type, an optional BaseEncoding, and a Differences array that encodes runs of consecutive
 * filled slots, each run preceded by its starting code.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElPDFEncoding extends TElPDFCustomFontObject
{
  protected String FBaseEncoding;
  protected String[] FDifferences;
  /**
   * For example, with slots 65, 66 and 70 set to names x, y and z, the Differences array becomes
   * [65 /x /y 70 /z].
   */
  protected TElPDFDictionary createDict(TElPDFDocument Doc)
  {
    TElPDFDictionary result = null;
    TElPDFArray Diff = null;
    int I = 0;
    boolean Flag = false;
    result = new TElPDFDictionary(Doc.FPDFFile);
    ((TElPDFArray)result).setRender(true);
    SBPDFCore.addNameObjectToDictionary(result, "Type", "Encoding");
    int i;
    if(FBaseEncoding == null)
      i = 0;
    else
      i = FBaseEncoding.length();
    if(i > 0)
      SBPDFCore.addNameObjectToDictionary(result, "BaseEncoding", FBaseEncoding);
    Flag = false;
    // This first pass only checks whether any slot is non-empty, so a table with no names produces
    // no Differences entry.
    String[] FDifferencesWrapper = FDifferences;
    int last = (FDifferencesWrapper != null ?  FDifferencesWrapper.length : 0) - 1;
    for(I = 0; I <= last; I++)
    {
      int i2;
      if(FDifferences[I] == null)
        i2 = 0;
      else
        i2 = FDifferences[I].length();
      if(i2 > 0)
      {
        Flag = true;
        break;
      }
    }
    if(Flag)
    {
      Diff = new TElPDFArray(Doc.FPDFFile);
      Diff.setRender(true);
      result.add(SBUtils.bytesOfString("Differences"), (TElPDFObject)Diff);
      Flag = false;
      String[] FDifferencesWrapper2 = FDifferences;
      int last2 = (FDifferencesWrapper2 != null ?  FDifferencesWrapper2 .length : 0) - 1;
      for(I = 0; I <= last2; I++)
      {
        int i3;
        if(FDifferences[I] == null)
          i3 = 0;
        else
          i3 = FDifferences[I].length();
        // An empty or null slot ends the current run, so the next filled slot must restate its
        // code.
        if(i3 <= 0)
        {
          Flag = false;
          continue;
        }
        if(!Flag)
        {
          SBPDFCore.addIntObjectToArray(Diff, I);
          Flag = true;
        }
        SBPDFCore.addNameObjectToArray(Diff, FDifferences[I]);
      }
    }
    return result;
  }
  
  /**
   * Valid indexes run from 0 to the table length minus one, which is 255 after construction.
   */
  public final String getDifference(int Index)
  {
    String result = "";
    if(Index >= 0 && (FDifferences != null ?  FDifferences .length : 0) > Index)
      result = FDifferences[Index];
    else
      throw new EElPDFError(0x000B0003, "Index out of bounds (%d)", Index);
    return result;
  }
  
  public final void setDifference(int Index, String Name)
  {
    if(Index >= 0 && (FDifferences != null ?  FDifferences .length  : 0) > Index)
      FDifferences[Index] = Name;
    else
      throw new EElPDFError(0x000B0003, "Index out of bounds (%d)", Index);
  }
  
  /**
   * Starts with an empty base encoding and 256 empty difference slots, one per single-byte code.
   */
  public TElPDFEncoding()
  {
    super();
    FBaseEncoding = SBStrUtils.EmptyString;
    String[][] FDifferencesWrapper = new String[1][];
    system.fpc_initialize_array_dynarr(FDifferencesWrapper, 0);
    FDifferencesWrapper[0] = FDifferences;
    SBUtils.setLength(FDifferencesWrapper, 256);
    FDifferences = FDifferencesWrapper[0];
  }
  
  /**
   * Releases the table and the base encoding string before calling the inherited Destroy.
   */
  public void Destroy()
  {
    String[][] FDifferencesWrapper = new String[1][];
    system.fpc_initialize_array_dynarr(FDifferencesWrapper, 0);
    FDifferencesWrapper[0] = FDifferences;
    SBUtils.releaseArray(FDifferencesWrapper);
    FDifferences = FDifferencesWrapper[0];
    String[] FBaseEncodingWrapper = new String[1];
    system.fpc_initialize_array_unicodestring(FBaseEncodingWrapper, 0);
    FBaseEncodingWrapper[0] = FBaseEncoding;
    SBUtils.releaseString(FBaseEncodingWrapper);
    FBaseEncoding = FBaseEncodingWrapper[0];
    super.Destroy();
  }
  
  public String getBaseEncoding()
  {
    String result = "";
    result = FBaseEncoding;
    return result;
  }
  
  public void setBaseEncoding(String Value)
  {
    FBaseEncoding = Value;
  }
  
}
