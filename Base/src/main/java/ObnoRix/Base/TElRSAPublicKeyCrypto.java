/*
 * Signs, verifies, encrypts and decrypts with an RSA key through Bouncy Castle's blinded RSA
 * engine. FCryptoType picks the scheme. PSS signatures build a PSSSigner from the key material's
 * hash, MGF, salt and trailer. Other signatures use PKCS#1 v1.5 padding over the hash. cipher
 * chooses OAEP or PKCS#1 v1.5 for encryption. Every path reads the key through key(), which casts
 * FKeyMaterial to TElRSAKeyMaterial.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PSSSigner;

/**
 * RSA signatures and encryption (PKCS#1): PKCS#1 v1.5 signatures, with the DigestInfo prefix of
 * the hash when UseAlgorithmPrefix is set (SSL 3.0 signatures never have it), PSS signatures with
 * the hash, salt size, MGF1 hash and trailer field of the key material, PKCS#1 v1.5 and OAEP
 * encryption (OAEP with HashAlgorithm, MGF1 with the same hash, and the label of the key material).
 */
public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	protected TSBRSAPublicKeyCryptoType FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;
	protected boolean FUseAlgorithmPrefix = true;

	public TElRSAPublicKeyCrypto()
	{
		super();
	}

	public TElRSAPublicKeyCrypto(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
	}

	public TElRSAPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	/** Algorithm 11 selects PSS and 12 OAEP; a signature algorithm also sets its hash. */
	public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, Manager, CryptoProvider);
		// Any other algorithm number keeps the PKCS#1 v1.5 default; the OID constructors reach
		// this choice through getAlgorithmByOID.
		if (Algorithm == 11)
			FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPSS;
		else if (Algorithm == 12)
			FCryptoType = TSBRSAPublicKeyCryptoType.rsapktOAEP;
	}

	public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		this(Algorithm, null, CryptoProvider);
	}

	public TElRSAPublicKeyCrypto(byte[] OID, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		this(SBConstants.getAlgorithmByOID(OID, false), Manager, CryptoProvider);
	}

	public TElRSAPublicKeyCrypto(byte[] OID, TElCustomCryptoProvider CryptoProvider)
	{
		this(OID, null, CryptoProvider);
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElRSAKeyMaterial;
	}


	/** Takes the hash of a signature algorithm identifier; an RSASSA-PSS identifier selects PSS signatures. */
	@Override
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		super.loadParameters(Alg);
		// Only a PSS identifier changes the type; any other identifier leaves FCryptoType as it
		// was.
		if (Alg instanceof TElRSAPSSAlgorithmIdentifier)
			setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
	}

	public void setCryptoType(TSBRSAPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}


	public void setUseAlgorithmPrefix(boolean Value)
	{
		FUseAlgorithmPrefix = Value;
	}

	private TElRSAKeyMaterial key()
	{
		return (TElRSAKeyMaterial) FKeyMaterial;
	}

	private PSSSigner pssSigner()
	{
		TElRSAKeyMaterial k = key();
		// The PSS hash is taken from the key material, not from this object's FHashAlgorithm.
		int hash = k.getHashAlgorithm();
		// mgfHash uses the key's MGFAlgorithm only when createDigest knows it as a digest;
		// otherwise MGF1 uses the message hash.
		int mgf = TElRSAKeyMaterial.mgfHash(hash, k.getMGFAlgorithm());
		// A trailer field of 1 becomes the implicit 0xBC trailer; any other value is passed
		// through as its low byte.
		byte trailer = k.getTrailerField() == 1 ? PSSSigner.TRAILER_IMPLICIT : (byte) k.getTrailerField();
		// With a hash as input, the raw signer treats Buffer as the finished digest instead of
		// hashing it again.
		if (FInputIsHash)
			return PSSSigner.createRawSigner(new RSABlindedEngine(), TElPublicKeyMaterial.digestOf(hash),
				TElPublicKeyMaterial.digestOf(mgf), k.getSaltSize(), trailer);
		return new PSSSigner(new RSABlindedEngine(), TElPublicKeyMaterial.digestOf(hash),
			TElPublicKeyMaterial.digestOf(mgf), k.getSaltSize(), trailer);
	}

	/** The PKCS#1 v1.5 signature payload: the hash, in a DigestInfo when the prefix is used. */
	private byte[] pkcs1Payload(byte[] Buffer, int Index, int Size)
	{
		byte[] h = hashOf(Buffer, Index, Size);
		// The SSL3 type drops the DigestInfo even when FUseAlgorithmPrefix is true.
		if (!FUseAlgorithmPrefix || FCryptoType == TSBRSAPublicKeyCryptoType.rsapktSSL3)
			return h;
		return TElPublicKeyMaterial.der(new DigestInfo(TElRSAKeyMaterial.hashId(FHashAlgorithm), h));
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		try
		{
			if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktPSS)
			{
				PSSSigner s = pssSigner();
				// PSS draws its salt from RANDOM; engineKey supplies the CRT key when all CRT
				// values are present.
				s.init(true, new ParametersWithRandom(key().engineKey(true), TElPublicKeyMaterial.RANDOM));
				s.update(Buffer, Index, Size);
				return s.generateSignature();
			}
			byte[] payload = pkcs1Payload(Buffer, Index, Size);
			PKCS1Encoding enc = new PKCS1Encoding(new RSABlindedEngine());
			enc.init(true, key().engineKey(true));
			return enc.processBlock(payload, 0, payload.length);
		}
		catch (CryptoException | RuntimeException e)
		{
			if (e instanceof EElPublicKeyCryptoError)
				throw (EElPublicKeyCryptoError) e;
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		// The PSS path has no catch, so a missing public key throws from engineKey instead of
		// returning false.
		if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktPSS)
		{
			PSSSigner s = pssSigner();
			s.init(false, key().engineKey(false));
			s.update(Buffer, Index, Size);
			return s.verifySignature(Signature);
		}
		byte[] payload;
		try
		{
			PKCS1Encoding enc = new PKCS1Encoding(new RSABlindedEngine());
			enc.init(false, key().engineKey(false));
			// A public-key PKCS#1 decode strips the type 1 padding. Bad padding or a bad length
			// makes verify return false rather than throw.
			payload = enc.processBlock(Signature, 0, Signature.length);
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			return false;
		}
		// Without the prefix, the recovered payload must equal the bare hash; the comparison runs
		// in constant time.
		if (!FUseAlgorithmPrefix || FCryptoType == TSBRSAPublicKeyCryptoType.rsapktSSL3)
			return java.security.MessageDigest.isEqual(payload, hashOf(Buffer, Index, Size));
		DigestInfo info;
		try
		{
			info = DigestInfo.getInstance(payload);
		}
		catch (RuntimeException e)
		{
			return false;
		}
		// the hash named in the signature, when the input is the data itself
		int alg = FInputIsHash ? FHashAlgorithm : SBConstants.getHashAlgorithmByOID(SBStrUtils.strToOID(
			info.getAlgorithmId().getAlgorithm().getId()));
		// A hash number of 32767, the same value readPSSParams rejects, means no usable hash, so
		// the signature fails.
		if (alg == 32767)
			return false;
		// When the input is data, it is hashed with the algorithm the signature names. For
		// example, a DigestInfo carrying the SHA-256 OID is checked against SHA-256 of Buffer,
		// whatever FHashAlgorithm holds. When the input is a hash, Buffer is compared as given,
		// and the DigestInfo OID must match FHashAlgorithm.
		byte[] h = FInputIsHash ? TElPublicKeyMaterial.copyOf(Buffer, Index, Size)
			: TElPublicKeyMaterial.hash(alg, Buffer, Index, Size);
		if (FInputIsHash && !TElRSAKeyMaterial.hashId(FHashAlgorithm).getAlgorithm().equals(info.getAlgorithmId().getAlgorithm()))
			return false;
		return java.security.MessageDigest.isEqual(info.getDigest(), h);
	}

	private AsymmetricBlockCipher cipher(boolean Encrypt)
	{
		AsymmetricBlockCipher c;
		// OAEP uses FHashAlgorithm for both the OAEP digest and MGF1, not the key's MGFAlgorithm.
		// An empty label is passed as null, which OAEPEncoding treats as an empty label.
		if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktOAEP)
		{
			String label = key().getStrLabel();
			c = new OAEPEncoding(new RSABlindedEngine(), TElPublicKeyMaterial.digestOf(FHashAlgorithm),
				TElPublicKeyMaterial.digestOf(FHashAlgorithm), label == null || label.isEmpty() ? null
					: label.getBytes(StandardCharsets.UTF_8));
		}
		else
			c = new PKCS1Encoding(new RSABlindedEngine());
		// Encryption needs the public key plus RANDOM for the padding; decryption needs the secret
		// key.
		if (Encrypt)
			c.init(true, new ParametersWithRandom(key().engineKey(false), TElPublicKeyMaterial.RANDOM));
		else
			c.init(false, key().engineKey(true));
		return c;
	}

	protected byte[] encryptData(byte[] Buffer, int Index, int Size)
	{
		try
		{
			// processBlock handles a single block, so input too long for the modulus and padding
			// raises an error. It is rethrown as EElPublicKeyCryptoError.
			return cipher(true).processBlock(Buffer, Index, Size);
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	protected byte[] decryptData(byte[] Buffer, int Index, int Size)
	{
		try
		{
			return cipher(false).processBlock(Buffer, Index, Size);
		}
		catch (InvalidCipherTextException | RuntimeException e)
		{
			// Padding and key failures in decryption all surface under this one message prefix.
			throw new EElPublicKeyCryptoError("Decryption failed: " + e.getMessage());
		}
	}
}
