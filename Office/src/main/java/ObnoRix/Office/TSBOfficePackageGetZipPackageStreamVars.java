package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * self is a public field with no accessor, so any code in the package may replace it.
 */
final class TSBOfficePackageGetZipPackageStreamVars extends FpcBaseRecordType {
  // Enclosing instance shared with nested routines
  public TElOfficeZipPackage self;

  /**
   * Sets nothing: self stays null until a caller assigns the package.
   */
  public TSBOfficePackageGetZipPackageStreamVars() {}
}
