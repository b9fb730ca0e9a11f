package ObnoRix.SMIME;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElSMIMEMessageVerifier;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Working state for a verify step. Each saved* field pairs with a working field of the same type.
 */
final class $SBSMIMECore$$_fpc_nestedvars$635 extends FpcBaseRecordType
{
	public $SBSMIMECore$$_fpc_nestedvars$635 ()
	{
	}



	public TElSMIMEMessageVerifier sMimeMsgVerifier;
	public $SBSMIMECore$$_fpc_nestedvars$96 $parentfp;
	public int iErrCode;
	public TElCustomCertStorage vCertStorage;
	public short vErrors;
	public TElSMIMEMessageVerifier savedMsgVerifier;
	public short savedErrors;
	public TElCustomCertStorage savedCertStorage;
	public int savedErrCode;

}
