package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty frame of TElPDFAdvancedPublicKeySecurityHandler.loadCMS, passed to writeContentToStream;
 * it carries no state.
 */
final class TSBPAdESLoadCMSVars extends FpcBaseRecordType
{
}
