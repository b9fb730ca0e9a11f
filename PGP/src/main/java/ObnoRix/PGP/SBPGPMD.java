package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;

/**
 * Hashing by OpenPGP hash algorithm number (RFC 4880, 9.4): the numbers are mapped to the library's
 * hash algorithms by SBPGPUtils.translateMDAlgorithmFromPGP.
 */
public final class SBPGPMD
{
	/** Creates in Context[0] a hash function of the OpenPGP algorithm Algorithm. */
	public static final void mdInitialize(TElHashFunction[] Context, int Algorithm)
	{
		Context[0] = new TElHashFunction(SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm), (TElCustomCryptoProvider) null);
	}

	/** Returns the digest of the function in Context[0] and frees it (Context[0] becomes null). */
	public static final byte[] mdFinalize(TElHashFunction[] Context)
	{
		byte[] result = Context[0].finish();
		Object[] Ref = new Object[] { Context[0] };
		SBUtils.freeAndNil(Ref);
		Context[0] = (TElHashFunction) Ref[0];
		return result;
	}

	/** The digest of the first Size bytes of Buffer under the OpenPGP algorithm Algorithm. */
	public static final byte[] mdHash(int Algorithm, byte[] Buffer, int Size)
	{
		return TElHashFunction.hash(TElHashFunction.class, SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm), Buffer, 0, Size);
	}

	/** The digest size of the OpenPGP algorithm Algorithm, in bytes. */
	public static final int mdGetDigestSize(int Algorithm)
	{
		return SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm)) >>> 3;
	}
}
