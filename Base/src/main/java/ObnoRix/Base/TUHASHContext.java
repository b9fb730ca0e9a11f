package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The running state of UMAC's UHASH (RFC 4418): the NH layer, the polynomial keys and sums of
 * the second layer, the inner-product keys and translation words of the third, and the message
 * length so far. Each array has one entry (four for IP_Keys, four bytes for IP_Trans) per stream.
 */
public class TUHASHContext extends FpcBaseRecordType {
	public TNHContext Hash = new TNHContext();
	public long[] Poly_Key_8;
	public long[] Poly_Accum;
	public long[] IP_Keys;
	public byte[] IP_Trans;
	public int Msg_Len;
}
