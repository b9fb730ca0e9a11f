package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElPDFAdvancedPublicKeySecurityHandler.internalSignHash shares with its
 * nested addRevInfoToCMS, convertToFullResponse and addRevInfoToAdbeRevInfoArchivalAttribute: the
 * handler.
 */
final class $SBPAdES$$_fpc_nestedvars$88 extends FpcBaseRecordType
{
	TElPDFAdvancedPublicKeySecurityHandler $self;
}
