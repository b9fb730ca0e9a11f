package ObnoRix.Base;

/**
 * SHA-256 (FIPS 180-4) over a TSHA256Context: initialize, hash the data in parts, finalize. The
 * computing is handed on to BouncyCastle.
 */
public final class SBSHA2 {
	public static final void initializeSHA256(TSHA256Context Context) {
		Context.Digest.reset();
	}

	public static final void hashSHA256(TSHA256Context Context, byte[] Chunk, int Index, int Size) {
		if (Size > 0)
			Context.Digest.update(Chunk, Index, Size);
	}

	/** Ends the digest and readies the context for the next message. */
	public static final TMessageDigest256 finalizeSHA256(TSHA256Context Context) {
		byte[] Res = new byte[32];
		Context.Digest.doFinal(Res, 0);
		java.nio.ByteBuffer W = java.nio.ByteBuffer.wrap(Res).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		TMessageDigest256 result = new TMessageDigest256();
		result.A = W.getInt(0);
		result.B = W.getInt(4);
		result.C = W.getInt(8);
		result.D = W.getInt(12);
		result.E = W.getInt(16);
		result.F = W.getInt(20);
		result.G = W.getInt(24);
		result.H = W.getInt(28);
		return result;
	}
}
