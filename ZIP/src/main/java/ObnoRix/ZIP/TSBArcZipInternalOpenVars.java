/*
 * Declares a final, fieldless record type whose constructor only runs base-class setup.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseRecordType;

@SuppressWarnings({"unused", "RedundantCast", "RedundantSuppression"})
final class TSBArcZipInternalOpenVars extends FpcBaseRecordType
{
    public TSBArcZipInternalOpenVars()
    {
    }
}
