package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;

/**
 * For tests of the code that signs CMS: they begin behind TElCMSSignature.sign's licence check,
 * where the signing itself is done.
 */
public final class CMSBehindTheCheck
{
	private CMSBehindTheCheck()
	{
	}

	public static void sign(TElCMSSignature Signature, TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		Signature.internalSign(Cert, Chain);
	}
}
