/*
 * Record holding one public reference, parentFp, to a NestedVars1401 instance.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars3289 extends FpcBaseRecordType
{
    public NestedVars1401 parentFp;

    public NestedVars3289()
    {
    }
}
