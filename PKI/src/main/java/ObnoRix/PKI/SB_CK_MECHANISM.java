/*
 * Maps a mechanism record (mechanism code, parameter pointer and parameter length) onto
 * TElDynStruct's binary layout. doSerialize and doDeserialize handle the three fields in the same
 * order. The sizing constructor fixes alignment and field widths before any serialization.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

/**
 * Struct that holds information about a mechanism.
 */
public class SB_CK_MECHANISM extends TElDynStruct
{	
  public long mechanism;
  public JNI$Pointer pParameter;
  public long ulParameterLen;
  
  /**
   * Write order must match the read order in doDeserialize, or the fields will be read from the
   * wrong offsets.
   */
  protected void doSerialize()
  {
    ((TElDynStruct) this).writeLongInt(mechanism);
    ((TElDynStruct) this).writePtr(pParameter);
    ((TElDynStruct) this).writeLongInt(ulParameterLen);
  }

  protected void doDeserialize()
  {
    mechanism = ((TElDynStruct) this).readLongInt();
    pParameter = ((TElDynStruct) this).readPtr();
    ulParameterLen = ((TElDynStruct) this).readLongInt();
  }


  public SB_CK_MECHANISM(int Alignment, int PointerSize, int LongIntSize)
  {
    super(Alignment, PointerSize, LongIntSize);
    // The widest field sets the maximum; for example, an 8-byte pointer with a 4-byte long gives
    // 8.
    super.FMaxFieldLength = SBUtils.max(LongIntSize, PointerSize); 
    // Starts as the null pointer value, so a mechanism without a parameter still serializes a
    // valid pointer.
    pParameter = SBDynStruct.nullPtr();
  }

  @Override
  public void Destroy()
  {
    super.Destroy();
  }

  /**
   * This constructor never assigns pParameter, so it stays Java null rather than nullPtr().
   */
  public SB_CK_MECHANISM()
  {
  }
  
}
