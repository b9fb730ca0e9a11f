package ObnoRix.Base;

/**
 * MD5 (RFC 1321) over a TMD5Context: initialize, hash the data in parts, finalize. The computing
 * is handed on to BouncyCastle.
 */
public final class SBMD {
	public static final void initializeMD5(TMD5Context Context) {
		Context.Digest.reset();
	}

	public static final void hashMD5(TMD5Context Context, byte[] Chunk, int Size) {
		if (Size > 0)
			Context.Digest.update(Chunk, 0, Size);
	}

	/** Ends the digest and readies the context for the next message. */
	public static final TMessageDigest128 finalizeMD5(TMD5Context Context) {
		byte[] Res = new byte[16];
		Context.Digest.doFinal(Res, 0);
		java.nio.ByteBuffer W = java.nio.ByteBuffer.wrap(Res).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		TMessageDigest128 result = new TMessageDigest128();
		result.A = W.getInt(0);
		result.B = W.getInt(4);
		result.C = W.getInt(8);
		result.D = W.getInt(12);
		return result;
	}
}
