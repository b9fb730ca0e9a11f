/*
 * Record holding a verifier, an error code, error flags and a certificate storage, each paired
 * with a saved field, plus parentFrame linking to the decoder's shared variables.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElSMIMEMessageVerifier;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSMIMECoreUnSignPartVars extends FpcBaseRecordType
{
	public TSBSMIMECoreUnSignPartVars ()
	{
	}



	public TElSMIMEMessageVerifier sMimeMsgVerifier;
	public TSBSMIMECoreDecoderDecodeVars parentFrame;
	public int iErrCode;
	public TElCustomCertStorage vCertStorage;
	public short vErrors;
	public TElSMIMEMessageVerifier savedMsgVerifier;
	public short savedErrors;
	public TElCustomCertStorage savedCertStorage;
	public int savedErrCode;

}
