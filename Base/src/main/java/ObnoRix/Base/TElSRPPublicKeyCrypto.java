package ObnoRix.Base;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

/**
 * The client side of the SRP key exchange of TLS (RFC 5054, SHA-1): from the server's values in the
 * key material and the user's name and password it makes the client value A and the shared secret
 * S, which it stores in the key material.
 */
public class TElSRPPublicKeyCrypto extends TElPublicKeyCrypto
{
	private static final SRP6GroupParameters[] TRUSTED_GROUPS = { SRP6StandardGroups.rfc5054_1024,
		SRP6StandardGroups.rfc5054_1536, SRP6StandardGroups.rfc5054_2048, SRP6StandardGroups.rfc5054_3072,
		SRP6StandardGroups.rfc5054_4096, SRP6StandardGroups.rfc5054_6144, SRP6StandardGroups.rfc5054_8192 };

	public TElSRPPublicKeyCrypto()
	{
		super();
	}


	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElSRPKeyMaterial;
	}

	/** Whether N is the prime of one of the groups of RFC 5054, appendix A. */
	public static boolean isTrustedPrime(Class<? extends TElSRPPublicKeyCrypto> c, byte[] N)
	{
		BigInteger n = TElPublicKeyMaterial.toBig(N);
		for (SRP6GroupParameters g : TRUSTED_GROUPS)
			if (g.getN().equals(n))
				return true;
		return false;
	}

	/** Makes the client value A (returned in A) and the shared secret S (kept in the key material). */
	public void getClientKeyParam(String UserName, String Password, byte[][] A)
	{
		checkKey(false);
		TElSRPKeyMaterial key = (TElSRPKeyMaterial) FKeyMaterial;
		SRP6Client client = new SRP6Client();
		client.init(key.FN, key.FG, new SHA1Digest(), TElPublicKeyMaterial.RANDOM);
		BigInteger a = client.generateClientCredentials(key.FSalt,
			(UserName == null ? "" : UserName).getBytes(StandardCharsets.UTF_8),
			(Password == null ? "" : Password).getBytes(StandardCharsets.UTF_8));
		try
		{
			key.FS = TElPublicKeyMaterial.toBytes(client.calculateSecret(key.FB));
		}
		catch (CryptoException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
		A[0] = TElPublicKeyMaterial.toBytes(a);
	}
}
