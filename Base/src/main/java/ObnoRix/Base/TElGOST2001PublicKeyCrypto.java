/*
 * Signs and verifies with Bouncy Castle's ECGOST3410Signer, using the curve and key of a
 * TElGOST2001KeyMaterial and the hash from hashOf. Each signature is 64 bytes.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

/**
 * GOST R 34.10-2001 signatures over a GOST R 34.11-94 hash: the signature is S then R, 32 bytes
 * each, big-endian (RFC 4491).
 */
public class TElGOST2001PublicKeyCrypto extends TElPublicKeyCrypto
{


	public TElGOST2001PublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
		FHashAlgorithm = 28940;
	}

	/** The signature algorithm OID can only be GOST R 34.11-94 with GOST R 34.10-2001. */
	public TElGOST2001PublicKeyCrypto(byte[] OID, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		// The OID is not used; this constructor sets up the same state as the other one.
		super(Manager, CryptoProvider);
		FHashAlgorithm = 28940;
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElGOST2001KeyMaterial;
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		TElGOST2001KeyMaterial key = (TElGOST2001KeyMaterial) FKeyMaterial;
		ECGOST3410Signer s = new ECGOST3410Signer();
		s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key.FD, key.domain()),
			TElPublicKeyMaterial.RANDOM));
		// generateSignature returns {r, s}. verify reads S from the first 32 bytes and R from the
		// last 32, so joinSR must write them in that order.
		BigInteger[] rs = s.generateSignature(hashOf(Buffer, Index, Size));
		return TElGOST94PublicKeyCrypto.joinSR(rs, 32);
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		// Any other length is rejected before the key is touched.
		if (Signature.length != 64)
			return false;
		TElGOST2001KeyMaterial key = (TElGOST2001KeyMaterial) FKeyMaterial;
		ECGOST3410Signer s = new ECGOST3410Signer();
		s.init(false, new ECPublicKeyParameters(key.publicPoint(), key.domain()));
		return s.verifySignature(hashOf(Buffer, Index, Size), TElPublicKeyMaterial.toBig(Signature, 32, 32),
			TElPublicKeyMaterial.toBig(Signature, 0, 32));
	}
}
