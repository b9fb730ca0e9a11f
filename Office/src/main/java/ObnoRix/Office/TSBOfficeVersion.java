/*
 * Holds a version pair as two 16-bit fields at offsets 0 and 2, which fpcDeepCopy copies into
 * another instance.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBOfficeVersion extends FpcBaseRecordType {

  public short Major; // 0
  public short Minor; // 2

  public final void fpcDeepCopy(FpcBaseRecordType dest) {
    TSBOfficeVersion result;
    result = (TSBOfficeVersion) dest;
    result.Major = (short)((Major&0xffff)&0xffff);
    result.Minor = (short)((Minor&0xffff)&0xffff);
  }
}
