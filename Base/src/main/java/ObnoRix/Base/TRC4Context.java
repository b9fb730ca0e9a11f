package ObnoRix.Base;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.freepascal.rtl.FpcBaseRecordType;

/** The running key stream of an RC4 cipher (SBRC4); the cipher itself is BouncyCastle's. */
public class TRC4Context extends FpcBaseRecordType {
	public RC4Engine Engine = new RC4Engine();
}
