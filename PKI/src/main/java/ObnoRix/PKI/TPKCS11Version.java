/*
 * Two single-byte version numbers, Major then Minor, written and read in that order.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

public class TPKCS11Version extends TElDynStruct {

  public byte Major;
  public byte Minor;

  protected void doSerialize() {
    writeByte((byte) (Major & 0xff));
    writeByte((byte) (Minor & 0xff));
  }

  protected void doDeserialize() {
    Major = readByte();
    Minor = readByte();
  }

  public TPKCS11Version(int Alignment, int PointerSize, int LongIntSize) {
    super(Alignment, PointerSize, LongIntSize);

    // Both fields are single bytes.
    FMaxFieldLength = 1;
  }

  @Override
  public void Destroy() {
    super.Destroy();
  }

  public TPKCS11Version() {
  }
}
