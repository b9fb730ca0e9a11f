/*
 * Carries the name, block size and cipher mode of an encryption transform and serializes them in a
 * fixed order. The order is a UTF-8 name, then three 32-bit values for block size, cipher mode and
 * a reserved field that must be 4. loadFromStream and saveToStream follow the same order, so
 * changing one needs the same change in the other.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionTransformInfo extends TElOfficeBinaryObject
{
  String FEncryptionName;
  int FEncryptionBlockSize;
  int FCipherMode;

  public TElOfficeEncryptionTransformInfo()
  {
    super();
    
    // This is the same one-element cell pattern used for arrays: SBUtils.setLength gets the string
    // through the cell, and the result is copied back to the field.
    String[] val1 = new String[1];
    system.fpc_initialize_array_unicodestring(val1, 0);  
    String[] cellval1 =  val1;
    cellval1[0] = FEncryptionName;
    SBUtils.setLength(cellval1,0);
    FEncryptionName = cellval1[0];
    FEncryptionBlockSize = 0;
    FCipherMode = 0;
  }

  public void Destroy() 
  {
    String[] val2 = new String[1];
    system.fpc_initialize_array_unicodestring(val2, 0); 
    String[] cellval2 =  val2;
    cellval2[0] = FEncryptionName;
    SBUtils.releaseString(cellval2);
    FEncryptionName = cellval2[0];
    super.Destroy();
  }

  public void loadFromStream(TElStream Stream) 
  {
    int Reserved = 0;
    
    if (Stream != null) 
    {
      // The fields are assigned before the reserved value is checked, so when the reserved value
      // is invalid the exception leaves the new name, block size and cipher mode in place.
      FEncryptionName = readUTF8String(Stream);
      FEncryptionBlockSize = readUInt32(Stream);
      FCipherMode = readUInt32(Stream);
      Reserved = readUInt32(Stream);
      if (Reserved==4)
      {}
      else
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RESERVED_VALUE, "Invalid reserved value");
    } 
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  
  public void saveToStream(TElStream Stream) 
  {
   if (Stream != null) 
    {
      writeUTF8String(Stream,FEncryptionName);
      getBytes32(Stream, FEncryptionBlockSize); 
      getBytes32(Stream, FCipherMode); 
      // The constant 4 matches the only reserved value loadFromStream accepts.
      getBytes32(Stream,4);
    } 
    else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public String  getEncryptionName()
  {  
    return FEncryptionName;
  }

  public void setEncryptionName(String Value)
  {
    FEncryptionName = Value;
  }
  
  public int  getEncryptionBlockSize()
  {  
    return FEncryptionBlockSize;
  }

  public void setEncryptionBlockSize(int Value)
  {
    FEncryptionBlockSize = Value;
  }

  public int  getCipherMode()
  {
    return FCipherMode;

  }

  public void setCipherMode(int Value)
  {
    FCipherMode = Value;
  }

}
