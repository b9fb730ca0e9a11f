/*
 * Declares a fieldless record type that inherits all behavior from FpcBaseRecordType.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseRecordType;

@SuppressWarnings({"unused", "RedundantCast", "RedundantSuppression"})
final class TSBArcGZipAddVars extends FpcBaseRecordType
{
    public TSBArcGZipAddVars()
    {
    }
}
