/*
 * Stores one 32-bit length value, read with readUInt32 and written with getBytes32, with nothing
 * else in its stream form.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeExtensibilityHeader extends TElOfficeBinaryObject
{
  int FLength;

  public void loadFromStream(TElStream Stream) 
  {
    if (Stream != null) 
      FLength = readUInt32(Stream);
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  
  public void saveToStream(TElStream Stream) 
  {
   if (Stream != null) 
     getBytes32(Stream, FLength); 
    else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public int  getLength()
  {
    return FLength;
  }

  /**
   * Sets only the stored field; it is unrelated to the SBUtils.setLength used by the other
   * classes.
   */
  public void setLength(int Value)
  {
    FLength = Value;
  }

}
