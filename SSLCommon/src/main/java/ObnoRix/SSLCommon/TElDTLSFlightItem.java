package ObnoRix.SSLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

/**
 * One record of a DTLS flight (RFC 6347 section 4.2.4). Outgoing: its content type, the record data
 * (for a handshake fragment its 12-byte header, then the fragment) and the epoch it is sent in, kept
 * so that the flight can be sent again. Incoming: a handshake fragment (its message type, length,
 * message sequence, fragment offset and the fragment) or a ChangeCipherSpec.
 */
public class TElDTLSFlightItem extends TSBBaseObject
{
	protected TSSL3ContentType FContentType;
	protected byte[] FData;
	protected int FEpoch;
	protected int FHandshakeType = -1;
	protected int FMessageLength;
	protected int FMessageSeq = -1;
	protected int FFragmentOffset;

	/** An incoming record without data (a ChangeCipherSpec). */
	public TElDTLSFlightItem(TSSL3ContentType ContentType)
	{
		super();
		FContentType = ContentType;
		FData = new byte[0];
	}

	/** An incoming handshake fragment: FragLen bytes of Buffer from Index. */
	public TElDTLSFlightItem(int HandshakeType, int MessageLength, int MessageSeq, int FragmentOffset, int FragmentLength,
		byte[] Buffer, int Index)
	{
		super();
		FContentType = TSSL3ContentType.ctHandshake;
		FHandshakeType = HandshakeType;
		FMessageLength = MessageLength;
		FMessageSeq = MessageSeq;
		FFragmentOffset = FragmentOffset;
		FData = SBUtils.cloneArray(Buffer, Index, FragmentLength);
	}

	/** An outgoing record: HeaderLen bytes of Header from HeaderIndex, then Len bytes of Buffer from Index. */
	public TElDTLSFlightItem(TSSL3ContentType ContentType, byte[] Header, int HeaderIndex, int HeaderLen, byte[] Buffer, int Index,
		int Len, int Epoch)
	{
		super();
		FContentType = ContentType;
		FData = new byte[HeaderLen + Len];
		if (HeaderLen > 0)
			System.arraycopy(Header, HeaderIndex, FData, 0, HeaderLen);
		if (Len > 0)
			System.arraycopy(Buffer, Index, FData, HeaderLen, Len);
		FEpoch = Epoch;
	}
}
