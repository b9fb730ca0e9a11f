/*
 * Generates ChaCha20 keystream from a 32-byte key, a 12-byte nonce and a 32-bit block counter,
 * XORs it over messages, and builds a Poly1305-authenticated AEAD on top of it. chaCha20Block
 * fills a 16-word state, scrambles a copy with innerBlock (which calls quarterRound), adds the
 * copy back and serializes the result; chaCha20Encrypt calls it once per 64-byte chunk with
 * consecutive counters. aeadEncrypt and aeadDecrypt take a one-time Poly1305 key from the
 * counter-0 block via poly1305KeyGen, cipher the data from counter 1, and lay out the MAC input
 * according to Mode before calling SBPoly1305.generatePoly1305. aeadDecrypt checks the tag over
 * the ciphertext first and deciphers only when it matches; every member is static and works on
 * local arrays, so calls share no state.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

/**
* Implementation of the ChaCha20 stream cipher.
*/
public final class SBChaCha20 
{
	/**
	 * These four constants hold the same values that chaCha20Block writes as literals into
	 * State[0..3]; that method does not read these fields.
	 */
	static final int ChaCha = 1634760805;

	static final int ChaCha1 = 857760878;

	static final int ChaCha2 = 2036477234;

	static final int ChaCha3 = 1797285236;

/**
* The size of ChaCha20 key, in bytes. 
*/
	public final static byte TChaCha20KeySize = (byte) 32;

/**
* The size of ChaCha20 initialization vector, or nonce, in bytes. 
*/
	public final static byte TChaCha20NonceSize = (byte) 12;

/**
* The size of ChaCha20 state, in DWORDs. 
*/
	public final static byte TChaCha20StateSize = (byte) 16;

	/**
	 * Mixes four of the sixteen state words in place, with a, b, c and d as indices into State.
	 * Each step is add, XOR, then rotate left by 16, 12, 8 and 7 bits; each rotation adds the two
	 * shifted halves, which equals OR because their bits never overlap. Additions wrap modulo 2^32
	 * through Java int arithmetic, and i and j only select the source and target words.
	 */
	public final static void quarterRound(int a, int b, int c, int d, int[] State)
	{
		int i;
		int j;
		i = b;
		j = a;
		State[j] = State[j] + State[i];
		i = a;
		j = d;
		State[j] = State[j] ^ State[i];
		State[d] = (((State[d]) << 16) + (State[d] >>> 16));
		i = d;
		j = c;
		State[j] = State[j] + State[i];
		i = c;
		j = b;
		State[j] = State[j] ^ State[i];
		State[b] = (((State[b]) << 12) + (State[b] >>> 20));
		i = b;
		j = a;
		State[j] = State[j] + State[i];
		i = a;
		j = d;
		State[j] = State[j] ^ State[i];
		State[d] = (((State[d]) << 8) + (State[d] >>> 24));
		i = d;
		j = c;
		State[j] = State[j] + State[i];
		i = c;
		j = b;
		State[j] = State[j] ^ State[i];
		State[b] = (((State[b]) << 7) + (State[b] >>> 25));
	}

	/**
	 * One double round: the first four calls mix the columns of the 4x4 word matrix (0,4,8,12 and
	 * so on), the last four mix the diagonals. The order matters because each call reads words
	 * that earlier calls wrote.
	 */
	public final static void innerBlock(int[] State)
	{
		quarterRound(0, 4, 8, 12, State);
		quarterRound(1, 5, 9, 13, State);
		quarterRound(2, 6, 10, 14, State);
		quarterRound(3, 7, 11, 15, State);
		quarterRound(0, 5, 10, 15, State);
		quarterRound(1, 6, 11, 12, State);
		quarterRound(2, 7, 8, 13, State);
		quarterRound(3, 4, 9, 14, State);
	}

	/**
	 * Reads Key (32 bytes) and Nonce (12 bytes) without checking their lengths and relies on
	 * callers to do so; it returns a new 64-byte keystream block.
	 */
	public final static byte[] chaCha20Block(byte[] Key, byte[] Nonce, int Counter)
	{
		byte[] result = new byte[]{};
		int I1;
		int[] State = new int[0];
		State = new int[16];
		int[] WState = new int[0];
		WState = new int[16];
		State[0] = 1634760805;
		State[1] = 857760878;
		State[2] = 2036477234;
		State[3] = 1797285236;
		// Key words are read little-endian, four bytes each, at offsets 0 through 28.
		State[4] = SBUtils.getDWordLEFromByteArray(Key, 0);
		State[5] = SBUtils.getDWordLEFromByteArray(Key, 4);
		State[6] = SBUtils.getDWordLEFromByteArray(Key, 8);
		State[7] = SBUtils.getDWordLEFromByteArray(Key, 12);
		State[8] = SBUtils.getDWordLEFromByteArray(Key, 16);
		State[9] = SBUtils.getDWordLEFromByteArray(Key, 20);
		State[10] = SBUtils.getDWordLEFromByteArray(Key, 24);
		State[11] = SBUtils.getDWordLEFromByteArray(Key, 28);
		// Word 12 holds the block counter and words 13 to 15 the nonce; callers change only the
		// counter to get successive blocks.
		State[12] = Counter;
		State[13] = SBUtils.getDWordLEFromByteArray(Nonce, 0);
		State[14] = SBUtils.getDWordLEFromByteArray(Nonce, 4);
		State[15] = SBUtils.getDWordLEFromByteArray(Nonce, 8);
		// Each loop increments the counter first, so the update part sees indices 0..15 (or 1..10 rounds)
		for (I1 = 0, I1--; I1 < 15; WState[I1] = State[I1])
			I1++;
		// Starts at 1 so that, after the decrement and the body's increment, innerBlock runs for
		// I1 = 1..10: ten double rounds, or 20 rounds, applied to the working copy WState.
		for (I1 = 1, I1--; I1 < 10; innerBlock(WState))
			I1++;
		// The output word is the mixed word plus the original input word, wrapping modulo 2^32.
		for (I1 = 0, I1--; I1 < 15; State[I1] = (State[I1] + WState[I1]))
			I1++;
		byte[][] results = new byte[][]{result};
		SBUtils.setLength(results, 64);
		result = results[0];
		// Word I1 is written little-endian at byte offset I1*4, so word 15 lands at bytes 60..63
		// and the 64 bytes are filled exactly.
		for (I1 = 0, I1--; I1 < 15; SBUtils.getByteArrayFromDWordLE(State[I1], result, (I1 << 2)))
			I1++;
		return result;
	}

	/**
	 * Checks Key and Nonce lengths and throws EObnoRixError on a mismatch. A null or empty Msg
	 * gives an empty result. Message block k uses counter Counter + k, and this int sum wraps on
	 * overflow.
	 */
	public final static byte[] chaCha20Encrypt(byte[] Key, byte[] Nonce, int Counter, byte[] Msg)
	{
		byte[] result = new byte[]{};
		int LoopCount;
		int I;
		int J;
		byte[] KeyStream = new byte[0];
		byte[] Block = new byte[0];
		int LastBlockSize;
		byte[][] Holder = new byte[1][];

		J = 0;
		LoopCount = 0;
		LastBlockSize = 0;
		if (((Key != null) ? Key.length : 0) != SBChaCha20.TChaCha20KeySize)
			throw new EObnoRixError("Wrong ChaCha20 key size");
		if (((Nonce != null) ? Nonce.length : 0) != SBChaCha20.TChaCha20NonceSize)
			throw new EObnoRixError("Wrong ChaCha20 nonce size");
		// Number of whole 64-byte blocks (16 words of 4 bytes). For a 150-byte message: 150 / 16 /
		// 4 = 2.
		LoopCount = (((Msg != null) ? Msg.length : 0) / SBChaCha20.TChaCha20StateSize / 4);
		Holder[0] = Block;
		SBUtils.setLength(Holder, SBChaCha20.TChaCha20StateSize * 4);
		Block = Holder[0];
		Holder[0] = result;
		SBUtils.setLength(Holder, ((Msg != null) ? Msg.length : 0));
		result = Holder[0];
		for (I = 0; I <= LoopCount - 1; I++)
		{
			KeyStream = chaCha20Block(Key, Nonce, (Counter + I));
			// I << 6 is I*64, the byte offset of block I; the whole block is copied into Block and
			// then XORed with the keystream.
			SBUtils.sbMove(Msg, (I << (4 + 2)), Block, 0, (SBChaCha20.TChaCha20StateSize << 2));
			for (J = 0; J <= 63; J++)
				result[(((int) (I) << (int) (4 + 2)) + J)] = ((byte)((Block[J] & 0xff) ^ (KeyStream[J] & 0xff)));
		}
		// Handles a partial last block. For 150 bytes, 150 % 64 = 22 bytes remain; they are
		// enciphered at offset 128 with the block at Counter + 2, and only the first 22 keystream
		// bytes are used.
		if (((Msg != null) ? Msg.length : 0) % (SBChaCha20.TChaCha20StateSize * 4) != 0)
		{
			KeyStream = chaCha20Block(Key, Nonce, (Counter + LoopCount));
			LastBlockSize = (((Msg != null) ? Msg.length : 0) - (LoopCount << (4 + 2)));
			Holder[0] = Block;
			// Block is shrunk to the tail length so that sbMove and the XOR loop cover exactly the
			// remaining bytes.
			SBUtils.setLength(Holder, LastBlockSize);
			Block = Holder[0];
			SBUtils.sbMove(Msg, (LoopCount << (4 + 2)), Block, 0, LastBlockSize);
			for (J = 0; J <= LastBlockSize - 1; J++)
				result[(((int) (LoopCount) << (int) (4 + 2)) + J)] = ((byte)((Block[J] & 0xff) ^ (KeyStream[J] & 0xff)));
		}
		return result;
	}

	/**
	 * Identical to encryption, because XORing with the same keystream a second time restores the
	 * input.
	 */
	public final static byte[] chaCha20Decrypt(byte[] Key, byte[] Nonce, int Counter, byte[] Msg)
	{
		byte[] result = new byte[]{};
		result = chaCha20Encrypt(Key, Nonce, Counter, Msg);
		return result;
	}

	/**
	 * The one-time Poly1305 key is the first 32 bytes of the block at counter 0, which is why the
	 * AEAD methods cipher data from counter 1. Throws EObnoRixError on a wrong key or nonce
	 * length.
	 */
	public final static byte[] poly1305KeyGen(byte[] Key, byte[] Nonce)
	{
		byte[] result = new byte[]{};
		byte[] Blk = new byte[0];
		int I;

		if (((Key != null) ? Key.length : 0) != SBChaCha20.TChaCha20KeySize)
			throw new EObnoRixError("Wrong ChaCha20 key size");
		if (((Nonce != null) ? Nonce.length : 0) != SBChaCha20.TChaCha20NonceSize)
			throw new EObnoRixError("Wrong ChaCha20 nonce size");
		Blk = chaCha20Block(Key, Nonce, 0);
		byte[][] results = new byte[][]{result};
		SBUtils.setLength(results, 32);
		result = results[0];
		for (I = 0; I <= 31; I++)
			result[I] = ((byte)(Blk[I] & 0xff));
		return result;
	}

	/**
	 * Returns the ciphertext and copies the computed tag into the caller's Tag array. Mode ordinal
	 * 1 MACs AAD then ciphertext; ordinal 2 MACs AAD, its 8-byte length, the ciphertext and its
	 * length; any other ordinal uses the zero-padded layout with both lengths at the end.
	 */
	public final static byte[] aeadEncrypt(byte[] Key, byte[] Nonce, byte[] Msg, byte[] AAD, TSBPoly1305Mode Mode, byte[] Tag)
	{
		byte[] result = new byte[]{};
		byte[] pkey = new byte[0];
		byte[] pMsg = new byte[0];
		int PadCount;
		int PMsgSize;
		byte[][] Holder = new byte[1][];

		PadCount = 0;
		PMsgSize = 0;
		pkey = poly1305KeyGen(Key, Nonce);
		// Counter 1 keeps the message keystream apart from the counter-0 block used for the
		// Poly1305 key.
		result = chaCha20Encrypt(Key, Nonce, 1, Msg);
		if (Mode.fpcOrdinal() != 1)
			if (Mode.fpcOrdinal() != 2)
			{
				// MAC input: AAD and ciphertext, each zero-padded to 16 bytes, then both lengths
				if (((AAD != null) ? AAD.length : 0) % (8 * 2) == 0)
				{
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
					pMsg = Holder[0];
					SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
				}
				else
				{
					// Pads to a multiple of 16. A 20-byte AAD gets 16 - 20 % 16 = 12 zero bytes,
					// 32 in all; exact multiples, including an empty AAD, take the other branch
					// and get no padding.
					PadCount = ((8 * 2) - ((AAD != null) ? AAD.length : 0) % (8 * 2));
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (((AAD != null) ? AAD.length : 0) + PadCount));
					pMsg = Holder[0];
					SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
					SBUtils.fillByteArray(pMsg, ((AAD != null) ? AAD.length : 0), PadCount, (byte) 0);
				}
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				if (((result != null) ? result.length : 0) % (8 * 2) == 0)
				{
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (PMsgSize + (result != null ? result.length : 0)));
					pMsg = Holder[0];
					SBUtils.sbMove(result, 0, pMsg, PMsgSize, ((result != null) ? result.length : 0));
				}
				else
				{
					PadCount = ((8 * 2) - ((result != null) ? result.length : 0) % (8 * 2));
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (PMsgSize + (result != null ? result.length : 0) + PadCount));
					pMsg = Holder[0];
					SBUtils.sbMove(result, 0, pMsg, PMsgSize, ((result != null) ? result.length : 0));
					SBUtils.fillByteArray(pMsg, (PMsgSize + (result != null ? result.length : 0)), PadCount, (byte) 0);
				}
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				// Appends two 8-byte little-endian lengths, AAD length first and ciphertext length
				// right after it. Both are unpadded sizes, and the ciphertext length equals the
				// message length.
				SBUtils.setLength(Holder, (PMsgSize + 8 * 2));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((AAD != null) ? AAD.length : 0), pMsg, PMsgSize);
				SBUtils.getByteArrayFromInt64LE(((result != null) ? result.length : 0), pMsg, (PMsgSize + 8));
			}
			else
			{
				// MAC input: AAD, AAD length, ciphertext, ciphertext length
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
				pMsg = Holder[0];
				SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				// In this layout each length directly follows its part, with no padding.
				SBUtils.setLength(Holder, (PMsgSize + 8));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((AAD != null) ? AAD.length : 0), pMsg, PMsgSize);
				Holder[0] = pMsg;
				// The buffer already holds AAD plus its 8-byte length, so it grows by the
				// ciphertext size, and the ciphertext is copied in after the length field.
				SBUtils.setLength(Holder, (PMsgSize + (result != null ? result.length : 0) + 8));
				pMsg = Holder[0];
				SBUtils.sbMove(result, 0, pMsg, (PMsgSize + 8), ((result != null) ? result.length : 0));
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, (PMsgSize + 8));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((result != null) ? result.length : 0), pMsg, PMsgSize);
			}
		else
		{
			// MAC input: AAD followed by ciphertext
			Holder[0] = pMsg;
			SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
			pMsg = Holder[0];
			SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
			PMsgSize = ((pMsg != null) ? pMsg.length : 0);
			Holder[0] = pMsg;
			SBUtils.setLength(Holder, (PMsgSize + (result != null ? result.length : 0)));
			pMsg = Holder[0];
			SBUtils.sbMove(result, 0, pMsg, PMsgSize, ((result != null) ? result.length : 0));
		}
		// The tag is computed over the ciphertext held in result, not over the plaintext.
		system.fpc_copy_shallow_array(SBPoly1305.generatePoly1305(pkey, pMsg), Tag, -1, -1);
		return result;
	}

	/**
	 * Builds the MAC input exactly as aeadEncrypt does, with EMsg in place of the ciphertext, so
	 * Mode must match the one used for encryption. The plaintext is returned through DMsg[0], and
	 * the boolean reports whether the tag matched.
	 */
	public final static boolean aeadDecrypt(byte[] Key, byte[] Nonce, byte[] EMsg, byte[] AAD, byte[] Tag, TSBPoly1305Mode Mode, byte[][] DMsg)
	{
		boolean result = false;
		// Tag must hold at least 16 bytes, or the comparison loop indexes past its end.
		byte[] CTag = new byte[16];
		byte[] pkey = new byte[0];
		byte[] pMsg = new byte[0];
		int PadCount;
		int I;
		int PMsgSize;
		byte[][] Holder = new byte[1][];

		PadCount = 0;
		I = 0;
		PMsgSize = 0;
		// Key and nonce lengths are checked inside poly1305KeyGen, which throws before any MAC
		// work is done.
		pkey = poly1305KeyGen(Key, Nonce);
		if (Mode.fpcOrdinal() != 1)
			if (Mode.fpcOrdinal() != 2)
			{
				// MAC input: AAD and ciphertext, each zero-padded to 16 bytes, then both lengths
				if (((AAD != null) ? AAD.length : 0) % (8 * 2) == 0)
				{
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
					pMsg = Holder[0];
					SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
				}
				else
				{
					PadCount = ((8 * 2) - ((AAD != null) ? AAD.length : 0) % (8 * 2));
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (((AAD != null) ? AAD.length : 0) + PadCount));
					pMsg = Holder[0];
					SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
					SBUtils.fillByteArray(pMsg, ((AAD != null) ? AAD.length : 0), PadCount, (byte) 0);
				}
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				if (((EMsg != null) ? EMsg.length : 0) % (8 * 2) == 0)
				{
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (PMsgSize + (EMsg != null ? EMsg.length : 0)));
					pMsg = Holder[0];
					SBUtils.sbMove(EMsg, 0, pMsg, PMsgSize, ((EMsg != null) ? EMsg.length : 0));
				}
				else
				{
					PadCount = ((8 * 2) - ((EMsg != null) ? EMsg.length : 0) % (8 * 2));
					Holder[0] = pMsg;
					SBUtils.setLength(Holder, (PMsgSize + (EMsg != null ? EMsg.length : 0) + PadCount));
					pMsg = Holder[0];
					SBUtils.sbMove(EMsg, 0, pMsg, PMsgSize, ((EMsg != null) ? EMsg.length : 0));
					SBUtils.fillByteArray(pMsg, (PMsgSize + (EMsg != null ? EMsg.length : 0)), PadCount, (byte) 0);
				}
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, (PMsgSize + 8 * 2));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((AAD != null) ? AAD.length : 0), pMsg, PMsgSize);
				SBUtils.getByteArrayFromInt64LE(((EMsg != null) ? EMsg.length : 0), pMsg, (PMsgSize + 8));
			}
			else
			{
				// MAC input: AAD, AAD length, ciphertext, ciphertext length
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
				pMsg = Holder[0];
				SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, (PMsgSize + 8));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((AAD != null) ? AAD.length : 0), pMsg, PMsgSize);
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, (PMsgSize + (EMsg != null ? EMsg.length : 0) + 8));
				pMsg = Holder[0];
				SBUtils.sbMove(EMsg, 0, pMsg, (PMsgSize + 8), ((EMsg != null) ? EMsg.length : 0));
				PMsgSize = ((pMsg != null) ? pMsg.length : 0);
				Holder[0] = pMsg;
				SBUtils.setLength(Holder, (PMsgSize + 8));
				pMsg = Holder[0];
				SBUtils.getByteArrayFromInt64LE(((EMsg != null) ? EMsg.length : 0), pMsg, PMsgSize);
			}
		else
		{
			// MAC input: AAD followed by ciphertext
			Holder[0] = pMsg;
			SBUtils.setLength(Holder, ((AAD != null) ? AAD.length : 0));
			pMsg = Holder[0];
			SBUtils.sbMove(AAD, 0, pMsg, 0, ((AAD != null) ? AAD.length : 0));
			PMsgSize = ((pMsg != null) ? pMsg.length : 0);
			Holder[0] = pMsg;
			SBUtils.setLength(Holder, (PMsgSize + (EMsg != null ? EMsg.length : 0)));
			pMsg = Holder[0];
			SBUtils.sbMove(EMsg, 0, pMsg, PMsgSize, ((EMsg != null) ? EMsg.length : 0));
		}
		system.fpc_copy_shallow_array(SBPoly1305.generatePoly1305(pkey, pMsg), CTag, -1, -1);
		result = true;
		// Compares all 16 bytes without stopping at the first mismatch; any differing byte sets
		// result to false.
		for (I = 0; I <= 15; I++)
			if ((Tag[I] & 0xff) != (CTag[I] & 0xff))
				result = false;
		if (result != true)
		{
			// On a tag mismatch DMsg[0] becomes an empty array, and EMsg is never deciphered.
			Holder[0] = DMsg[0];
			SBUtils.setLength(Holder, 0);
			DMsg[0] = Holder[0];
		}
		else
			DMsg[0] = chaCha20Decrypt(Key, Nonce, 1, EMsg);
		return result;
	}

}
