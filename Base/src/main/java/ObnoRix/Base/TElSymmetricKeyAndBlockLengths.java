package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** The default key length and block length, in bytes, of a symmetric algorithm. */
public class TElSymmetricKeyAndBlockLengths extends FpcBaseRecordType {
	public int KeyLen;
	public int BlockLen;
}
