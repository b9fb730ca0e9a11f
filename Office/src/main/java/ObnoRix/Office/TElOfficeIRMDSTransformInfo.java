/*
 * Combines a transform info header, an extensibility header and a UTF-8 license string into one
 * record and serializes them in that order. Each header is handled by its own loadFromStream or
 * saveToStream. Both child headers are created with the object and stay owned by it until Destroy
 * frees them, so the two getters hand out live references rather than new objects.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeIRMDSTransformInfo extends TElOfficeBinaryObject
{
  TElOfficeExtensibilityHeader FExtensibilityHeader;
  /**
   * Created at field initialization, before the constructor body runs, so it already exists when
   * the extensibility header is built.
   */
  TElOfficeTransformInfoHeader FTransformInfoHeader = new TElOfficeTransformInfoHeader();
  String FXrMLLicense;

  public TElOfficeIRMDSTransformInfo()
  {
    super();
    FExtensibilityHeader = new TElOfficeExtensibilityHeader();
    String[] val1 = new String[1];  
    system.fpc_initialize_array_unicodestring(val1, 0);
    String[] cellval1 =  val1;
    cellval1[0] = FXrMLLicense;
    SBUtils.setLength(cellval1,0);
    FXrMLLicense = cellval1[0];
  }

  public void Destroy() 
  {
    Object[] val2 = new Object[1];

    val2[0] = FTransformInfoHeader;
    // freeAndNil works on the cell, so the field is reset from the cell afterwards; the same is
    // done for the extensibility header.
    SBUtils.freeAndNil(val2);
    FTransformInfoHeader = (TElOfficeTransformInfoHeader)val2[0];

    Object[] val3 = new Object[1];
    val3[0] = FExtensibilityHeader;
    SBUtils.freeAndNil(val3);
    FExtensibilityHeader = (TElOfficeExtensibilityHeader)val3[0];

    String[] val4 = new String[1];
    system.fpc_initialize_array_unicodestring(val4, 0);
    String[] cellval4 =  val4;
    cellval4[0] = FXrMLLicense;
    SBUtils.releaseString(cellval4);
    FXrMLLicense = cellval4[0];
    super.Destroy();
  }

  public void loadFromStream(TElStream Stream) 
  {
    if (Stream != null) 
    {
      FTransformInfoHeader.loadFromStream(Stream);
      FExtensibilityHeader.loadFromStream(Stream);
      // The license is read last because both headers come first in the stream; saveToStream must
      // keep the same order.
      FXrMLLicense = readUTF8String(Stream);
    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  
  public void saveToStream(TElStream Stream) 
  {
   if (Stream != null) 
   {
     FTransformInfoHeader.saveToStream(Stream);
     FExtensibilityHeader.saveToStream(Stream);
     writeUTF8String(Stream,FXrMLLicense);
   }
   else
     throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public TElOfficeTransformInfoHeader  getTransformInfoHeader()
  { 
    TElOfficeTransformInfoHeader   result = null;
    result = FTransformInfoHeader;

    return result;
  }
  
  public TElOfficeExtensibilityHeader getExtensibilityHeader()
  {    
    TElOfficeExtensibilityHeader  result = null;
    result = FExtensibilityHeader;
    return result;
  }
  
  public String  getXrMLLicense()
  {  
    return FXrMLLicense;
  }

  public void setXrMLLicense(String Value)
  {
    FXrMLLicense = Value;
  }

}
