package ObnoRix.PKIPDF;

import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFObject;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElPDFAdvancedPublicKeySecurityHandler.saveCustomSignatureProps shares with
 * its nested addExtension: the handler, the catalog's /Extensions and the entry last read.
 */
final class TSBPAdESSaveCustomSignaturePropsVars extends FpcBaseRecordType
{
	TElPDFAdvancedPublicKeySecurityHandler self;
	TElPDFDictionary Exts;
	TElPDFObject Obj;
}
