/*
 * Decrypts ciphertext pushed in through write() and writes the plaintext to a destination stream,
 * optionally hashing that plaintext. In block modes, write() appends input to a spool, decrypts
 * only whole blocks and keeps the remainder for the next call. Mode ordinal 3 and stream ciphers
 * decrypt each chunk directly. After the last write, finalizeOutput must be called to flush the
 * final padded block and finish the hash. Reading is rejected, and position and length both report
 * the count of ciphertext bytes accepted.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElChunkedDecryptingStream extends TElStream {
	TElStream FDestStream;
	TElSymmetricCrypto FCrypto;
	TElSymmetricKeyMaterial FKeyMaterial;
	long FRead;
	/**
	 * Counts ciphertext bytes passed to write, not plaintext produced; seek, getPosition and
	 * getLength all report it.
	 */
	long FWritten;
	/**
	 * Ciphertext held back in block modes because it does not yet fill a whole block; between
	 * writes it is always shorter than one block.
	 */
	byte[] FSpool;
	boolean FFinalized;
	TSBSymmetricCryptoMode FMode;
	int FHashAlgorithm;
	TElHashFunction FHashFunction;
	byte[] FHashResult;
	/**
	 * Mirrors the padding choice made in setExpectFinalize.
	 */
	boolean FExpectFinalize;
	/**
	 * When true, Destroy also frees the destination stream.
	 */
	boolean FReleaseDestStream;
	protected TSBProgressEvent FOnProgress;

	/**
	 * Grows the spool by Size and appends the new bytes after the old ones, e.g. a 5-byte spool
	 * plus 20 new bytes becomes 25 bytes.
	 */
	final void writeToSpool(byte[] Buffer, int StartIndex, int Size) {
		int OldLen = 0;
		byte[] TempBase_1 = null;
		OldLen = (TempBase_1 = FSpool) != null ? TempBase_1.length : 0 ;
		FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], false, true);
		SBUtils.sbMove(Buffer, StartIndex, FSpool, OldLen, Size);
		}

	/**
	 * The hash object is created on first use, so setHashAlgorithm only affects the digest if it
	 * is called before the first plaintext is hashed.
	 */
	final void updateHash(byte[] Buffer, int StartIndex, int Size) {
		// 32767 means no hash algorithm is set
		if (FHashFunction == null && FHashAlgorithm != 32767) {
			FHashFunction = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
		}
		if (FHashFunction != null) {
			FHashFunction.update(Buffer, StartIndex, Size);
		}
		}

	/**
	 * Creates the hash here too when no output was ever hashed, so a set algorithm still yields a
	 * digest (of empty input) in FHashResult.
	 */
	final void finalizeHash() {
		if (FHashFunction == null && FHashAlgorithm != 32767) {
			FHashFunction = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
		}
		if (FHashFunction != null) {
			FHashResult = FHashFunction.finish();
		}
		}

	/**
	 * Needs FCrypto, so it is only valid after a constructor that created it. False turns padding
	 * off, so finalization does not treat the last block as PKCS5-padded.
	 */
	public final void setExpectFinalize(boolean Value) {
		FExpectFinalize = Value;
		if (!Value) {
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		else {
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
		}
		}

	/**
	 * Picks default mode for algorithm 28673 and CBC for every other algorithm. The key and IV are
	 * passed to the key material without cloning. The factory is freed in finally whether or not
	 * createInstance succeeds.
	 */
	public TElChunkedDecryptingStream( TElStream DestStream, int Algorithm, byte[] Key, byte[] IV, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseDestStream)  {
		TElSymmetricCryptoFactory Factory = null;
		TSBSymmetricCryptoMode Md = TSBSymmetricCryptoMode.cmDefault;
		FOnProgress = new TSBProgressEvent();
		Factory = null;
		try
		{
			Factory = new TElSymmetricCryptoFactory();
			Factory.setCryptoProviderManager(Manager);
			if (Algorithm == 28673) {
				Md = TSBSymmetricCryptoMode.cmDefault;
			}
			else {
				Md = TSBSymmetricCryptoMode.cmCBC;
			}
			FMode = Md;
			FCrypto = Factory.createInstance(Algorithm, Md);
		}
		finally
		{
			final Object[] factoryRef = new Object[] { Factory };
			SBUtils.freeAndNil(factoryRef);
			Factory = (TElSymmetricCryptoFactory)factoryRef[0];
		}
		// createInstance returning null is reported only after the factory has already been freed.
		if (FCrypto == null) {
			final Object[] algorithmRef = new Object[] { Algorithm };
			throw new EElChunkedDecryptingStreamError("Unsupported algorithm: %d", algorithmRef);
		}
		FKeyMaterial = new TElSymmetricKeyMaterial(Manager, null);
		FKeyMaterial.setKey(Key);
		FKeyMaterial.setIV(IV);
		FCrypto.setKeyMaterial(FKeyMaterial);
		FCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
		FCrypto.initializeDecryption();
		FDestStream = DestStream;
		FRead = 0;
		FWritten = 0;
		FSpool = (byte[])new byte[0];
		FFinalized = false;
		FHashAlgorithm = 32767;
		FHashFunction = null;
		FHashResult = SBUtils.emptyArray();
		FExpectFinalize = true;
		FReleaseDestStream = ReleaseDestStream;
	}

	/**
	 * Same as the Offset overload with decryption starting at offset 0.
	 */
	public TElChunkedDecryptingStream( TElStream DestStream, int Algorithm, TSBSymmetricCryptoMode Mode, byte[] Key, byte[] IV, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseDestStream)  {
	this(DestStream, Algorithm, Mode, Key, IV, 0, Count, Manager, ReleaseDestStream);
	}

	/**
	 * Starts decryption at Offset into the ciphertext. Example for mode ordinal 3 with a 16-byte
	 * block and Offset 40: BlockNum = 2 and BlockOff = 8. The IV is advanced by two blocks, then 8
	 * dummy bytes are decrypted so that the next written byte lines up with position 40.
	 */
	public TElChunkedDecryptingStream( TElStream DestStream, int Algorithm, TSBSymmetricCryptoMode Mode, byte[] Key, byte[] IV, long Offset, long Count, TElCustomCryptoProviderManager Manager, boolean ReleaseDestStream)  {
		byte[] DummyBuf = new byte[0];
		byte[] DummyOutBuf = new byte[0];
		TElSymmetricCryptoFactory Factory = null;
		long BlockNum = 0;
		int BlockOff = 0;
		FOnProgress = new TSBProgressEvent();
		
		try 
		{
			Factory = null;
			BlockOff = 0;
			BlockNum = 0;
			// Rejected before any object is created, so nothing needs freeing.
			if (Algorithm == 28673 && Offset != 0) {
				throw new EElChunkedDecryptingStreamError("Algorithm does not support random access");
			}
			Factory = new TElSymmetricCryptoFactory();
			try
			{
				Factory.setCryptoProviderManager(Manager);
				if (Algorithm == 28673) {
					Mode = TSBSymmetricCryptoMode.cmDefault;
				}
				FMode = Mode;
				FCrypto = Factory.createInstance(Algorithm, Mode);
			}
			finally
			{
				final Object[] factoryRef = new Object[] { Factory };
				SBUtils.freeAndNil(factoryRef);
				Factory = (TElSymmetricCryptoFactory)factoryRef[0];
			}
			if (FCrypto == null) {
				final Object[] algorithmRef = new Object[] { Algorithm };
				throw new EElChunkedDecryptingStreamError("Unsupported algorithm: %d", algorithmRef);
			}
			FKeyMaterial = new TElSymmetricKeyMaterial(Manager, null);
			FKeyMaterial.setKey(SBUtils.cloneArray(Key));
			// Algorithm 28673 gets no IV at all.
			if (Algorithm != 28673) {
				// counter mode: advance the IV to the block containing Offset
				if (Mode.fpcOrdinal() == 3 && Algorithm != 28682) {
					BlockNum = Offset / FCrypto.getBlockSize();
					BlockOff = (int) (Offset % FCrypto.getBlockSize());
					FKeyMaterial.setIV(SBEncStream.shiftCTRModeIV(IV, BlockNum));
				}
				else {
					// Other modes ignore Offset here and get a copy of the IV.
					FKeyMaterial.setIV(SBUtils.cloneArray(IV));
				}
			}
			FCrypto.setKeyMaterial(FKeyMaterial);
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
			if ((Object)FCrypto instanceof TElRC4SymmetricCrypto) {
				((TElRC4SymmetricCrypto) (Object)FCrypto).setSkipKeystreamBytes(1536);
			}
			FCrypto.initializeDecryption();
			FDestStream = DestStream;
			FRead = 0;
			FWritten = 0;
			FSpool = (byte[])new byte[0];
			// BlockOff stays 0 unless the shifting branch above ran (for algorithm 28682 in mode
			// 3, for instance), making this a zero-length decrypt.
			if (FCrypto.getMode().fpcOrdinal() == 3) {
				// consume the keystream bytes before Offset within its block
				DummyBuf = (byte[])system.fpc_setlength_dynarr_generic(DummyBuf, new byte[BlockOff], false, true);
				DummyOutBuf = (byte[])system.fpc_setlength_dynarr_generic(DummyOutBuf, new byte[BlockOff], false, true);
				{
					byte[][] dummyOutBufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(dummyOutBufRef, 0);
					dummyOutBufRef[0] = DummyOutBuf;
					int __fpcTempVal_8 = FCrypto.decryptUpdate(DummyBuf, 0, BlockOff, dummyOutBufRef, 0, BlockOff);
					DummyOutBuf = dummyOutBufRef[0];
					BlockOff = __fpcTempVal_8;
				}
			}
			FFinalized = false;
			FHashAlgorithm = 32767;
			FHashFunction = null;
			FHashResult = SBUtils.emptyArray();
			FExpectFinalize = true;
			FReleaseDestStream = ReleaseDestStream;
		}
		finally
		{
			// Clears the local buffers whether construction succeeded or threw.
			DummyBuf = (byte[])new byte[0];
			DummyOutBuf = (byte[])new byte[0];
		}
	}

	/**
	 * Frees the cipher, key material and hash object, and releases the spool and hash result. The
	 * destination stream is freed only when ReleaseDestStream was true.
	 */
	public void Destroy() {
		{
			final Object[] cryptoRef = new Object[] { FCrypto };
			SBUtils.freeAndNil(cryptoRef);
			FCrypto = (TElSymmetricCrypto)cryptoRef[0];
		}
		{
			final Object[] keyMaterialRef = new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(keyMaterialRef);
			FKeyMaterial = (TElSymmetricKeyMaterial)keyMaterialRef[0];
		}
		{
			final Object[] hashFunctionRef = new Object[] { FHashFunction };
			SBUtils.freeAndNil(hashFunctionRef);
			FHashFunction = (TElHashFunction)hashFunctionRef[0];
		}
		{
			final byte[][] spoolRef = new byte[][] { FSpool };
			SBUtils.releaseArray(spoolRef);
			FSpool = spoolRef[0];
		}
		{
			final byte[][] hashResultRef = new byte[][] { FHashResult };
			SBUtils.releaseArray(hashResultRef);
			FHashResult = hashResultRef[0];
		}
		if (FReleaseDestStream) {
			final Object[] destStreamRef = new Object[] { FDestStream };
			SBUtils.freeAndNil(destStreamRef);
			FDestStream = (TElStream)destStreamRef[0];
		}
		super.Destroy();
	}

	/**
	 * Must follow the last write. In block modes, a non-empty spool means the ciphertext length
	 * was not a multiple of the block size. finalizeDecryption writes into a buffer of one block
	 * and returns how many plaintext bytes it produced, and only those are written and hashed.
	 * Mode ordinal 3 and stream ciphers have nothing to flush and just finish the hash.
	 */
	public final void finalizeOutput() {
		byte[] Buf = new byte[0];
		int Size = 0;
		try
		{
			if (FCrypto.getMode().fpcOrdinal() != 3 && !FCrypto.getIsStreamCipher()) {
				byte[] TempBase_2 = null;
				if (((TempBase_2 = FSpool) != null ? TempBase_2.length : 0) > 0) {
					throw new EElChunkedDecryptingStreamError("Unexpected end of data");
				}
				Size = FCrypto.getBlockSize();
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
				{
					byte[][] bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					bufRef[0] = Buf;
					int __fpcTempVal_16 = FCrypto.finalizeDecryption(bufRef, 0, Size);
					Buf = bufRef[0];
					Size = __fpcTempVal_16;
				}
				FDestStream.write(Buf, 0, Size);
				updateHash(Buf, 0, Size);
			}
			finalizeHash();
			FFinalized = true;
		}
		finally
		{
			Buf = (byte[])new byte[0];
		}
	}

	/**
	 * The stream is write-only: every call throws.
	 */
	public int read(byte[] Buffer, int Offset, int Count) {
		int result = 0;
		throw new EElChunkedDecryptingStreamError("Stream is not readable");
	}

	/**
	 * Block-mode example with a 16-byte block, an empty spool and Count 40: SpoolLen = 40 and
	 * ToProcess = 32. The plaintext count returned by decryptUpdate is what gets written and
	 * hashed. The last 8 bytes move to the front and the spool shrinks to 8.
	 */
	public void write(byte[] Buffer, int Offset, int Count) {
		byte[] Buf = new byte[0];
		int ToProcess = 0;
		int Processed = 0;
		int SpoolLen = 0;
		try
		{
			if (FCrypto.getMode().fpcOrdinal() != 3 && !FCrypto.getIsStreamCipher()) {
				writeToSpool(Buffer, Offset, Count);
				byte[] TempBase_3 = null;
				SpoolLen = (TempBase_3 = FSpool) != null ? TempBase_3.length : 0;
				int TempExpr_4 = FCrypto.getBlockSize();
				// Integer division rounds the spool length down to whole blocks; with less than
				// one block, ToProcess is 0 and everything stays spooled.
				ToProcess = SpoolLen / FCrypto.getBlockSize() * TempExpr_4;
				Processed = ToProcess;
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Processed], false, true);
				{
					byte[][] bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					bufRef[0] = Buf;
					int __fpcTempVal_19 = FCrypto.decryptUpdate(FSpool, 0, ToProcess, bufRef, 0, Processed);
					Buf = bufRef[0];
					Processed = __fpcTempVal_19;
				}
				FDestStream.write(Buf, 0, Processed);
				updateHash(Buf, 0, Processed);
				if (SpoolLen > ToProcess) {
					SBUtils.sbMove(FSpool, ToProcess, FSpool, 0, SpoolLen - ToProcess);
				}
				FSpool = (byte[])system.fpc_setlength_dynarr_generic(FSpool, new byte[SpoolLen - ToProcess], false, true);
			}
			else {
				// No spooling here: the whole chunk is decrypted and whatever count decryptUpdate
				// returns is written.
				Processed = Count;
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Processed], false, true);
				{
					byte[][] bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					bufRef[0] = Buf;
					int __fpcTempVal_21 = FCrypto.decryptUpdate(Buffer, Offset, Count, bufRef, 0, Processed);
					Buf = bufRef[0];
					Processed = __fpcTempVal_21;
				}
				FDestStream.write(Buf, 0, Processed);
				updateHash(Buf, 0, Processed);
			}
			// Counts the input bytes even when they stay in the spool.
			FWritten += Count;
		}
		finally
		{
			Buf = (byte[])new byte[0];
		}
	}

	/**
	 * Only reports the current position, for origin ordinal 1 or 2 with offset 0. Any other
	 * request returns 0 and moves nothing.
	 */
	public long seek(long Offset, TSBSeekOrigin Origin) {
		long result = 0;
		if (Origin.fpcOrdinal() == 2 && Offset == 0) {
			result = FWritten;
		}
		else if (Origin.fpcOrdinal() == 1 && Offset == 0) {
			result = FWritten;
		}
		else {
			result = 0;
		}
		return result;
	}

	public long getPosition() {
		long result = 0;
		result = FWritten;
		return result;
	}

	public void setPosition(long Pos) {
	}

	public long getLength() {
		long result = 0;
		result = FWritten;
		return result;
	}

	public void setLength(long NewSize) {
	}

	/**
	 * Returns a deep copy of the held event, and setOnProgress copies into it, so the stored
	 * handler object itself is never exposed.
	 */
	public TSBProgressEvent getOnProgress() {
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType) FOnProgress).fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnProgress);
	}

	public int getHashAlgorithm() {
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int Value) {
		FHashAlgorithm = Value;
	}

	/**
	 * Empty until finalizeOutput has run with a hash algorithm set.
	 */
	public byte[] getHashResult() {
		byte[] result = new byte[0];
		result = FHashResult;
		return result;
	}

	public boolean getExpectFinalize() {
		boolean result = false;
		result = FExpectFinalize;
		return result;
	}

	public TElStream getDestStream() {
		TElStream result = null;
		result = FDestStream;
		return result;
	}

	public TElChunkedDecryptingStream() {
		super();
		FOnProgress = new TSBProgressEvent();
	}
}
