/*
 * Record with no fields, passed as the frame argument to getOldestT.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

final class TAnnotSortFuncCompareVars extends FpcBaseRecordType
{

    public TAnnotSortFuncCompareVars()
    {
    }
}
