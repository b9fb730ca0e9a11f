/*
 * Wraps a single identifier string that is read and written as one UTF-8 string through the base
 * class helpers readUTF8String and writeUTF8String.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEndUserLicenseHeader extends TElOfficeBinaryObject
{
  String FID_String;

  public TElOfficeEndUserLicenseHeader()
  {
    super();
    
    // SBUtils.setLength receives the string through a one-element cell, and the field takes back
    // whatever the cell holds afterwards, which starts it at length 0.
    String[] val1 = new String[1];
    system.fpc_initialize_array_unicodestring(val1, 0);
    String[] cellval1 =  val1;
    cellval1[0] = FID_String;
    SBUtils.setLength(cellval1,0);
    FID_String = cellval1[0];
  }

  public void Destroy() 
  {
    String[] val2 = new String[1];
    system.fpc_initialize_array_unicodestring(val2, 0);
    String[] cellval2 =  val2;
    cellval2[0] = FID_String;
    // Release goes through the same kind of cell, so the field ends up holding whatever
    // SBUtils.releaseString leaves there.
    SBUtils.releaseString(cellval2);
    FID_String = cellval2[0];
    super.Destroy();
  }

  public void loadFromStream(TElStream Stream) 
  {
    if (Stream != null) 
      FID_String = readUTF8String(Stream);
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  
  public void saveToStream(TElStream Stream) 
  {
   if (Stream != null) 
     writeUTF8String(Stream,FID_String);
    else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public String  getID_String()
  {  
    return FID_String;
  }

  public void setID_String(String Value)
  {
    FID_String = Value;
  }

}
