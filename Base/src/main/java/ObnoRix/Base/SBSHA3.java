/*
 * Computes SHA-3 digests with a sponge over 25 64-bit lanes. initializeSHA3 sizes and zeroes a
 * TSHA3Context for an output length in bytes, hashSHA3 absorbs input through the context's Buffer,
 * and finalizeSHA3 pads, runs the last permutation and reads the digest from the lanes. The block
 * size BlockLen is 200 minus twice HashLength, so HashLength 32 gives 136-byte blocks. blockSHA3
 * XORs a full Buffer into lane array A and runs 24 rounds, using B, C and D as scratch, with RC
 * and RO supplying round constants and rotation amounts.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

final public class SBSHA3 {

	/**
	 * These arrays are sized here but replaced by the static initializer.
	 */
	static long[] RC = new long[24];
	static int[] RO = new int[25];

	static {
		// the iota round constants and the rho offsets (lane x + 5y) of FIPS 202, 3.2.5 and 3.2.2
		RC = new long[] {
			0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
			0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
			0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
			0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
			0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
			0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
		};
		RO = new int[] {
			0, 1, 62, 28, 27,
			36, 44, 6, 55, 20,
			3, 10, 43, 25, 39,
			41, 45, 15, 21, 8,
			18, 2, 61, 56, 14
		};
	}

	/**
	 * HashLength is in bytes. The lane arrays are reallocated only when their length differs and
	 * are then zeroed, so an existing context can be initialized again.
	 */
	public static final void initializeSHA3(TSHA3Context Context, int HashLength) {
		int i = 0;
		Context.Size = 0;
		Context.HashLength = HashLength;
		Context.BlockLen = 200 - (HashLength << 1);

		byte[][] bufHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		byte[][] bufRef = bufHolder;
		bufRef[0] = Context.Buffer;
		// Buffer is resized to exactly BlockLen bytes on every call.
		SBUtils.setLength(bufRef, Context.BlockLen);
		Context.Buffer = bufRef[0];
		Context.BufSize = 0;

		if ((Context.A != null ? Context.A.length : 0) != 25) {
			long[][] aHolder = new long[1][];
			system.fpc_initialize_array_dynarr(aHolder, 0);
			long[][] aRef = aHolder;
			aRef[0] = Context.A;
			SBUtils.setLength(aRef, 25);
			Context.A = aRef[0];
		}
		if ((Context.B != null ? Context.B.length : 0) != 25) {
			long[][] bHolder = new long[1][];
			system.fpc_initialize_array_dynarr(bHolder, 0);
			long[][] bRef = bHolder;
			bRef[0] = Context.B;
			SBUtils.setLength(bRef, 25);
			Context.B = bRef[0];
		}
		if ((Context.C != null ? Context.C.length : 0) != 5) {
			long[][] cHolder = new long[1][];
			system.fpc_initialize_array_dynarr(cHolder, 0);
			long[][] cRef = cHolder;
			cRef[0] = Context.C;
			SBUtils.setLength(cRef, 5);
			Context.C = cRef[0];
		}
		if ((Context.D != null ? Context.D.length : 0) != 5) {
			long[][] dHolder = new long[1][];
			system.fpc_initialize_array_dynarr(dHolder, 0);
			long[][] dRef = dHolder;
			dRef[0] = Context.D;
			SBUtils.setLength(dRef, 5);
			Context.D = dRef[0];
		}
		for (i = 0; i <= 24; i++) {
			Context.A[i] = 0;
			Context.B[i] = 0;
		}
		for (i = 0; i <= 4; i++) {
			Context.C[i] = 0;
			Context.D[i] = 0;
		}
	}

	/**
	 * Each pass copies the smaller of the free buffer space and the bytes left. Example: with
	 * BlockLen 136, BufSize 100 and Size 50, 36 bytes fill the buffer and are absorbed, then the
	 * remaining 14 are buffered.
	 */
	public static final void hashSHA3(TSHA3Context Context, byte[] Chunk, int StartIndex, int Size) {
		int Needed = 0;
		if (Size == 0) return;
		Context.Size += Size & 0xFFFFFFFFL;
		while ((Size ^ 0x80000000) > 0x80000000) {
			Needed = (int) SBUtils.min(Context.BlockLen - (Context.BufSize & 0xFFFFFFFFL), Size & 0xFFFFFFFFL);
			SBUtils.sbMove(Chunk, StartIndex, Context.Buffer, Context.BufSize, Needed);
			Context.BufSize += Needed;
			Size -= Needed;
			// A buffer that is not full means all input was consumed, so the loop ends with Size
			// 0.
			if ((Context.BufSize & 0xFFFFFFFFL) != Context.BlockLen) continue;
			SBSHA3.blockSHA3(Context);
			Context.BufSize = 0;
			// StartIndex needs advancing only after a full block, since a partial copy always ends
			// the input.
			StartIndex += Needed;
		}
	}

	public static final byte[] hashSHA3(byte[] Buffer, int StartIndex, int Size, int HashLength) {
		TSHA3Context Ctx = new TSHA3Context();
		byte[] result = new byte[0];
		SBSHA3.initializeSHA3(Ctx, HashLength);
		SBSHA3.hashSHA3(Ctx, Buffer, StartIndex, Size);
		result = SBSHA3.finalizeSHA3(Ctx);
		return result;
	}

	public static final byte[] finalizeSHA3(TSHA3Context Context) {
		byte[] result = new byte[0];
		byte[] tmp = new byte[0];
		int i = 0;
		// Padding writes 0x06 right after the data, then zeros, then 0x80 in the block's last
		// byte. When only one byte is free, both go into that byte as 0x86.
		if ((Context.BufSize & 0xFFFFFFFFL) != Context.BlockLen - 1) {
			Context.Buffer[Context.BufSize] = 6;
			if (Context.BlockLen - 2 >= Context.BufSize + 1) {
				for (i = Context.BufSize + 1; i <= Context.BlockLen - 2; i++) {
					Context.Buffer[i] = 0;
				}
			}
			Context.Buffer[Context.BlockLen - 1] = (byte) 0x80;
		} else {
			Context.Buffer[Context.BufSize] = (byte) 0x86;
		}
		SBSHA3.blockSHA3(Context);
		byte[][] tmpHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpHolder, 0);
		byte[][] tmpRef = tmpHolder;
		tmpRef[0] = tmp;
		// tmp is sized HashLength*8, more than the loop fills. The loop copies whole 8-byte lanes,
		// so HashLength 28 writes lanes 0..3 (32 bytes) and only the first 28 are returned.
		SBUtils.setLength(tmpRef, Context.HashLength << 3);
		tmp = tmpRef[0];
		for (i = 0; Context.HashLength > i; i += 8) {
			SBUtils.getByteArrayFromInt64LE(Context.A[i >>> 3], tmp, i);
		}
		// The lanes are cleared once the digest has been read out.
		for (i = 0; i <= 24; i++) {
			Context.A[i] = 0;
		}
		Context.BufSize = 0;
		byte[][] resHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(resHolder, 0);
		byte[][] resRef = resHolder;
		resRef[0] = result;
		SBUtils.setLength(resRef, Context.HashLength);
		result = resRef[0];
		SBUtils.sbMove(tmp, 0, result, 0, Context.HashLength);
		return result;
	}

	/**
	 * Rotates left by N. For N 0 the right-shift count 64 is masked to 0 by Java, so the result is
	 * Value itself, which RO[0] relies on.
	 */
	final static long lRol(long Value, int N) {
		long result = 0L;
		long Int1 = 0L;
		long Int2 = 0L;
		Int1 = Value << N;
		Int2 = Value >>> 64 - N;
		result = Int1 | Int2;
		return result;
	}

	final static void blockSHA3(TSHA3Context Context) {
		TSBSHA3BlockSHA3Vars nested = new TSBSHA3BlockSHA3Vars();
		int i = 0;
		int x = 0;
		int y = 0;
		// Buffer bytes are read as little-endian lanes and XORed into the first BlockLen/8 lanes.
		for (i = 0; Context.BlockLen > i; i += 8) {
			Context.A[i >>> 3] = Context.A[i >>> 3] ^ SBUtils.getInt64LEFromByteArray(Context.Buffer, i);
		}
		// 24 rounds of theta, rho/pi, chi and iota
		for (i = 0; i <= 23; i++) {
			// Theta: C[x] is the parity of column x.
			for (x = 0; x <= 4; x++) {
				Context.C[x] = Context.A
						[SBSHA3.index(nested,x,0)]
								^ Context.A
								[SBSHA3.index(nested,x,1)]
								^ Context.A
								[SBSHA3.index(nested,x,2)]
								^ Context.A
								[SBSHA3.index(nested,x,3)]
								^ Context.A
								[SBSHA3.index(nested,x,4)];
			}

			for (x = 0; x <= 4; x++) {
				// index wraps x-1 and x+1, so x 0 combines columns 4 and 1.
				Context.D[x] = Context.C
						[SBSHA3.index(nested,x - 1)]
								^ SBSHA3.lRol(Context.C[SBSHA3.index(nested,x + 1)], 1);
				for (y = 0; y <= 4; y++) {
					Context.A[SBSHA3.index(nested,x,y)] = Context.A[SBSHA3.index(nested,x,y)] ^ Context.D[x];
				}
			}

			for (x = 0; x <= 4; x++) {
				for (y = 0; y <= 4; y++) {
					// Rho and pi: lane (x,y) is rotated by RO and moved to (y, 2x+3y mod 5); for
					// example, lane (1,0) goes to position 10.
					Context.B[SBSHA3.index(nested,y,x
							* 2
							+ y
							* 3)] = SBSHA3.lRol(Context.A[SBSHA3.index(nested,x,y)], RO[SBSHA3.index(nested,x,y)]);
				}
			}

			for (x = 0; x <= 4; x++) {
				for (y = 0; y <= 4; y++) {
					// Chi combines each lane with the next two in its row, reading only B so that
					// updated lanes never feed later ones.
					Context.A[SBSHA3.index(nested,x,y)] = Context.B[SBSHA3.index(nested,x,y)]
							^ ((~(Context.B[SBSHA3.index(nested,x + 1,y)])) & Context.B[SBSHA3.index(nested,x + 2,y)]);
				}
			}
			// Iota XORs the round constant into lane 0.
			Context.A[0] = Context.A[0] ^ RC[i];
		}
		Context.BufSize = 0;
	}

	/**
	 * Reduces a coordinate into 0..4; negatives are raised by 5 recursively, so -1 gives 4, and 6
	 * gives 1.
	 */
	public static final int index(TSBSHA3BlockSHA3Vars frame, int x) {
		int result = 0;

		if (x >= 0) {
			result = x % 5;
		} else {
			result = SBSHA3.index(frame,x + 5);
		}
		return result;
	}

	/**
	 * Returns the lane position x + 5y with both coordinates wrapped.
	 */
	public static final int index(TSBSHA3BlockSHA3Vars frame, int x, int y) {
		int result = 0;
		int i = SBSHA3.index(frame,y) * 5;
		result = SBSHA3.index(frame,x) + i;
		return result;
	}
};
