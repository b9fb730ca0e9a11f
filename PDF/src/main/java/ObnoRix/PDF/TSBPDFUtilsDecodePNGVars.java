package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty frame of SBPDFUtils.decodePNG, passed to paethPredictor; it carries no state.
 */
final class TSBPDFUtilsDecodePNGVars extends FpcBaseRecordType
{

    public TSBPDFUtilsDecodePNGVars()
    {
    }
}
