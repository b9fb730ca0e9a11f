/*
 * Computes SHA-1 digests incrementally. initializeSHA1 sets up a TSHA1Context, any number of
 * hashSHA1 calls feed bytes through it, and finalizeSHA1 pads the tail and returns the 160-bit
 * result. The context carries all state between calls: the five chaining words, a 64-byte Buffer
 * holding a partial block, its fill level BufSize, the running byte count Size, and the LChunk
 * schedule that processBlockSHA1 uses as scratch. The one-shot overloads run all three steps on a
 * fresh context, while internalSHA1 runs the rounds on caller-held words and an already expanded
 * schedule.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

final public class SBSHA {
	public static final void initializeSHA1(TSHA1Context Context) {
		SBUtils.intCheckA();
		Context.Size = 0;
		SBUtils.zeroMemory(Context.Buffer);
		Context.BufSize = 0;

		// A and E come from SBUtils helpers; B, C and D are written as signed ints, so each holds
		// its 32-bit pattern.
		Context.A = SBUtils.getC1();
		Context.B = -271733879;
		Context.C = -1732584194;
		Context.D = 271733878;
		Context.E = SBUtils.getC2();
	}

	/**
	 * Compresses each full 64-byte block as soon as it is complete and keeps only the leftover
	 * bytes in Buffer.
	 */
	public static final void hashSHA1(TSHA1Context Context, byte[] Chunk, int Index, int Size) {
		int Left = 0;
		int I = 0;
		if (Size == 0) return;
		// Size is added as unsigned, so the 64-bit byte count stays correct for any int input;
		// finalizeSHA1 turns it into the bit length.
		Context.Size += Size & 0xFFFFFFFFL;
		// XOR with 0x80000000 on both sides turns this into an unsigned compare; here it tests
		// that BufSize is nonzero, meaning a partial block is waiting.
		if ((Context.BufSize ^ 0x80000000) > 0x80000000) {
			Left = 64 - Context.BufSize;
			// This checks unsigned Size < Left: the input fits without filling the block, so it is
			// only buffered. Example: BufSize 50 and Size 10 give Left 14, and BufSize becomes 60.
			if ((Size ^ 0x80000000) < (Left ^ 0x80000000)) {
				SBUtils.sbMove(Chunk, Index, Context.Buffer, Context.BufSize, Size);
				Context.BufSize += Size;
				return;
			}
			// The buffer is topped up to exactly 64 bytes and compressed before the rest of the
			// input is touched.
			SBUtils.sbMove(Chunk, Index, Context.Buffer, Context.BufSize, Left);
			Index += Left;
			Size -= Left;
			SBSHA.processBlockSHA1(Context.Buffer, 0, Context);
			Context.BufSize = 0;
		}
		// The same unsigned trick loops while at least 64 bytes remain, hashing straight from
		// Chunk without copying. Example: 100 bytes into an empty context compress one block at
		// offset 0 and leave 36.
		for (I = 0; (Size ^ 0x80000000) >= 0x80000040; I += 64, Size -= 64) {
			SBSHA.processBlockSHA1(Chunk, Index + I, Context);
		}
		if ((Size ^ 0x80000000) <= 0x80000000) return;
		// The remainder of fewer than 64 bytes is kept for the next call or for finalizeSHA1.
		SBUtils.sbMove(Chunk, Index + I, Context.Buffer, 0, Size);
		Context.BufSize = Size;
	}

	public static final void hashSHA1(TSHA1Context Context, byte[] Chunk, int Size) {
		SBSHA.hashSHA1(Context, Chunk, 0, Size);
	}

	public static final void hashSHA1(TSHA1Context Context, byte[] Chunk) {
		// A null array hashes as zero bytes, which the Size == 0 check turns into a no-op.
		SBSHA.hashSHA1(Context, Chunk, Chunk != null ? Chunk.length : 0);
	}

	public static final TMessageDigest160 hashSHA1(byte[] Buffer, int Size) {
		TMessageDigest160 result = new TMessageDigest160();
		TSHA1Context Ctx = new TSHA1Context();
		initializeSHA1(Ctx);
		SBSHA.hashSHA1(Ctx, Buffer, Size);
		SBSHA.finalizeSHA1(Ctx).fpcDeepCopy(result);
		return result;
	}

	public static final TMessageDigest160 hashSHA1(byte[] Buffer) {
		TMessageDigest160 result = new TMessageDigest160();
		SBSHA.hashSHA1(Buffer, Buffer != null ? Buffer.length : 0).fpcDeepCopy(result);
		return result;
	}

	public static final void internalSHA1(int[] Chunk, int[] A, int[] B, int[] C, int[] D,
			int[] E) {
		int SA = 0;
		int SB = 0;
		int SC = 0;
		int SD = 0;
		int SE = 0;
		int T = 0;
		int I = 0;

		SBUtils.intCheckB();
		SA = A[0];
		SB = B[0];
		SC = C[0];
		SD = D[0];
		SE = E[0];

		// Four groups of 20 rounds, each with its own function and constant
		for (I = 0; I <= 79; I++) {
			if (I < 20) {
				T = ((A[0] << 5) | ((A[0] >>> 27) & 0x1F)) + E[0] + Chunk[I] + (( D[0] & ~(B[0]) ) | ( B[0] & C[0] )) + 0x5A827999;
			} else if (I < 40) {
				T = ((A[0] << 5) | ((A[0] >>> 27) & 0x1F)) + E[0] + Chunk[I] + ( D[0] ^ ( B[0] ^ C[0] ) ) + 0x6ED9EBA1;
			} else if (I < 60) {
				T = ((A[0] << 5) | ((A[0] >>> 27) & 0x1F)) + E[0] + Chunk[I] + (( C[0] & D[0] ) | ( B[0] & C[0] ) | ( B[0] & D[0] )) - 0x70E44324;
			} else {
				T = ((A[0] << 5) | ((A[0] >>> 27) & 0x1F)) + E[0] + Chunk[I] + ( D[0] ^ ( B[0] ^ C[0] ) ) - 0x359D3E2A;
			}
			E[0] = D[0];
			D[0] = C[0];
			// C takes B rotated left by 30, written as a pair of shifts.
			C[0] = (B[0] << 30) | ((B[0] >>> 2) & 0x3FFFFFFF);
			B[0] = A[0];
			A[0] = T;
		}

		A[0] = A[0] + SA;
		B[0] = B[0] + SB;
		C[0] = C[0] + SC;
		D[0] = D[0] + SD;
		E[0] = E[0] + SE;
	}

	/**
	 * Builds the padded tail in a zeroed 128-byte array. It holds the buffered bytes, a 0x80
	 * marker right after them, zeros, and the message length in bits as a big-endian 64-bit value
	 * ending at offset 64 or 128.
	 */
	public static final TMessageDigest160 finalizeSHA1(TSHA1Context Context) {
		TMessageDigest160 result = new TMessageDigest160();
		byte[] Tail = new byte[0];
		int ToAdd = 0;
		int ToDo = 0;
		long Count = 0;
		int Temp = 0;
		SBUtils.intCheckA();

		// Create padding buffer
		byte[][] tailHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(tailHolder, 0);
		byte[][] tailRef = tailHolder;
		tailRef[0] = Tail;
		// The one-element holder lets setLength replace the array; the resized one is read back
		// from it.
		SBUtils.setLength(tailRef, 128);
		Tail = tailRef[0];
		SBUtils.zeroMemory(Tail);
		Count = Context.Size << 3;
		// ToAdd places the length field. BufSize 36 gives ToAdd 20, length bytes 56..63 and one
		// block. BufSize 56 gives 0, which is not positive, so ToAdd is 64 and the length moves to
		// 120..127 in a second block.
		if (56 - Context.BufSize > 0) ToAdd = 56 - Context.BufSize;
		else ToAdd = 120 - Context.BufSize;

		if ((Context.BufSize ^ 0x80000000) > 0x80000000) {
			SBUtils.sbMove(Context.Buffer, 0, Tail, 0, Context.BufSize);
		}
		Temp = (int)(Count >>> 32);
		Tail[ToAdd + Context.BufSize] = (byte)((Temp >>> 24) & 0xff);
		Tail[ToAdd + Context.BufSize + 1] = (byte)((Temp >>> 16) & 0xff);
		Tail[ToAdd + Context.BufSize + 2] = (byte)((Temp >>> 8) & 0xff);
		Tail[ToAdd + Context.BufSize + 3] = (byte)(Temp & 0xff);
		Temp = (int)Count;
		Tail[ToAdd + Context.BufSize + 4] = (byte)((Temp >>> 24) & 0xff);
		Tail[ToAdd + Context.BufSize
				+ 5] = (byte)((Temp >>> 16) & 0xff);
		Tail[ToAdd + Context.BufSize
				+ 6] = (byte)((Temp >>> 8) & 0xff);
		Tail[ToAdd + Context.BufSize
				+ 7] = (byte)(Temp & 0xff);
		// The marker goes right after the data. It never overlaps the length bytes because ToAdd
		// is at least 1; for example, BufSize 55 puts the marker at 55 and the length from 56.
		Tail[Context.BufSize] = (byte) 0x80;

		// Process Tail
		ToDo = ToAdd + Context.BufSize + 8;
		SBSHA.processBlockSHA1(Tail, 0, Context);
		if ((ToDo ^ 0x80000000) > 0x80000040) SBSHA.processBlockSHA1(Tail, 64, Context);
		// Convert the context to the final digest.
		result.A = ((Context.A & 0xFF000000) >>> 24) | ((Context.A & 0x00FF0000) >>> 8) |
				((Context.A & 0x000000FF) << 24) | ((Context.A & 0x0000FF00) << 8);
		result.B = ((Context.B & 0xFF000000) >>> 24) | ((Context.B & 0x00FF0000) >>> 8) |
				((Context.B & 0x000000FF) << 24) | ((Context.B & 0x0000FF00) << 8);
		result.C = ((Context.C & 0xFF000000) >>> 24) | ((Context.C & 0x00FF0000) >>> 8) |
				((Context.C & 0x000000FF) << 24) | ((Context.C & 0x0000FF00) << 8);
		result.D = ((Context.D & 0xFF000000) >>> 24) | ((Context.D & 0x00FF0000) >>> 8) |
				((Context.D & 0x000000FF) << 24) | ((Context.D & 0x0000FF00) << 8);
		result.E = ((Context.E & 0xFF000000) >>> 24) | ((Context.E & 0x00FF0000) >>> 8) |
				((Context.E & 0x000000FF) << 24) | ((Context.E & 0x0000FF00) << 8);
		return result;
	}

	/**
	 * Compresses the 64 bytes starting at Index into the context's five words, overwriting
	 * Context.LChunk on every call.
	 */
	final static void processBlockSHA1(byte[] Chunk, int Index, TSHA1Context Context) {
		int A = 0;
		int B = 0;
		int C = 0;
		int D = 0;
		int E = 0;
		int T = 0;
		int I = 0;
		SBUtils.intCheckB();
		A = Context.A;
		B = Context.B;
		C = Context.C;
		D = Context.D;
		E = Context.E;

		for (I = 0; I <= 15; I++) {
			Context.LChunk[I] = (((Chunk[Index + 1 + (4 * I)] & 0xff) & 0xff) << 16) ^ (((Chunk[Index + (4 * I)] & 0xff) & 0xff) << 24) ^ (((Chunk[Index + 2 + (4 * I)] & 0xff) & 0xff) << 8) ^ ((Chunk[Index + 3 + (4 * I)] & 0xff) & 0xff);
		}

		// Extend to 80 words and rotate
		for (I = 16; I <= 79; I++) {
			// Each schedule word is the XOR of words I-3, I-8, I-14 and I-16, rotated left by one.
			T = Context.LChunk[I - 8] ^ Context.LChunk[I - 3] ^ Context.LChunk[I - 14] ^ Context.LChunk[I - 16];
			Context.LChunk[I] = ( (T << 1) | (T >>> 31) );
		}

		// Four groups of 20 rounds, each with its own function and constant
		for (I = 0; I <= 79; I++) {
			if (I < 20) {
				// This is the choice function: each bit of B selects the matching bit of C or of
				// D.
				T = ((A << 5) | ((A >>> 27) & 0x1F)) + E + Context.LChunk[I] + (( D & ~(B) ) | ( B & C )) + 0x5A827999;
			} else if (I < 40) {
				T = ((A << 5) | ((A >>> 27) & 0x1F)) + E + Context.LChunk[I] + ( D ^ ( B ^ C ) ) + 0x6ED9EBA1;
			} else if (I < 60) {
				// This is the majority of B, C and D, bit by bit.
				T = ((A << 5) | ((A >>> 27) & 0x1F)) + E + Context.LChunk[I] + (( C & D ) | ( B & C ) | ( B & D )) - 0x70E44324;
			} else {
				T = ((A << 5) | ((A >>> 27) & 0x1F)) + E + Context.LChunk[I] + ( D ^ ( B ^ C ) ) - 0x359D3E2A;
			}
			E = D;
			D = C;
			C = ( (B << 30) | ((B >>> 2) & 0x3FFFFFFF) );
			B = A;
			A = T;
		}
		// Feed-forward: the block result is added to the stored state, wrapping mod 2^32.
		Context.A += A;
		Context.B += B;
		Context.C += C;
		Context.D += D;
		Context.E += E;
	}


};
