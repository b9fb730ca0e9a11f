package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty frame of TElPDFAdvancedPublicKeySecurityHandler.loadCMS, passed to writeContentToStream;
 * it carries no state.
 */
final class $SBPAdES$$_fpc_nestedvars$95 extends FpcBaseRecordType
{
}
