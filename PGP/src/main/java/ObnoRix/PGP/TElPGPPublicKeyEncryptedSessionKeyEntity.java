/*
 * Models a packet of type 1 that carries a session key encrypted to a public key: a version, an
 * 8-byte key ID, an algorithm number and one or two encrypted values. bodyLoaded parses the raw
 * body in FBuffer into those fields, and beforeSave rebuilds a body in FInternalBuffer from them.
 * Both must therefore keep the same layout: a version byte, the key ID, an algorithm byte, then
 * fields that depend on the algorithm. The accessors copy the key ID and the encrypted key in and
 * out rather than handing out the stored objects.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPublicKeyEncryptedSessionKeyEntity extends TElPGPEntity {
  protected byte FVersion;
  /**
   * Always the 8-byte array allocated in the constructor. Setters, assign and bodyLoaded copy into
   * it rather than replacing it.
   */
  protected byte[] FKeyID;
  protected int FPublicKeyAlgorithm;
  /**
   * Value0 and Value1 hold the encrypted parts, and which of them are used depends on
   * FPublicKeyAlgorithm.
   */
  protected TSBPGPEncryptedSymmetricKey FEncryptedKey;
  
  protected boolean isValidType(byte b) {
    // Masks the byte to unsigned so that tag bytes above 127 compare correctly. Only packet type 1
    // is accepted.
    short PacketType = (short) (b & 0xff);
    boolean Result = false;
    switch ((((PacketType)))) {
      case /* TPGPPacketType.ptPublicKeyEncryptedSessionKey */(1) :
        Result = true;
        break;
      default:
        Result = false;
        break;
    }
    return Result;
  }
  
  protected void bodyLoaded() {
    // Index is the read position in FBuffer and Size is the number of bytes left after it. Each
    // step advances one and shrinks the other by the same amount.
    int Index = 0;
    int Size = 0;
    int MPISize = 0;
    Index = 0;
    Size = super.FBuffer != null ? super.FBuffer.length : 0;
    // An empty body throws. Versions 2 and 3 share one layout, and any other version throws.
    if (Size >= 1) {
      FVersion = (byte) (super.FBuffer[Index] & 0xff);
      Index++;
      Size--;
      switch ((((FVersion & 0xff)))) {
        case 3:
          /* fallthrough */
        case 2:
          // Needs 8 key ID bytes plus 1 algorithm byte. For example, a 10-byte body passes with
          // Size 0 left for the algorithm fields.
          if (Size >= 9) {
            SBUtils.sbMove(super.FBuffer, Index, FKeyID, 0, 8);
            FPublicKeyAlgorithm = super.FBuffer[Index + 8] & 0xff;
            Index += 9;
            Size -= 9;
            switch ((FPublicKeyAlgorithm)) {
              case 16:
                /* fallthrough */
              case 20:
                // Algorithms 16 and 20 carry two MPIs back to back. Each is copied using the byte
                // count that mpIntSize reports at the current Index, and beforeSave writes those
                // bytes back unchanged.
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                byte[][] value0Ref12 = new byte[][] {FEncryptedKey.Value0};
                SBUtils.setLength(value0Ref12, MPISize);
                FEncryptedKey.Value0 = value0Ref12[0];
                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                Index += MPISize;
                Size -= MPISize;
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                byte[][] value1Ref = new byte[][] {FEncryptedKey.Value1};
                SBUtils.setLength(value1Ref, MPISize);
                FEncryptedKey.Value1 = value1Ref[0];
                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value1, 0, MPISize);
                break;
              case 18:
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                byte[][] value0Ref13 = new byte[][] {FEncryptedKey.Value0};
                SBUtils.setLength(value0Ref13, MPISize);
                FEncryptedKey.Value0 = value0Ref13[0];
                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                Index += MPISize;
                Size -= MPISize;
                if (Size < 1) {
                  throw new EElPGPInvalidPacketException("Invalid PGP packet");
                }
                // The second field is a length byte L followed by L bytes. With L = 5, at least 6
                // bytes must remain, and Value1 receives the 5 bytes without the length byte.
                if (Size < 1 + (super.FBuffer[Index] & 0xff)) {
                  throw new EElPGPInvalidPacketException("Invalid PGP packet");
                }
                MPISize = super.FBuffer[Index] & 0xff;
                byte[][] value1Ref2 = new byte[][] {FEncryptedKey.Value1};
                SBUtils.setLength(value1Ref2, MPISize);
                FEncryptedKey.Value1 = value1Ref2[0];
                SBUtils.sbMove(super.FBuffer, Index + 1, FEncryptedKey.Value1, 0, MPISize)
                ;
                break;
              case 1:
                /* fallthrough */
              case 2:
                // Algorithms 1 and 2 carry a single MPI in Value0, and Value1 is left as it was.
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                byte[][] value0Ref14 = new byte[][] {FEncryptedKey.Value0};
                SBUtils.setLength(value0Ref14, MPISize);
                FEncryptedKey.Value0 = value0Ref14[0];
                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                break;
              default:
                throw new EElPGPInvalidPacketException("Unknown Public Key algorithm");
            }
          }
          else {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
          }
          break;
        default:
          throw new EElPGPInvalidPacketException("Unknown PGP packet version");
      }
    }
    else {
      throw new EElPGPInvalidPacketException("Invalid PGP packet");
    }
  }
  
  protected void beforeSave() {
    int Size = 0;
    int Index = 0;
    // Starts with the fixed 10-byte header: the version at 0, the key ID at 1 to 8 and the
    // algorithm at 9. An algorithm number outside the handled cases yields only this header.
    byte[][] internalBufferRef = new byte[][] {FInternalBuffer};
    SBUtils.setLength(internalBufferRef, 10);
    FInternalBuffer = internalBufferRef[0];
    FInternalBuffer[0] = (byte) (FVersion & 0xff);
    SBUtils.sbMove(FKeyID, 0, FInternalBuffer, 1, 8);
    FInternalBuffer[9] = (byte) (FPublicKeyAlgorithm & 0xff);
    switch ((FPublicKeyAlgorithm)) {
      case 16:
        /* fallthrough */
      case 20:
        // Grows the buffer once per value and appends it, so Value0 lands at offset 10 and Value1
        // directly after it. For example, two 130-byte values give a 270-byte body.
        Index = 10;
        Size = FEncryptedKey.Value0 != null ? FEncryptedKey.Value0.length : 0;
        byte[][] internalBufferRef2 = new byte[][] {FInternalBuffer};
        SBUtils.setLength(internalBufferRef2, Size + Index);
        FInternalBuffer = internalBufferRef2[0];
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, Index, Size);
        Index += Size;
        Size = FEncryptedKey.Value1 != null ? FEncryptedKey.Value1.length : 0;
        byte[][] internalBufferRef3 = new byte[][] {FInternalBuffer};
        SBUtils.setLength(internalBufferRef3, Size + Index);
        FInternalBuffer = internalBufferRef3[0];
        SBUtils.sbMove(FEncryptedKey.Value1, 0, FInternalBuffer, Index, Size);
        break;
      case 18:
        Size = (FEncryptedKey.Value0 != null ? FEncryptedKey.Value0.length : 0) + 10;
        byte[][] internalBufferRef4 = new byte[][] {FInternalBuffer};
        SBUtils.setLength(internalBufferRef4, Size);
        FInternalBuffer = internalBufferRef4[0];
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, 10, Size - 10);
        Index = Size;
        // Value1 is written behind a one-byte prefix holding its length masked to a byte, which is
        // the form bodyLoaded reads back.
        Size = (FEncryptedKey.Value1 != null ? FEncryptedKey.Value1.length : 0) + 1;
        byte[][] internalBufferRef5 = new byte[][] {FInternalBuffer};
        SBUtils.setLength(internalBufferRef5, Index + Size);
        FInternalBuffer = internalBufferRef5[0];
        FInternalBuffer[Index + 0] = (byte) (((FEncryptedKey.Value1 != null ? FEncryptedKey.Value1.length : 0) & 0xff));
        SBUtils.sbMove(FEncryptedKey.Value1, 0, FInternalBuffer, Index + 1, Size - 1);
        break;
      case 1:
        /* fallthrough */
      case 2:
        // Writes a single value after the header. For example, a 130-byte Value0 gives a 140-byte
        // body.
        Size = (FEncryptedKey.Value0 != null ? FEncryptedKey.Value0.length : 0) + 10;
        byte[][] internalBufferRef6 = new byte[][] {FInternalBuffer};
        SBUtils.setLength(internalBufferRef6, Size);
        FInternalBuffer = internalBufferRef6[0];
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, 10, Size - 10);
        break;
    }
  }
  
  public TElPGPPublicKeyEncryptedSessionKeyEntity() {
    super();
    FKeyID = new byte[8];
    FEncryptedKey = new TSBPGPEncryptedSymmetricKey();
    // The packet type is fixed to 1 so that isValidType accepts it, and the version defaults to 3.
    super.FPacketType = /* TPGPPacketType.ptPublicKeyEncryptedSessionKey */(1);
    FVersion = 3;
  }
  
  public void Destroy() {
    super.Destroy();
  }
  
  public void assign(TObject Source) {
    super.assign(Source);
    if (!(Source instanceof TElPGPPublicKeyEncryptedSessionKeyEntity)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    // Besides the parsed fields, the raw FBuffer is cloned too, so the copy also holds the
    // source's loaded body.
    SBUtils.sbMove(((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FKeyID, 0, FKeyID, 0, 8);
    FPublicKeyAlgorithm = ((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FPublicKeyAlgorithm;
    FVersion = (byte) (((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FVersion & 0xff);
    FEncryptedKey.Value0 = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FEncryptedKey.Value0);
    FEncryptedKey.Value1 = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FEncryptedKey.Value1);
    super.FBuffer = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity) Source).FBuffer);
  }
  
  public void assignTo(TObject Dest) {
    if (!(Dest instanceof TElPGPPublicKeyEncryptedSessionKeyEntity)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    ((TElPGPPublicKeyEncryptedSessionKeyEntity) Dest).assign(this);
  }
  
  public byte[] getKeyID() {
    // Returns a fresh array, so callers cannot change the stored key ID through it.
    byte[] result = new byte[8];
    system.fpc_copy_shallow_array(FKeyID, result, -1, -1);
    return result;
  }
  
  public void setKeyID(byte[] value) {
    system.fpc_copy_shallow_array(value, FKeyID, -1, -1);
  }
  
  public int getPublicKeyAlgorithm() {
    int Result = 0;
    Result = FPublicKeyAlgorithm;
    return Result;
  }
  
  public void setPublicKeyAlgorithm(int value) {
    FPublicKeyAlgorithm = value;
  }
  
  public TSBPGPEncryptedSymmetricKey getEncryptedKey() {
    // Fills a new object from the field via fpcDeepCopy, so the caller never receives the field
    // object itself.
    TSBPGPEncryptedSymmetricKey result = new TSBPGPEncryptedSymmetricKey();
    FEncryptedKey.fpcDeepCopy(result);
    return result;
  }
  
  public void setEncryptedKey(TSBPGPEncryptedSymmetricKey value) {
    // Keeps the existing field object and fills it from value. A null value throws
    // NullPointerException.
    value.fpcDeepCopy(FEncryptedKey);
  }
  
  public static TElPGPPublicKeyEncryptedSessionKeyEntity create__fpcvirtualclassmethod__(Class type) {
    TElPGPPublicKeyEncryptedSessionKeyEntity result = null;
    result = new TElPGPPublicKeyEncryptedSessionKeyEntity();
    return result;
  }
  
  public static TElPGPPublicKeyEncryptedSessionKeyEntity create(Class type) {
    CreateProcVar procVar = new CreateProcVar();
    TElPGPPublicKeyEncryptedSessionKeyEntity result = null;
    // Binds the named static creator on the given class and calls it with no arguments. The result
    // is then cast back to this entity type.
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
    
    public final TElPGPPublicKeyEncryptedSessionKeyEntity invoke() {
      TElPGPPublicKeyEncryptedSessionKeyEntity result = null;
      Object[] args = new Object[]{};
      result = (TElPGPPublicKeyEncryptedSessionKeyEntity) invokeObjectFunc(args);
      return result;
    }
  }
}
