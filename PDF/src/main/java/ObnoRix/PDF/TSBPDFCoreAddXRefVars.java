package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Frame of TElPDFXRefs.addXRef handed on to its nested addXRefInsertEntry: the list itself.
 */
final class TSBPDFCoreAddXRefVars extends FpcBaseRecordType
{
    public TElPDFXRefs self;

    public TSBPDFCoreAddXRefVars()
    {
    }
}
