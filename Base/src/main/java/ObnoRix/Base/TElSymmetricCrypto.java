package ObnoRix.Base;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric cipher in one chaining mode. The algorithm numbers: 28673 RC4, 28674 DES, 28675
 * Triple-DES, 28676 RC2, 28677/28678/28679 AES-128/192/256, 28682 none (data passes unchanged),
 * 28688 Blowfish, 28689 and 28696 Twofish, 28690 Camellia, 28691 CAST-128 (SBCAST128), 28692
 * IDEA, 28693 Serpent, 28697/28698/28699 Camellia-128/192/256, 28704 SEED, 28708 ChaCha20. The
 * block ciphers come from BouncyCastle.
 * <p>
 * The update, finalize and one-shot calls take the room left in the output buffer (OutSize) and
 * return the number of bytes written. When the room is less than the output the call makes
 * (or is 0 while there is input), nothing is done and the size needed is returned, so callers
 * size their buffer with a first call.
 */
public class TElSymmetricCrypto extends TElCustomCrypto {
	protected int FAlgorithm;
	protected TSBSymmetricCryptoMode FMode;
	protected TElSymmetricKeyMaterial FKeyMaterial;
	protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpNone;
	protected byte[] FNonce = new byte[0];
	protected int FTagSize = 16;
	protected boolean FCTRLittleEndian;
	protected TElCustomCryptoProvider FCryptoProvider;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	// the running operation
	protected boolean FStarted;
	protected boolean FEncrypt;
	protected BlockCipher FBlock;
	protected StreamCipher FStream;
	protected byte[] FTail = new byte[0];
	protected byte[] FLastPlain;
	protected byte[] FCounter;
	protected byte[] FKeyStream;
	protected int FKeyStreamPos;

	public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager,
			TElCustomCryptoProvider CryptoProvider) {
		super();
		if (!TElSymmetricCryptoFactory.isAlgorithmSupported(Algorithm, Mode.fpcOrdinal())
				|| (Manager != null && !Manager.isAlgorithmSupported(Algorithm, Mode.fpcOrdinal())))
			throw new EElSymmetricCryptoError("Unsupported symmetric algorithm " + Algorithm + " in mode " + Mode);
		FAlgorithm = Algorithm;
		FMode = Mode;
		FCryptoProviderManager = Manager;
		FCryptoProvider = CryptoProvider;
	}

	public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProvider CryptoProvider) {
		this(Algorithm, Mode, null, CryptoProvider);
	}

	public int getAlgorithm() {
		return FAlgorithm;
	}

	public TSBSymmetricCryptoMode getMode() {
		return FMode;
	}

	public TElSymmetricKeyMaterial getKeyMaterial() {
		return FKeyMaterial;
	}

	public void setKeyMaterial(TElSymmetricKeyMaterial Value) {
		FKeyMaterial = Value;
	}

	public TSBSymmetricCipherPadding getPadding() {
		return FPadding;
	}

	public void setPadding(TSBSymmetricCipherPadding Value) {
		FPadding = Value;
	}

	/** The nonce of the AEAD modes (GCM, ChaCha20-Poly1305) and of ChaCha20. */
	public void setNonce(byte[] Value) {
		FNonce = Value != null ? Value.clone() : new byte[0];
		// a ChaCha20 key stream starts over at block 0 of the new nonce
		if (FStarted && FAlgorithm == 28708)
			start(FEncrypt);
	}

	public int getTagSize() {
		return FTagSize;
	}

	public void setTagSize(int Value) {
		FTagSize = Value;
	}

	/** In CTR mode, count the IV block up as a little-endian number (WinZip AES). */
	public void setCTRLittleEndian(boolean Value) {
		FCTRLittleEndian = Value;
	}

	/** The block size in bytes; 1 for stream ciphers. */
	public int getBlockSize() {
		return TElSymmetricCryptoFactory.blockLength(FAlgorithm);
	}

	public boolean getIsStreamCipher() {
		return TElSymmetricCryptoFactory.blockLength(FAlgorithm) == 1;
	}

	// ---- the engines

	protected byte[] key() {
		if (FKeyMaterial == null)
			throw new EElSymmetricCryptoError("No key material");
		return FKeyMaterial.getKey();
	}

	protected byte[] iv(int Length) {
		byte[] IV = FKeyMaterial != null ? FKeyMaterial.getIV() : new byte[0];
		if (IV.length == Length)
			return IV;
		if (IV.length != 0)
			throw new EElSymmetricCryptoError("Invalid IV length " + IV.length);
		return new byte[Length];
	}

	protected BlockCipher createEngine() {
		switch (FAlgorithm) {
			case 28674:
				return new DESEngine();
			case 28675:
				return new DESedeEngine();
			case 28676:
				return new RC2Engine();
			case 28677:
			case 28678:
			case 28679:
				return AESEngine.newInstance();
			case 28688:
				return new BlowfishEngine();
			case 28689:
			case 28696:
				return new TwofishEngine();
			case 28690:
			case 28697:
			case 28698:
			case 28699:
				return new CamelliaEngine();
			case 28691:
				return new CAST128Engine();
			case 28692:
				return new IDEAEngine();
			case 28693:
				return new SerpentEngine();
			case 28704:
				return new SEEDEngine();
			default:
				throw new EElSymmetricCryptoError("Not a block cipher: " + FAlgorithm);
		}
	}

	protected boolean blockMode() {
		return !getIsStreamCipher() && (FMode == TSBSymmetricCryptoMode.cmDefault || FMode == TSBSymmetricCryptoMode.cmECB
				|| FMode == TSBSymmetricCryptoMode.cmCBC);
	}

	protected void start(boolean Encrypt) {
		FStarted = true;
		FEncrypt = Encrypt;
		FTail = new byte[0];
		FLastPlain = null;
		FBlock = null;
		FStream = null;
		FCounter = null;
		byte[] Key = key();
		switch (FAlgorithm) {
			case 28673:
				FStream = new RC4Engine();
				FStream.init(Encrypt, new KeyParameter(Key));
				return;
			case 28682:
				return;
			case 28708:
				FStream = new ChaCha7539Engine();
				FStream.init(Encrypt, new ParametersWithIV(new KeyParameter(Key), FNonce.length != 0 ? FNonce : iv(12)));
				return;
			default:
				break;
		}
		BlockCipher Engine = createEngine();
		int BlockSize = Engine.getBlockSize();
		switch (FMode) {
			case cmECB:
				FBlock = Engine;
				FBlock.init(Encrypt, new KeyParameter(Key));
				break;
			case cmDefault:
			case cmCBC:
				FBlock = CBCBlockCipher.newInstance(Engine);
				FBlock.init(Encrypt, new ParametersWithIV(new KeyParameter(Key), iv(BlockSize)));
				break;
			case cmCFB8:
				// byte-wise CFB with a whole block of feedback, as OpenPGP (RFC 4880, 13.9) and the
				// ODF Blowfish encryption use it
				FStream = CFBBlockCipher.newInstance(Engine, BlockSize * 8);
				FStream.init(Encrypt, new ParametersWithIV(new KeyParameter(Key), iv(BlockSize)));
				break;
			case cmCTR:
				FBlock = Engine;
				FBlock.init(true, new KeyParameter(Key));
				FCounter = iv(BlockSize);
				FKeyStream = new byte[BlockSize];
				FKeyStreamPos = BlockSize;
				break;
			case cmGCM:
				// each message is sealed on its own by encryptAEAD/decryptAEAD
				break;
			default:
				throw new EElSymmetricCryptoError("Unsupported mode " + FMode);
		}
	}

	/** The next key stream byte of CTR mode: the encrypted counter block, counted up per block. */
	protected byte nextCTRByte() {
		if (FKeyStreamPos == FKeyStream.length) {
			FBlock.processBlock(FCounter, 0, FKeyStream, 0);
			FKeyStreamPos = 0;
			for (int i = 0; i < FCounter.length; i++) {
				int j = FCTRLittleEndian ? i : FCounter.length - 1 - i;
				if (++FCounter[j] != 0)
					break;
			}
		}
		return FKeyStream[FKeyStreamPos++];
	}

	/** The output an update of InSize more bytes makes. */
	protected int updateSize(int InSize) {
		if (!blockMode())
			return InSize;
		int BlockSize = getBlockSize();
		int Total = FTail.length + InSize;
		if (!FEncrypt && FPadding == TSBSymmetricCipherPadding.cpPKCS5)
			return Total > 0 ? ((Total - 1) / BlockSize) * BlockSize : 0;
		return (Total / BlockSize) * BlockSize;
	}

	protected int process(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex) {
		if (!FStarted)
			throw new EElSymmetricCryptoError("Encryption or decryption has not been initialized");
		if (FBlock == null && FStream == null && FAlgorithm != 28682)
			throw new EElSymmetricCryptoError("encryptAEAD/decryptAEAD need to be used in GCM mode");
		if (FBlock != null && FCounter == null) {
			int Out = updateSize(InSize);
			byte[] All = new byte[FTail.length + InSize];
			System.arraycopy(FTail, 0, All, 0, FTail.length);
			System.arraycopy(InBuffer, InIndex, All, FTail.length, InSize);
			int BlockSize = getBlockSize();
			for (int i = 0; i < Out; i += BlockSize)
				FBlock.processBlock(All, i, OutBuffer, OutIndex + i);
			FTail = java.util.Arrays.copyOfRange(All, Out, All.length);
			return Out;
		}
		if (FCounter != null) {
			for (int i = 0; i < InSize; i++)
				OutBuffer[OutIndex + i] = (byte) (InBuffer[InIndex + i] ^ nextCTRByte());
		} else if (FStream != null) {
			FStream.processBytes(InBuffer, InIndex, InSize, OutBuffer, OutIndex);
		} else {
			System.arraycopy(InBuffer, InIndex, OutBuffer, OutIndex, InSize);
		}
		return InSize;
	}

	protected static byte[] room(byte[][] OutBuffer, int OutIndex, int Size) {
		if (OutBuffer[0] == null || OutBuffer[0].length < OutIndex + Size)
			throw new EElSymmetricCryptoError("Output buffer too small");
		return OutBuffer[0];
	}

	public void initializeEncryption() {
		start(true);
	}

	public void initializeDecryption() {
		start(false);
	}

	public int encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		int Needed = updateSize(InSize);
		// a call without room only asks for the size; input that completes no block yet still
		// asks for one block, so callers that skip a zero answer don't drop it
		if (OutSize == 0 && InSize > 0 && Needed == 0 && blockMode())
			return getBlockSize();
		if (OutSize < Needed || (OutSize == 0 && InSize > 0))
			return Needed;
		return process(InBuffer, InIndex, InSize, room(OutBuffer, OutIndex, Needed), OutIndex);
	}

	public int decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		return encryptUpdate(InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
	}

	/** Pads and encrypts the partial last block (PKCS#5), or checks that none is left. */
	public int finalizeEncryption(byte[][] OutBuffer, int OutIndex, int OutSize) {
		if (!blockMode())
			return 0;
		int BlockSize = getBlockSize();
		if (FPadding != TSBSymmetricCipherPadding.cpPKCS5) {
			if (FTail.length != 0)
				throw new EElSymmetricCryptoError("Input is not a multiple of the block size");
			return 0;
		}
		if (OutSize < BlockSize)
			return BlockSize;
		byte[] Last = java.util.Arrays.copyOf(FTail, BlockSize);
		java.util.Arrays.fill(Last, FTail.length, BlockSize, (byte) (BlockSize - FTail.length));
		FBlock.processBlock(Last, 0, room(OutBuffer, OutIndex, BlockSize), OutIndex);
		FTail = new byte[0];
		return BlockSize;
	}

	/** Decrypts the held-back last block and strips its PKCS#5 padding, or checks that none is left. */
	public int finalizeDecryption(byte[][] OutBuffer, int OutIndex, int OutSize) {
		if (!blockMode())
			return 0;
		int BlockSize = getBlockSize();
		if (FPadding != TSBSymmetricCipherPadding.cpPKCS5) {
			if (FTail.length != 0)
				throw new EElSymmetricCryptoError("Input is not a multiple of the block size");
			return 0;
		}
		if (FTail.length != BlockSize)
			throw new EElSymmetricCryptoError("Input is not a multiple of the block size");
		// a call that only asks for the size keeps the decrypted block for the next call, as the
		// cipher state has moved past it
		byte[] Last = FLastPlain;
		if (Last == null) {
			Last = new byte[BlockSize];
			FBlock.processBlock(FTail, 0, Last, 0);
		}
		int Pad = Last[BlockSize - 1] & 0xff;
		if (Pad < 1 || Pad > BlockSize)
			throw new EElSymmetricCryptoError("Invalid padding");
		for (int i = BlockSize - Pad; i < BlockSize; i++)
			if ((Last[i] & 0xff) != Pad)
				throw new EElSymmetricCryptoError("Invalid padding");
		int Size = BlockSize - Pad;
		if (OutSize < Size) {
			FLastPlain = Last;
			return Size;
		}
		System.arraycopy(Last, 0, room(OutBuffer, OutIndex, Size), OutIndex, Size);
		FTail = new byte[0];
		FLastPlain = null;
		return Size;
	}

	/** Encrypts InSize bytes in one go, padding included. */
	public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		int Needed = InSize;
		if (blockMode() && FPadding == TSBSymmetricCipherPadding.cpPKCS5)
			Needed = (InSize / getBlockSize() + 1) * getBlockSize();
		if (OutSize < Needed)
			return Needed;
		initializeEncryption();
		byte[] Out = room(OutBuffer, OutIndex, Needed);
		int Size = process(InBuffer, InIndex, InSize, Out, OutIndex);
		return Size + finalizeEncryption(OutBuffer, OutIndex + Size, Needed - Size);
	}

	/** Decrypts InSize bytes in one go and strips the padding. */
	public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize) {
		if (OutSize < InSize)
			return InSize;
		initializeDecryption();
		int Size = process(InBuffer, InIndex, InSize, room(OutBuffer, OutIndex, updateSize(InSize)), OutIndex);
		return Size + finalizeDecryption(OutBuffer, OutIndex + Size, OutSize - Size);
	}

	/** Encrypts Source from its position to its end into Dest. */
	public void encrypt(TElStream Source, TElStream Dest) {
		byte[] Data = readAll(Source, 0);
		byte[][] Out = new byte[][] { new byte[0] };
		int Size = encrypt(Data, 0, Data.length, Out, 0, 0);
		Out[0] = new byte[Size];
		Size = encrypt(Data, 0, Data.length, Out, 0, Size);
		Dest.write(Out[0], 0, Size);
	}

	/** Decrypts Count bytes of Source (all up to its end when Count is 0) into Dest. */
	public void decrypt(TElStream Source, TElStream Dest, int Count) {
		byte[] Data = readAll(Source, Count);
		byte[][] Out = new byte[][] { new byte[Data.length] };
		int Size = decrypt(Data, 0, Data.length, Out, 0, Data.length);
		Dest.write(Out[0], 0, Size);
	}

	protected static byte[] readAll(TElStream Source, long Count) {
		if (Count == 0)
			Count = Source.getLength() - Source.getPosition();
		byte[][] Data = new byte[1][];
		int Done = SBStreams.streamRead(Source, Data, 0, (int) Count);
		return Done == Data[0].length ? Data[0] : java.util.Arrays.copyOf(Data[0], Done);
	}

	// ---- GCM

	protected GCMBlockCipher startGCM(boolean Encrypt, byte[] AData, int AIndex, int ASize) {
		if (FMode != TSBSymmetricCryptoMode.cmGCM || getIsStreamCipher())
			throw new EElSymmetricCryptoError("encryptAEAD/decryptAEAD need a block cipher in GCM mode");
		GCMBlockCipher Cipher = (GCMBlockCipher) GCMBlockCipher.newInstance(createEngine());
		byte[] AAD = java.util.Arrays.copyOfRange(AData != null ? AData : new byte[0], AIndex, AIndex + ASize);
		Cipher.init(Encrypt, new AEADParameters(new KeyParameter(key()), FTagSize << 3, FNonce, AAD));
		return Cipher;
	}

	/** Encrypts InSize bytes under the nonce, authenticating them with ASize bytes of AData; the tag follows the ciphertext. */
	public int encryptAEAD(byte[] AData, int AIndex, int ASize, byte[] InBuffer, int InIndex, int InSize,
			byte[][] OutBuffer, int OutIndex, int OutSize) {
		int Needed = InSize + FTagSize;
		if (OutSize < Needed)
			return Needed;
		GCMBlockCipher Cipher = startGCM(true, AData, AIndex, ASize);
		byte[] Out = room(OutBuffer, OutIndex, Needed);
		int Size = Cipher.processBytes(InBuffer, InIndex, InSize, Out, OutIndex);
		try {
			return Size + Cipher.doFinal(Out, OutIndex + Size);
		} catch (InvalidCipherTextException e) {
			throw new EElSymmetricCryptoError(e.getMessage());
		}
	}

	/** Checks the tag at the end of InBuffer and decrypts; -1 when the tag does not match. */
	public int decryptAEAD(byte[] AData, int AIndex, int ASize, byte[] InBuffer, int InIndex, int InSize,
			byte[][] OutBuffer, int OutIndex, int OutSize) {
		int Needed = InSize - FTagSize;
		if (Needed < 0)
			return -1;
		if (OutSize < Needed)
			return Needed;
		GCMBlockCipher Cipher = startGCM(false, AData, AIndex, ASize);
		byte[] Out = new byte[Needed];
		try {
			int Size = Cipher.processBytes(InBuffer, InIndex, InSize, Out, 0);
			Size += Cipher.doFinal(Out, Size);
			System.arraycopy(Out, 0, room(OutBuffer, OutIndex, Size), OutIndex, Size);
			return Size;
		} catch (InvalidCipherTextException e) {
			return -1;
		}
	}

	/** CAST-128 (RFC 2144) with 128-bit keys, as a block cipher over SBCAST128. */
	static final class CAST128Engine implements BlockCipher {
		final int[] FExpandedKey = new int[32];
		boolean FEncrypt;

		public void init(boolean Encrypt, org.bouncycastle.crypto.CipherParameters Params) {
			byte[] Key = java.util.Arrays.copyOf(((KeyParameter) Params).getKey(), 16);
			SBCAST128.expandKey(Key, FExpandedKey);
			FEncrypt = Encrypt;
		}

		public String getAlgorithmName() {
			return "CAST5";
		}

		public int getBlockSize() {
			return 8;
		}

		public int processBlock(byte[] In, int InOff, byte[] Out, int OutOff) {
			// SBCAST128 takes the halves as little-endian words and turns them big-endian itself
			int[] B0 = new int[1];
			int[] B1 = new int[1];
			for (int i = 3; i >= 0; i--) {
				B0[0] = (B0[0] << 8) | (In[InOff + i] & 0xff);
				B1[0] = (B1[0] << 8) | (In[InOff + 4 + i] & 0xff);
			}
			if (FEncrypt)
				SBCAST128.encrypt16(B0, B1, FExpandedKey);
			else
				SBCAST128.decrypt16(B0, B1, FExpandedKey);
			for (int i = 0; i < 4; i++) {
				Out[OutOff + i] = (byte) (B0[0] >>> (i << 3));
				Out[OutOff + 4 + i] = (byte) (B1[0] >>> (i << 3));
			}
			return 8;
		}

		public void reset() {
		}
	}
}
