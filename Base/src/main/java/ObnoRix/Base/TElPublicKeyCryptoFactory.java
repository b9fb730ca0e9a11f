/*
 * Maps an algorithm number to a new crypto object by testing it against fixed sets and then a
 * switch, and an OID is first turned into its number. For an encoded key, the ASN.1 shape decides
 * which key material to build. A SubjectPublicKeyInfo or PrivateKeyInfo is chosen by its algorithm
 * OID, and a bare sequence by how many INTEGERs it holds. The whole decoded structure is then
 * handed to that material's loader.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.freepascal.rtl.TObject;

/**
 * Makes the public key crypto object for an algorithm (a certificate public key or signature
 * algorithm number, a crypto provider public key number, or an OID), and the key material for an
 * encoded key.
 */
public class TElPublicKeyCryptoFactory extends TSBBaseObject
{
	/**
	 * These sets share no number, so the order in which createInstance tests them does not change
	 * the result.
	 */
	private static final int[] RSA = { 0, 1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 48, 49, 50, 51, 62, 63, 64, 65, 66, 67,
		68, 69, 29697 };
	private static final int[] DSA = { 4, 5, 34, 35, 60, 61, 86, 87, 29698 };
	private static final int[] ECDSA = { 15, 17, 18, 19, 20, 21, 32, 56, 57, 58, 59, 78, 79, 80, 81, 82, 83, 84, 85,
		29701, 29702 };
	private static final int[] GOST94 = { 23, 25, 29700 };
	private static final int[] GOST2001 = { 24, 26, 29706 };

	protected TObject FOwner;

	public TElPublicKeyCryptoFactory(TObject Owner)
	{
		super();
		FOwner = Owner;
	}

	private static boolean in(int[] Set, int Value)
	{
		for (int v : Set)
			if (v == Value)
				return true;
		return false;
	}

	/** The crypto object for Algorithm; null for an unknown algorithm. */
	public TElPublicKeyCrypto createInstance(int Algorithm)
	{
		if (in(RSA, Algorithm))
			return new TElRSAPublicKeyCrypto(Algorithm, null);
		if (in(DSA, Algorithm))
			return new TElDSAPublicKeyCrypto(Algorithm, null);
		if (in(ECDSA, Algorithm))
			return new TElECDSAPublicKeyCrypto(Algorithm, null);
		// Unlike the RSA, DSA and ECDSA branches, the GOST branches do not pass Algorithm on to
		// the object they create.
		if (in(GOST94, Algorithm))
			return new TElGOST94PublicKeyCrypto((TElCustomCryptoProviderManager) null, null);
		if (in(GOST2001, Algorithm))
			return new TElGOST2001PublicKeyCrypto((TElCustomCryptoProviderManager) null, null);
		switch (Algorithm)
		{
			case 14:
			case 29699:
				return new TElElGamalPublicKeyCrypto(Algorithm, null);
			case 29703:
				return new TElDHPublicKeyCrypto();
			case 29704:
				return new TElSRPPublicKeyCrypto();
			case 29705:
				return new TElECDHPublicKeyCrypto(Algorithm, null);
			default:
				// Numbers in none of the sets land here, including whatever getAlgorithmByOID
				// yields for an OID it does not know.
				return null;
		}
	}

	public TElPublicKeyCrypto createInstance(byte[] OID)
	{
		return createInstance(SBConstants.getAlgorithmByOID(OID, false));
	}

	/**
	 * The key material of an encoded key (DER or PEM): a PKCS#8 PrivateKeyInfo, a SubjectPublicKeyInfo,
	 * a PKCS#1 RSAPrivateKey, a DSAPrivateKey sequence or an ECPrivateKey. Encrypted keys are not read.
	 */
	public TElPublicKeyMaterial createKeyInstance(byte[] Buffer, int StartIndex, int Size, String Passphrase)
	{
		byte[] data = TElPublicKeyMaterial.unPEM(Buffer, StartIndex, Size);
		ASN1Sequence seq;
		try
		{
			// A parse failure and an element that is not a SEQUENCE both surface as "Invalid key
			// data".
			seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
		}
		catch (Exception e)
		{
			throw new EElPublicKeyCryptoError("Invalid key data");
		}
		TElPublicKeyMaterial result;
		boolean secret = true;
		// A SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }, so it has 2
		// elements and the first is a SEQUENCE. A PrivateKeyInfo starts with an INTEGER version,
		// so its AlgorithmIdentifier is the second element.
		if (seq.size() == 2 && seq.getObjectAt(0) instanceof ASN1Sequence)
		{
			// SubjectPublicKeyInfo
			result = keyFor(SubjectPublicKeyInfo.getInstance(seq).getAlgorithm().getAlgorithm());
			secret = false;
		}
		else if (seq.size() >= 3 && seq.getObjectAt(1) instanceof ASN1Sequence)
			result = keyFor(PrivateKeyInfo.getInstance(seq).getPrivateKeyAlgorithm().getAlgorithm());
		else
		{
			BigInteger[] ints = TElPublicKeyMaterial.readIntegers(data);
			// A PKCS#1 RSAPrivateKey has 9 INTEGERs (version, n, e, d, p, q and three CRT values),
			// and more when it has more primes. A DSA key sequence has 6 INTEGERs. An ECPrivateKey
			// holds an OCTET STRING, so readIntegers returns null and the EC branch is taken, as
			// it is for any other shape.
			if (ints != null && ints.length >= 9)
				result = new TElRSAKeyMaterial();
			else if (ints != null && ints.length == 6)
				result = new TElDSAKeyMaterial();
			else
				result = new TElECKeyMaterial();
		}
		if (secret)
			result.loadSecret(data, 0, data.length);
		else
		{
			// An EC SubjectPublicKeyInfo is refused here and never reaches a loader.
			if (result instanceof TElECKeyMaterial)
				throw new EElPublicKeyCryptoError("Unsupported key data");
			result.loadPublic(data, 0, data.length);
		}
		return result;
	}

	private static TElPublicKeyMaterial keyFor(ASN1ObjectIdentifier Algorithm)
	{
		if (PKCSObjectIdentifiers.rsaEncryption.equals(Algorithm) || X509ObjectIdentifiers.id_ea_rsa.equals(Algorithm))
			return new TElRSAKeyMaterial();
		if (X9ObjectIdentifiers.id_dsa.equals(Algorithm))
			return new TElDSAKeyMaterial();
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(Algorithm))
			return new TElECKeyMaterial();
		// An unknown OID is reported in dotted form, for example "Unsupported key algorithm
		// 1.2.3".
		throw new EElPublicKeyCryptoError("Unsupported key algorithm " + Algorithm.getId());
	}
}
