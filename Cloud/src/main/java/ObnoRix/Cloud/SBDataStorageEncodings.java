/*
 * Declares one package-visible byte-array constant. Its field object is allocated at declaration
 * and filled once by the static block when the class loads.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

import org.freepascal.rtl.AnsistringClass;

public final class SBDataStorageEncodings {
  static TByteArrayConst SB_OID_ELDOS_ENCINFO_ZLIB = new TByteArrayConst();
  
  private static final void finalizeImplicit(
  )
  {
  }

  static {
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_ENCINFO_ZLIB);
  }
}
