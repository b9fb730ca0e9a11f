/*
 * Holds token details as 32-bit counters, fixed-size byte arrays and two nested version structs,
 * and converts them to and from the base struct's binary form. doSerialize and doDeserialize must
 * handle the fields in exactly the same order. The argument constructor allocates the arrays and
 * nested structs that doDeserialize fills in place. Destroy releases them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

public class TPKCS11TokenInfo extends TElDynStruct {

  public byte[] _label;
  public byte[] manufacturerID;
  public byte[] model;
  public byte[] serialNumber;
  public int flags;
  public int ulMaxSessionCount;
  public int ulSessionCount;
  public int ulMaxRwSessionCount;
  public int ulRwSessionCount;
  public int ulMaxPinLen;
  public int ulMinPinLen;
  public int ulTotalPublicMemory;
  public int ulFreePublicMemory;
  public int ulTotalPrivateMemory;
  public int ulFreePrivateMemory;
  public TPKCS11Version hardwareVersion;
  public TPKCS11Version firmwareVersion;
  public byte[] utcTime;

  /**
   * The write order here is the layout. Reordering or adding a field without the same change in
   * doDeserialize shifts every later field on the read side.
   */
  protected void doSerialize() {
    writeArray(_label);
    writeArray(manufacturerID);
    writeArray(model);
    writeArray(serialNumber);
    // Masking widens each int as unsigned, so flags = -1 is written as 4294967295 instead of a
    // sign-extended -1L.
    writeLongInt(flags & 0xffffffffL);
    writeLongInt(ulMaxSessionCount & 0xffffffffL);
    writeLongInt(ulSessionCount & 0xffffffffL);
    writeLongInt(ulMaxRwSessionCount & 0xffffffffL);
    writeLongInt(ulRwSessionCount & 0xffffffffL);
    writeLongInt(ulMaxPinLen & 0xffffffffL);
    writeLongInt(ulMinPinLen & 0xffffffffL);
    writeLongInt(ulTotalPublicMemory & 0xffffffffL);
    writeLongInt(ulFreePublicMemory & 0xffffffffL);
    writeLongInt(ulTotalPrivateMemory & 0xffffffffL);
    writeLongInt(ulFreePrivateMemory & 0xffffffffL);
    writeStruct(hardwareVersion);
    writeStruct(firmwareVersion);
    writeArray(utcTime);
  }

  /**
   * The fixed read lengths (32, 32, 16, 16, then 16 for utcTime) match the sizes the constructor
   * allocates.
   */
  protected void doDeserialize() {
    _label = readArray(32);
    manufacturerID = readArray(32);
    model = readArray(16);
    serialNumber = readArray(16);
    // The cast keeps only the low 32 bits, so 4294967295 read back becomes -1, which round-trips
    // the masked write above.
    flags = (int) readLongInt();
    ulMaxSessionCount = (int) readLongInt();
    ulSessionCount = (int) readLongInt();
    ulMaxRwSessionCount = (int) readLongInt();
    ulRwSessionCount = (int) readLongInt();
    ulMaxPinLen = (int) readLongInt();
    ulMinPinLen = (int) readLongInt();
    ulTotalPublicMemory = (int) readLongInt();
    ulFreePublicMemory = (int) readLongInt();
    ulTotalPrivateMemory = (int) readLongInt();
    ulFreePrivateMemory = (int) readLongInt();
    // readStruct fills the existing nested objects, so they must already exist. The no-argument
    // constructor leaves them null.
    readStruct(hardwareVersion);
    readStruct(firmwareVersion);
    utcTime = readArray(16);
  }

  public TPKCS11TokenInfo(int Alignment, int PointerSize, int LongIntSize) {
    super(Alignment, PointerSize, LongIntSize);
    hardwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
    firmwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);

    // SBUtils takes arrays by reference through one-element holders
    byte[][] holder = new byte[][] { _label };
    // These lengths must stay equal to the readArray lengths in doDeserialize.
    SBUtils.setLength(holder, 32);
    _label = holder[0];
    holder = new byte[][] { manufacturerID };
    SBUtils.setLength(holder, 32);
    manufacturerID = holder[0];
    holder = new byte[][] { model };
    SBUtils.setLength(holder, 16);
    model = holder[0];
    holder = new byte[][] { serialNumber };
    SBUtils.setLength(holder, 16);
    serialNumber = holder[0];
    holder = new byte[][] { utcTime };
    SBUtils.setLength(holder, 16);
    utcTime = holder[0];

    flags = 0;
    FMaxFieldLength = LongIntSize;
  }

  @Override
  public void Destroy() {
    // Each holder's slot is copied back so the field takes whatever value the call left there. The
    // nested structs and arrays are handled before super.Destroy runs.
    Object[] objHolder = new Object[] { hardwareVersion };
    SBUtils.freeAndNil(objHolder);
    hardwareVersion = (TPKCS11Version) objHolder[0];
    objHolder = new Object[] { firmwareVersion };
    SBUtils.freeAndNil(objHolder);
    firmwareVersion = (TPKCS11Version) objHolder[0];

    byte[][] holder = new byte[][] { _label };
    SBUtils.releaseArray(holder);
    _label = holder[0];
    holder = new byte[][] { manufacturerID };
    SBUtils.releaseArray(holder);
    manufacturerID = holder[0];
    holder = new byte[][] { model };
    SBUtils.releaseArray(holder);
    model = holder[0];
    holder = new byte[][] { serialNumber };
    SBUtils.releaseArray(holder);
    serialNumber = holder[0];
    holder = new byte[][] { utcTime };
    SBUtils.releaseArray(holder);
    utcTime = holder[0];

    super.Destroy();
  }

  /**
   * Leaves every array and both version structs null, so this instance cannot be serialized or
   * deserialized as it stands.
   */
  public TPKCS11TokenInfo() {
  }
}
