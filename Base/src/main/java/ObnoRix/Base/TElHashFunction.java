package ObnoRix.Base;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.digests.Blake2sDigest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A hash function or MAC, fed in parts and finished once per message. The algorithm numbers:
 * 28929 SHA-1, 28930 MD5, 28931 MD2, 28932 SHA-256, 28933 SHA-384, 28934 SHA-512, 28935 SHA-224,
 * 28936 MD4, 28937 RIPEMD-160, 28938 CRC-32, 28940 GOST R 34.11-94, 28943 SHA3-224, 28944
 * SHA3-384, 28945 SHA3-512, 28946 SHA3-256, 28947..28950 BLAKE2s-128/160/224/256, 28951..28954
 * BLAKE2b-160/256/384/512; the MACs, keyed with a TElHMACKeyMaterial, 29441 HMAC-SHA1, 29443
 * HMAC-SHA256, 29444 HMAC-SHA384, 29445 HMAC-SHA512, 29446 HMAC-MD5, 29447 HMAC-RIPEMD160,
 * 29456..29459 UMAC-32/64/96/128 (RFC 4418, over SBUMAC, taking the key material's nonce) and
 * 29462 Poly1305. SHA-3 runs on SBSHA3; the other algorithms are handed on to BouncyCastle.
 */
public class TElHashFunction extends TSBBaseObject {
	protected int FAlgorithm;
	protected TElHMACKeyMaterial FKey;
	protected TElCustomCryptoProvider FCryptoProvider;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected Digest FDigest;
	protected Mac FMac;
	protected TSHA3Context FSHA3;
	protected int FCRC;
	protected TUHASHContext FUHash;
	protected TPDFContext FPDF;

	public TElHashFunction(int Algorithm, TElCustomCryptoProvider CryptoProvider) {
		this(Algorithm, (TSBBaseObject) null, null, CryptoProvider);
	}

	/**
	 * Key is the TElHMACKeyMaterial of a MAC algorithm. It is typed as the common base of key
	 * materials and providers so that a bare null, which callers pass for "no provider", takes
	 * the provider form.
	 */
	public TElHashFunction(int Algorithm, TSBBaseObject Key) {
		this(Algorithm, Key, null, null);
	}

	public TElHashFunction(int Algorithm, TElCPParameters Params, TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider CryptoProvider) {
		this(Algorithm, (TSBBaseObject) null, Manager, CryptoProvider);
	}

	/** Key as in TElHashFunction(int, TSBBaseObject). */
	public TElHashFunction(int Algorithm, TSBBaseObject Key, TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider CryptoProvider) {
		super();
		if (Key instanceof TElCustomCryptoProvider && CryptoProvider == null)
			CryptoProvider = (TElCustomCryptoProvider) Key;
		else if (Key != null && !(Key instanceof TElHMACKeyMaterial))
			throw new EElHashFunctionUnsupportedError("Key material of this kind does not key a hash function");
		FAlgorithm = Algorithm;
		FKey = Key instanceof TElHMACKeyMaterial ? (TElHMACKeyMaterial) Key : null;
		FCryptoProviderManager = Manager;
		FCryptoProvider = CryptoProvider;
		if (!isAlgorithmSupported(TElHashFunction.class, Algorithm, CryptoProvider)
				|| (Manager != null && !Manager.isAlgorithmSupported(Algorithm, 0)))
			throw new EElHashFunctionUnsupportedError("Unsupported hash algorithm " + Algorithm);
		reset();
	}

	/** The hash function of the algorithm with the given OID (SBConstants' table). */
	public TElHashFunction(byte[] OID, TElCustomCryptoProvider CryptoProvider) {
		this(SBConstants.getHashAlgorithmByOID(OID), CryptoProvider);
	}

	public int getAlgorithm() {
		return FAlgorithm;
	}

	/** Keys a MAC algorithm anew and starts a new message. */
	public void setKey(TElHMACKeyMaterial Key) {
		FKey = Key;
		reset();
	}

	/** Drops what was fed so far; a MAC keeps its key. */
	public void reset() {
		FDigest = createDigest(FAlgorithm);
		if (FDigest != null)
			return;
		byte[] Key = FKey != null ? FKey.getKey() : new byte[0];
		switch (FAlgorithm) {
			case 28938:
				FCRC = 0xFFFFFFFF;
				break;
			case 28943:
			case 28944:
			case 28945:
			case 28946:
				FSHA3 = new TSHA3Context();
				SBSHA3.initializeSHA3(FSHA3, getDigestSizeBits(TElHashFunction.class, FAlgorithm, null) >>> 3);
				break;
			case 29456:
			case 29457:
			case 29458:
			case 29459:
				if (Key.length != SBUMAC.UMAC_KEY_LEN)
					throw new EElHashFunctionUnsupportedError("UMAC takes a 16-byte key");
				umacInit(Key);
				break;
			case 29462:
				FMac = new Poly1305();
				FMac.init(new KeyParameter(Key));
				break;
			default:
				FMac = new HMac(createDigest(hmacHash(FAlgorithm)));
				FMac.init(new KeyParameter(Key));
				break;
		}
	}

	public void update(byte[] Buffer) {
		update(Buffer, 0, Buffer != null ? Buffer.length : 0);
	}

	public void update(byte[] Buffer, int Index, int Size) {
		if (Size <= 0)
			return;
		if (FDigest != null)
			FDigest.update(Buffer, Index, Size);
		else if (FSHA3 != null)
			SBSHA3.hashSHA3(FSHA3, Buffer, Index, Size);
		else if (FUHash != null)
			uhashUpdate(Buffer, Index, Size);
		else if (FMac != null)
			FMac.update(Buffer, Index, Size);
		else
			FCRC = SBCRC.crc32(Buffer, Index, Size, FCRC);
	}

	/** Feeds Count bytes of Stream from its position; Count 0 feeds all up to its end. */
	public void updateStream(TElStream Stream, long Count) {
		if (Count == 0)
			Count = Stream.getLength() - Stream.getPosition();
		byte[] Buf = new byte[65536];
		while (Count > 0) {
			int Read = Stream.read(Buf, 0, (int) Math.min(Count, Buf.length));
			if (Read <= 0)
				break;
			update(Buf, 0, Read);
			Count -= Read;
		}
	}

	/** Ends the message and gives its digest or MAC; the function is then ready for the next. */
	public byte[] finish() {
		byte[] result;
		if (FDigest != null) {
			result = new byte[FDigest.getDigestSize()];
			FDigest.doFinal(result, 0);
		} else if (FSHA3 != null) {
			result = SBSHA3.finalizeSHA3(FSHA3);
		} else if (FUHash != null) {
			result = umacFinish();
		} else if (FMac != null) {
			result = new byte[FMac.getMacSize()];
			FMac.doFinal(result, 0);
		} else {
			int Crc = ~FCRC;
			result = new byte[] { (byte) (Crc >>> 24), (byte) (Crc >>> 16), (byte) (Crc >>> 8), (byte) Crc };
			FCRC = 0xFFFFFFFF;
		}
		// the digests and MACs start over by themselves, SHA-3 is set up again
		if (FSHA3 != null)
			SBSHA3.initializeSHA3(FSHA3, FSHA3.HashLength);
		return result;
	}

	/**
	 * A second hash function in the same state, so one prefix can be finished in two ways. The
	 * MACs keep no copyable state and raise EElHashFunctionUnsupportedError.
	 */
	@Override
	public TElHashFunction clone() {
		if (FDigest == null && FSHA3 == null && FAlgorithm != 28938)
			throw new EElHashFunctionUnsupportedError("A MAC cannot be cloned");
		TElHashFunction result = new TElHashFunction(FAlgorithm, (TSBBaseObject) null, FCryptoProviderManager, FCryptoProvider);
		if (FDigest instanceof org.bouncycastle.util.Memoable)
			result.FDigest = (Digest) ((org.bouncycastle.util.Memoable) FDigest).copy();
		else if (FDigest instanceof Blake2bDigest)
			result.FDigest = new Blake2bDigest((Blake2bDigest) FDigest);
		else if (FDigest instanceof Blake2sDigest)
			result.FDigest = new Blake2sDigest((Blake2sDigest) FDigest);
		if (FSHA3 != null) {
			TSHA3Context Ctx = result.FSHA3;
			Ctx.Size = FSHA3.Size;
			Ctx.BufSize = FSHA3.BufSize;
			Ctx.Buffer = FSHA3.Buffer.clone();
			Ctx.A = FSHA3.A.clone();
		}
		result.FCRC = FCRC;
		return result;
	}

	/** The digest of Size bytes of Buffer from Index. */
	public static byte[] hash(Class<? extends TElHashFunction> Self, int Algorithm, byte[] Buffer, int Index, int Size) {
		TElHashFunction HashFunc = new TElHashFunction(Algorithm, (TElCustomCryptoProvider) null);
		HashFunc.update(Buffer, Index, Size);
		return HashFunc.finish();
	}

	public static boolean isAlgorithmSupported(Class<? extends TElHashFunction> Self, int Algorithm,
			TElCustomCryptoProvider CryptoProvider) {
		return digestSizeBits(Algorithm) > 0;
	}

	/** The size of the digest or MAC of the algorithm, in bits. */
	public static int getDigestSizeBits(Class<? extends TElHashFunction> Self, int Algorithm, TElCPParameters Params) {
		int result = digestSizeBits(Algorithm);
		if (result == 0)
			throw new EElHashFunctionUnsupportedError("Unsupported hash algorithm " + Algorithm);
		return result;
	}

	static int digestSizeBits(int Algorithm) {
		Digest Dig = createDigest(Algorithm);
		if (Dig != null)
			return Dig.getDigestSize() << 3;
		if (hmacHash(Algorithm) != 0)
			return createDigest(hmacHash(Algorithm)).getDigestSize() << 3;
		switch (Algorithm) {
			case 28938:
				return 32;
			case 28943:
				return 224;
			case 28944:
				return 384;
			case 28945:
				return 512;
			case 28946:
				return 256;
			case 29456:
			case 29457:
			case 29458:
			case 29459:
				return (Algorithm - 29455) << 5;
			case 29462:
				return 128;
			default:
				return 0;
		}
	}

	/** A BouncyCastle digest for the plain hash algorithms it computes here, else null. */
	static Digest createDigest(int Algorithm) {
		switch (Algorithm) {
			case 28929:
				return new SHA1Digest();
			case 28930:
				return new MD5Digest();
			case 28931:
				return new MD2Digest();
			case 28932:
				return new SHA256Digest();
			case 28933:
				return new SHA384Digest();
			case 28934:
				return new SHA512Digest();
			case 28935:
				return new SHA224Digest();
			case 28936:
				return new MD4Digest();
			case 28937:
				return new RIPEMD160Digest();
			case 28940:
				return new GOST3411Digest();
			case 28947:
				return new Blake2sDigest(128);
			case 28948:
				return new Blake2sDigest(160);
			case 28949:
				return new Blake2sDigest(224);
			case 28950:
				return new Blake2sDigest(256);
			case 28951:
				return new Blake2bDigest(160);
			case 28952:
				return new Blake2bDigest(256);
			case 28953:
				return new Blake2bDigest(384);
			case 28954:
				return new Blake2bDigest(512);
			default:
				return null;
		}
	}

	/** The hash under an HMAC algorithm number, or 0. */
	static int hmacHash(int Algorithm) {
		switch (Algorithm) {
			case 29441:
				return 28929;
			case 29443:
				return 28932;
			case 29444:
				return 28933;
			case 29445:
				return 28934;
			case 29446:
				return 28930;
			case 29447:
				return 28937;
			default:
				return 0;
		}
	}

	// ---- UMAC (RFC 4418): UHASH over the NH, polynomial and inner-product layers of SBUMAC, then
	// the pad of the nonce. The layering follows the reference implementation of the RFC.

	void umacInit(byte[] Key) {
		int Streams = (FAlgorithm - 29455);
		int[] PRFKey = new int[44];
		SBAES.expandKeyForEncryption128(Key, PRFKey);
		FPDF = new TPDFContext();
		SBUMAC.pdf_Init(FPDF, PRFKey);
		FUHash = new TUHASHContext();
		TNHContext NH = FUHash.Hash;
		NH.NH_Key = new byte[SBUMAC.L1_KEY_LEN + SBUMAC.L1_KEY_SHIFT * (Streams - 1)];
		NH.State = new long[Streams];
		SBUMAC.nh_Init(NH, PRFKey);
		// second layer: one 64-bit polynomial key per stream, every 24 bytes of the index 2 key
		byte[][] Buf = new byte[][] { new byte[(8 * Streams + 4) * 8] };
		SBUMAC.kdf(Buf, PRFKey, 2, Buf[0].length);
		FUHash.Poly_Key_8 = new long[Streams];
		FUHash.Poly_Accum = new long[Streams];
		for (int i = 0; i < Streams; i++)
			FUHash.Poly_Key_8[i] = SBUtils.getInt64BEFromByteArray(Buf[0], 24 * i) & 0x01FFFFFF01FFFFFFL;
		// third layer: four inner-product keys per stream from the index 3 key, taken mod p36
		SBUMAC.kdf(Buf, PRFKey, 3, Buf[0].length);
		FUHash.IP_Keys = new long[4 * Streams];
		for (int i = 0; i < Streams; i++)
			for (int j = 0; j < 4; j++)
				FUHash.IP_Keys[4 * i + j] = Long.remainderUnsigned(SBUtils.getInt64BEFromByteArray(Buf[0], (8 * i + 4) * 8 + 8 * j), SBUMAC.p36);
		// the translation words, kept byte-swapped as SBUMAC reads them little-endian
		byte[][] Trans = new byte[][] { new byte[4 * Streams] };
		SBUMAC.kdf(Trans, PRFKey, 4, 4 * Streams);
		SBUMAC.endian_Convert_if_LE_4(Trans, 0, Streams);
		FUHash.IP_Trans = Trans[0];
		uhashReset();
	}

	void uhashReset() {
		SBUMAC.nh_Reset(FUHash.Hash);
		FUHash.Msg_Len = 0;
		java.util.Arrays.fill(FUHash.Poly_Accum, 1);
	}

	void uhashUpdate(byte[] Buffer, int Index, int Size) {
		int OutLen = (FAlgorithm - 29455) << 2;
		int Streams = OutLen >>> 2;
		byte[][] NHResult = new byte[][] { new byte[8 * Streams] };
		if (FUHash.Msg_Len + Size <= SBUMAC.L1_KEY_LEN) {
			SBUMAC.nh_Update(FUHash.Hash, Buffer, Index, Size, OutLen);
			FUHash.Msg_Len += Size;
			return;
		}
		int Hashed = FUHash.Msg_Len % SBUMAC.L1_KEY_LEN;
		if (FUHash.Msg_Len == SBUMAC.L1_KEY_LEN)
			Hashed = SBUMAC.L1_KEY_LEN;
		if (Hashed + Size >= SBUMAC.L1_KEY_LEN) {
			// complete the NH block begun before, then hash whole blocks straight from Buffer
			if (Hashed != 0) {
				int Rest = SBUMAC.L1_KEY_LEN - Hashed;
				SBUMAC.nh_Update(FUHash.Hash, Buffer, Index, Rest, OutLen);
				SBUMAC.nh_Final(FUHash.Hash, NHResult, OutLen);
				FUHash.Msg_Len += Rest;
				SBUMAC.poly_Hash(FUHash, NHResult, Streams);
				Size -= Rest;
				Index += Rest;
			}
			while (Size >= SBUMAC.L1_KEY_LEN) {
				SBUMAC.nh(FUHash.Hash, Buffer, Index, SBUMAC.L1_KEY_LEN, SBUMAC.L1_KEY_LEN, NHResult, OutLen);
				FUHash.Msg_Len += SBUMAC.L1_KEY_LEN;
				Size -= SBUMAC.L1_KEY_LEN;
				Index += SBUMAC.L1_KEY_LEN;
				SBUMAC.poly_Hash(FUHash, NHResult, Streams);
			}
		}
		if (Size > 0) {
			SBUMAC.nh_Update(FUHash.Hash, Buffer, Index, Size, OutLen);
			FUHash.Msg_Len += Size;
		}
	}

	byte[] umacFinish() {
		int OutLen = (FAlgorithm - 29455) << 2;
		int Streams = OutLen >>> 2;
		byte[][] Tag = new byte[][] { new byte[OutLen] };
		byte[][] NHResult = new byte[][] { new byte[8 * Streams] };
		if (FUHash.Msg_Len > SBUMAC.L1_KEY_LEN) {
			if (FUHash.Msg_Len % SBUMAC.L1_KEY_LEN != 0) {
				SBUMAC.nh_Final(FUHash.Hash, NHResult, OutLen);
				SBUMAC.poly_Hash(FUHash, NHResult, Streams);
			}
			SBUMAC.ip_Long(FUHash, Tag, Streams);
		} else {
			SBUMAC.nh_Final(FUHash.Hash, NHResult, OutLen);
			SBUMAC.ip_Short(FUHash, NHResult[0], Tag, OutLen);
		}
		uhashReset();
		SBUMAC.pdf_gen_XOR(FPDF, FKey != null ? FKey.getNonce() : new byte[0], Tag, OutLen);
		return Tag[0];
	}
}
