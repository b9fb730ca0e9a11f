package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElPDFAdvancedPublicKeySecurityHandler.getEstimatedSignatureSize shares with
 * its nested getRevInfoSize and getCertStorageCertsSize: the handler.
 */
final class $SBPAdES$$_fpc_nestedvars$84 extends FpcBaseRecordType
{
	TElPDFAdvancedPublicKeySecurityHandler $self;
}
