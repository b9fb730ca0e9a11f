package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * A hash value with the algorithm (and its parameters) that made it: a known hash of CMS content,
 * the certificate hash of an ESS certificate ID, an entry of an ATSHashIndex.
 */
public class TElCMSHash extends TObject
{
	protected int FHashAlgorithm = 32767;
	protected byte[] FHashAlgorithmParams = SBUtils.emptyArray();
	protected byte[] FHashValue = SBUtils.emptyArray();

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public byte[] getHashValue()
	{
		return FHashValue;
	}
}
