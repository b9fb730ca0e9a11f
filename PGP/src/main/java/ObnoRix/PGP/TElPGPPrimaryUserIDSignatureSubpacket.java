/*
 * Holds a single flag that is read from and written to a one-byte signature subpacket body of type
 * 25. loadFromBuffer turns the byte into FPrimary, and saveToBuffer writes it back as 0 or 1. The
 * assign pair copies the flag between instances, and create builds a new instance through a named
 * static creator.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPPrimaryUserIDSignatureSubpacket extends TElPGPSignatureSubpacket {
  /**
   * The parsed flag. Any nonzero byte sets it on load, and it is saved only as 0 or 1.
   */
  boolean FPrimary;
  
  byte getPacketType() {
    byte Result = 0;
    // Primary User ID subpacket
    Result = 25;
    return Result;
  }
  
  /**
   * The body must be exactly one byte, so a zero-length or longer body throws. For example, byte
   * 0x02 gives true and 0x00 gives false.
   */
  protected void loadFromBuffer(byte[] Buffer, int Size) {
    if (Size == 1) {
      if ((Buffer[0] & 0xff) == 0) {
        FPrimary = false;
      }
      else {
        FPrimary = true;
      }
    }
    else {
      throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
    }
  }
  
  protected void saveToBuffer(byte[][] Buffer, int[] Size) {
    // A missing or empty buffer, or a Size below 1, is answered by reporting the needed length of
    // 1 without writing anything.
    if ((Buffer[0] != null ? Buffer[0].length : 0) == 0 || Size[0] < 1) {
      Size[0] = 1;
      return;
    }
    if (!(FPrimary)) {
      Buffer[0][0] = 0;
    }
    else {
      Buffer[0][0] = 1;
    }
    Size[0] = 1;
  }
  
  public void assign(TObject Source) {
    // The base state is copied before the type check, so a Source of another type has already
    // changed the base fields when the exception is thrown.
    super.assign(Source);
    if (!(Source instanceof TElPGPPrimaryUserIDSignatureSubpacket)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    FPrimary = ((TElPGPPrimaryUserIDSignatureSubpacket) Source).FPrimary;
  }
  
  public void assignTo(TObject Dest) {
    // Delegates to Dest.assign, so the copy logic lives in one place.
    if (!(Dest instanceof TElPGPPrimaryUserIDSignatureSubpacket)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    ((TElPGPPrimaryUserIDSignatureSubpacket) Dest).assign(this);
  }
  
  public boolean getPrimary() {
    boolean Result = false;
    Result = FPrimary;
    return Result;
  }
  
  public void setPrimary(boolean value) {
    FPrimary = value;
  }
  
  public  TElPGPPrimaryUserIDSignatureSubpacket( ) {
    super();
  }
  
  public static TElPGPPrimaryUserIDSignatureSubpacket create__fpcvirtualclassmethod__(Class type) {
    TElPGPPrimaryUserIDSignatureSubpacket result = null;
    result = new TElPGPPrimaryUserIDSignatureSubpacket();
    return result;
  }
  
  public static TElPGPPrimaryUserIDSignatureSubpacket create(Class type) {
    CreateProcVar procVar = new CreateProcVar();
    TElPGPPrimaryUserIDSignatureSubpacket result = null;
    // Binds the named static creator on the given class and calls it with an empty argument array
    // through invokeObjectFunc. The result is then cast back to this type.
    procVar = new CreateProcVar(type, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
    result = procVar.invoke();
    return result;
  }
  
  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }
    
    public CreateProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateProcVar() {
    }
    
    public final TElPGPPrimaryUserIDSignatureSubpacket invoke() {
      TElPGPPrimaryUserIDSignatureSubpacket result = null;
      Object[] args = new Object[]{};
      result = (TElPGPPrimaryUserIDSignatureSubpacket) invokeObjectFunc(args);
      return result;
    }
  }
}
