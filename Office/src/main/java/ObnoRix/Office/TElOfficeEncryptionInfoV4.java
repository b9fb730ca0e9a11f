/*
 * Holds an XML encryption descriptor as raw bytes and moves it to and from a stream behind a
 * 32-bit reserved field. loadFromStream checks that field against 64 and then takes every
 * remaining byte of the stream as the descriptor. saveToStream emits 64 followed by the whole
 * buffer, so a saved object reloads only if nothing else follows it in the stream.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionInfoV4 extends TElOfficeBinaryObject
{
  byte[] FXmlEncryptionDescriptor;

public final void setXmlEncryptionDescriptor(byte[] Value)
{
    FXmlEncryptionDescriptor = SBUtils.cloneArray(Value);
}
 public TElOfficeEncryptionInfoV4()
  {
    super();
    // The one-element cell lets SBUtils.setLength replace the array, and the field is read back
    // from the cell afterwards; skipping that read-back would leave the old reference in the
    // field.
    byte[][] val1 = new byte[1][];
    system.fpc_initialize_array_dynarr(val1, 0); 
    byte[][] cellval1 =  val1;
    cellval1[0] = FXmlEncryptionDescriptor;
    SBUtils.setLength(cellval1,0);
    FXmlEncryptionDescriptor = cellval1[0];
  }
  
  public void Destroy() 
  {
    byte[][] val2 = new byte[1][];
    system.fpc_initialize_array_dynarr(val2, 0);
    byte[][] cellval2 =  val2;
    cellval2[0] = FXmlEncryptionDescriptor;
    SBUtils.releaseArray(cellval2);
    FXmlEncryptionDescriptor = cellval2[0];
    super.Destroy();
  }
  
  public void loadFromStream(TElStream Stream) 
  {
    int Reserved = 0;
    long Size = 0;
    long Pos = 0;
    
    if (Stream != null) 
    {
      Reserved = readUInt32(Stream);
      if (Reserved == 64)
      {
        // the descriptor takes the rest of the stream
        Pos = Stream.getPosition();
        // For example, a stream of 1000 bytes positioned at 4 after the reserved field gives a
        // 996-byte descriptor.
        Size = Stream.getLength() - Pos;
        
        byte[][] val = new byte[1][];
        system.fpc_initialize_array_dynarr(val, 0);
        byte[][] cellval =  val;
        cellval[0] = FXmlEncryptionDescriptor;
        SBUtils.setLength(cellval, (int)Size);  
        FXmlEncryptionDescriptor = cellval[0];
        // A short read, where fewer than Size bytes arrive, raises a read error instead of keeping
        // a partly filled buffer.
        if (Stream.read(FXmlEncryptionDescriptor, 0, (int)Size) != Size) 
          throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
      }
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
      getBytes32(Stream,64);
      Stream.write(FXmlEncryptionDescriptor, 0, (FXmlEncryptionDescriptor==null)?(0):(FXmlEncryptionDescriptor.length));
    } 
    else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public byte[]  getXmlEncryptionDescriptor()
  {  
    // Returns the stored array itself, not a copy, so changes made by the caller reach this
    // object.
    byte[] result = new byte[0];
    result = FXmlEncryptionDescriptor;
    return result;
  }
}
