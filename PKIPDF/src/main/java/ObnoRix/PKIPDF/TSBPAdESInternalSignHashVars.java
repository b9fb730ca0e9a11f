package ObnoRix.PKIPDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElPDFAdvancedPublicKeySecurityHandler.internalSignHash shares with its
 * nested addRevInfoToCMS, convertToFullResponse and addRevInfoToAdbeRevInfoArchivalAttribute: the
 * handler.
 */
final class TSBPAdESInternalSignHashVars extends FpcBaseRecordType
{
	TElPDFAdvancedPublicKeySecurityHandler self;
}
