package ObnoRix.Base;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * The base of the public key operations: signing, checking, encrypting and decrypting with a key
 * material. The input of a signature is the data itself or, with InputIsHash, its hash (made with
 * HashAlgorithm). The operations that write follow the library's two-pass rule: they return the size
 * of their output and write it only when OutBuffer has room for it (OutSize 0 asks for the size).
 * Signatures and results of the subclasses are those of the usual standards (PKCS#1, DER DSA and
 * ECDSA signatures, RFC 4491 for GOST).
 */
public class TElPublicKeyCrypto extends TSBBaseObject
{
	protected TElPublicKeyMaterial FKeyMaterial;
	protected boolean FInputIsHash;
	protected int FHashAlgorithm = 28929;
	protected TSBPublicKeyCryptoEncoding FInputEncoding = TSBPublicKeyCryptoEncoding.pkeBinary;
	protected TSBPublicKeyCryptoEncoding FOutputEncoding = TSBPublicKeyCryptoEncoding.pkeBinary;
	protected TElCustomCryptoProvider FCryptoProvider;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	// the last output of a two-pass call, so that the pass that writes gets what the first one measured
	private int FLastOperation;
	private TElPublicKeyMaterial FLastKey;
	private byte[] FLastInput;
	private byte[] FLastOutput;

	public TElPublicKeyCrypto()
	{
		super();
	}

	public TElPublicKeyCrypto(TElCustomCryptoProvider CryptoProvider)
	{
		this((TElCustomCryptoProviderManager) null, CryptoProvider);
	}

	public TElPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super();
		FCryptoProviderManager = Manager;
		FCryptoProvider = CryptoProvider;
	}

	/** For a signature algorithm number, takes the hash it names. */
	public TElPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		this(Manager, CryptoProvider);
		int hash = SBConstants.getHashAlgorithmBySigAlgorithm(Algorithm);
		if (hash != 32767)
			FHashAlgorithm = hash;
	}

	public TElPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		this(Algorithm, null, CryptoProvider);
	}

	/** For a signature algorithm OID, takes the hash it names. */
	public TElPublicKeyCrypto(byte[] OID, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		this(SBConstants.getAlgorithmByOID(OID, false), Manager, CryptoProvider);
	}


	public TElPublicKeyMaterial getKeyMaterial()
	{
		return FKeyMaterial;
	}

	public void setKeyMaterial(TElPublicKeyMaterial Material)
	{
		if (Material != null && !isKeyMaterialSupported(Material))
			throw new EElPublicKeyCryptoError("Invalid key material type");
		FKeyMaterial = Material;
	}

	/** Whether the operations of this class work with Material; any key for the base class. */
	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return true;
	}


	public void setInputIsHash(boolean Value)
	{
		FInputIsHash = Value;
	}


	/** Takes the hash of the signature algorithm identifier Alg (when it names one). */
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		int Hash = Alg.getSignatureHashAlgorithm();
		if (Hash != 32767)
			setHashAlgorithm(Hash);
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public void setInputEncoding(TSBPublicKeyCryptoEncoding Value)
	{
		FInputEncoding = Value;
	}

	public void setOutputEncoding(TSBPublicKeyCryptoEncoding Value)
	{
		FOutputEncoding = Value;
	}

	/** The hash to sign: the input itself with InputIsHash, else its HashAlgorithm digest. */
	protected byte[] hashOf(byte[] Buffer, int Index, int Size)
	{
		if (FInputIsHash)
			return TElPublicKeyMaterial.copyOf(Buffer, Index, Size);
		return TElPublicKeyMaterial.hash(FHashAlgorithm, Buffer, Index, Size);
	}

	protected void checkKey(boolean Secret)
	{
		if (FKeyMaterial == null)
			throw new EElPublicKeyCryptoError("Key material is not set");
		if (Secret ? !FKeyMaterial.getSecretKey() : !FKeyMaterial.getPublicKey())
			throw new EElPublicKeyCryptoError(Secret ? "Secret key is not available" : "Public key is not available");
	}

	/** The signature of the input (or of the hash given as the input). */
	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		throw new EElPublicKeyCryptoError("Signing is not supported by this algorithm");
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		throw new EElPublicKeyCryptoError("Signature verification is not supported by this algorithm");
	}

	protected byte[] encryptData(byte[] Buffer, int Index, int Size)
	{
		throw new EElPublicKeyCryptoError("Encryption is not supported by this algorithm");
	}

	protected byte[] decryptData(byte[] Buffer, int Index, int Size)
	{
		throw new EElPublicKeyCryptoError("Decryption is not supported by this algorithm");
	}

	/**
	 * Writes the output of an operation on Input when OutBuffer has room for it, and returns its size.
	 * When it has no room, the output is kept for the next call with the same operation, key and
	 * input, the pass that writes: signatures and encryptions that use random values would otherwise
	 * differ (in value and possibly in size) from what the first pass measured.
	 */
	private int output(int Operation, byte[] Input, Supplier<byte[]> Compute, byte[] OutBuffer, int OutIndex,
		int OutSize)
	{
		byte[] out;
		if (FLastOutput != null && FLastOperation == Operation && FLastKey == FKeyMaterial
			&& Arrays.equals(FLastInput, Input))
			out = FLastOutput;
		else
			out = Compute.get();
		FLastOutput = null;
		FLastInput = null;
		FLastKey = null;
		boolean fits = OutBuffer != null && OutSize >= out.length && OutBuffer.length - OutIndex >= out.length;
		if (!fits)
		{
			FLastOperation = Operation;
			FLastKey = FKeyMaterial;
			FLastInput = Input;
			FLastOutput = out;
		}
		return TElPublicKeyMaterial.writeOut(out, OutBuffer, OutIndex, OutSize);
	}

	/** Signs the input; returns the signature size. */
	public int signDetached(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		checkKey(true);
		byte[] in = TElPublicKeyMaterial.copyOf(InBuffer, InIndex, InSize);
		return output(1, in, () -> sign(in, 0, in.length), OutBuffer, OutIndex, OutSize);
	}

	public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InIndex, int InSize, byte[] SigBuffer,
		int SigIndex, int SigSize)
	{
		if (FKeyMaterial == null || !FKeyMaterial.getPublicKey())
			return TSBPublicKeyVerificationResult.pkvrKeyNotFound;
		try
		{
			if (verify(InBuffer, InIndex, InSize, TElPublicKeyMaterial.copyOf(SigBuffer, SigIndex, SigSize)))
				return TSBPublicKeyVerificationResult.pkvrSuccess;
			return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
		}
		catch (EElPublicKeyCryptoError e)
		{
			return TSBPublicKeyVerificationResult.pkvrFailure;
		}
	}

	public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		checkKey(false);
		byte[] in = TElPublicKeyMaterial.copyOf(InBuffer, InIndex, InSize);
		return output(2, in, () -> encryptData(in, 0, in.length), OutBuffer, OutIndex, OutSize);
	}

	public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		checkKey(true);
		byte[] in = TElPublicKeyMaterial.copyOf(InBuffer, InIndex, InSize);
		return output(3, in, () -> decryptData(in, 0, in.length), OutBuffer, OutIndex, OutSize);
	}
}
