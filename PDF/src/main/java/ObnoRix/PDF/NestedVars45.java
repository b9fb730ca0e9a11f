package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty frame of SBPDFUtils.decodePNG, passed to paethPredictor; it carries no state.
 */
final class NestedVars45 extends FpcBaseRecordType
{

    public NestedVars45()
    {
    }
}
