package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Frame that NestedVars3289 links to through parentFp; it carries no state.
 */
final class NestedVars1401 extends FpcBaseRecordType
{

    public NestedVars1401()
    {
    }
}
