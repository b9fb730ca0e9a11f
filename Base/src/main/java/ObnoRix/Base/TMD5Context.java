package ObnoRix.Base;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.freepascal.rtl.FpcBaseRecordType;

/** The running state of an MD5 digest (SBMD); the computing is handed on to BouncyCastle. */
public class TMD5Context extends FpcBaseRecordType {
	public MD5Digest Digest = new MD5Digest();

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		((TMD5Context) dest).Digest = new MD5Digest(Digest);
	}
}
