/*
 * Declares an empty package-private record type whose public constructor adds nothing to
 * FpcBaseRecordType.
 */
package ObnoRix.DAVCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBVCardSaveVars extends FpcBaseRecordType {
  public TSBVCardSaveVars() {}
}
