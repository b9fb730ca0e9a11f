package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The three keys of the traditional PKWARE (ZIP 2.0) encryption (APPNOTE 6.1).
 */
public final class TSBZIPEncryptionContext extends FpcBaseRecordType
{
	public int K0;
	public int K1;
	public int K2;
}
