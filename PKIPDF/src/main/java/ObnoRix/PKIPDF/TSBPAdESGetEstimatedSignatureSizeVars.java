package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElPDFAdvancedPublicKeySecurityHandler.getEstimatedSignatureSize shares with
 * its nested getRevInfoSize and getCertStorageCertsSize: the handler.
 */
final class TSBPAdESGetEstimatedSignatureSizeVars extends FpcBaseRecordType
{
	TElPDFAdvancedPublicKeySecurityHandler self;
}
