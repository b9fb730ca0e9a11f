package ObnoRix.Base;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.freepascal.rtl.FpcBaseRecordType;

/** The running state of a SHA-256 digest (SBSHA2); the computing is handed on to BouncyCastle. */
public class TSHA256Context extends FpcBaseRecordType {
	public SHA256Digest Digest = new SHA256Digest();

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		((TSHA256Context) dest).Digest = new SHA256Digest(Digest);
	}
}
