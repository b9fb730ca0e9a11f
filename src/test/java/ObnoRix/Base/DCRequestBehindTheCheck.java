package ObnoRix.Base;

import ObnoRix.PKI.CMSBehindTheCheck;
import ObnoRix.PKI.TElSignedCMSMessage;

/**
 * For tests of signed DC requests: TElDCRequestFactory.signRequest, with the CMS signature made
 * behind TElCMSSignature.sign's licence check.
 */
public final class DCRequestBehindTheCheck
{
	private DCRequestBehindTheCheck()
	{
	}

	public static void signRequest(TElDCAsyncState State, TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		TElSignedCMSMessage CMS = TElDCRequestFactory.createRequestSignature(State);
		CMSBehindTheCheck.sign(CMS.getSignature(0), Cert, Chain);
		TElDCRequestFactory.setRequestSignature(State, CMS);
	}
}
