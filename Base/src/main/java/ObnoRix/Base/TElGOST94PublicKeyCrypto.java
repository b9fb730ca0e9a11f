/*
 * Signs and verifies GOST R 34.10-94 signatures with the key of a TElGOST94KeyMaterial, using
 * BouncyCastle's GOST3410Signer over the digest that hashOf gives for the input. sign builds
 * private-key parameters from the material's X and parameter set, adds the shared random source,
 * and packs the signer's pair into 64 bytes through joinSR. verify splits a 64-byte signature back
 * into its halves and passes them in the order the signer expects.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.GOST3410PrivateKeyParameters;
import org.bouncycastle.crypto.params.GOST3410PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.GOST3410Signer;

/**
 * GOST R 34.10-94 signatures over a GOST R 34.11-94 hash: the signature is S then R, 32 bytes each,
 * big-endian (RFC 4491).
 */
public class TElGOST94PublicKeyCrypto extends TElPublicKeyCrypto
{

	public TElGOST94PublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
		FHashAlgorithm = 28940;
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElGOST94KeyMaterial;
	}

	/** S then R, each Length bytes big-endian. */
	static byte[] joinSR(BigInteger[] RS, int Length)
	{
		byte[] r = new byte[Length * 2];
		// BouncyCastle returns {r, s}, so RS[1] (S) fills bytes 0..Length-1 and RS[0] (R) the
		// rest. With Length 32, S lands in bytes 0..31 and R in bytes 32..63.
		System.arraycopy(TElPublicKeyMaterial.toBytes(RS[1], Length), 0, r, 0, Length);
		System.arraycopy(TElPublicKeyMaterial.toBytes(RS[0], Length), 0, r, Length, Length);
		return r;
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		TElGOST94KeyMaterial key = (TElGOST94KeyMaterial) FKeyMaterial;
		GOST3410Signer s = new GOST3410Signer();
		s.init(true, new ParametersWithRandom(new GOST3410PrivateKeyParameters(key.FX, key.parameters()),
			TElPublicKeyMaterial.RANDOM));
		return joinSR(s.generateSignature(hashOf(Buffer, Index, Size)), 32);
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		// A signature of any other length is reported as not matching rather than raising an
		// error.
		if (Signature.length != 64)
			return false;
		TElGOST94KeyMaterial key = (TElGOST94KeyMaterial) FKeyMaterial;
		GOST3410Signer s = new GOST3410Signer();
		s.init(false, new GOST3410PublicKeyParameters(key.FY, key.parameters()));
		// verifySignature takes r then s, so R is read from bytes 32..63 and S from bytes 0..31,
		// the reverse of the packed order.
		return s.verifySignature(hashOf(Buffer, Index, Size), TElPublicKeyMaterial.toBig(Signature, 32, 32),
			TElPublicKeyMaterial.toBig(Signature, 0, 32));
	}
}
