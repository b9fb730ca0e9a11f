package ObnoRix.SSLServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

/**
 * A DTLS server that TElDTLSServerFactory made and the datagram (its ClientHello) that the server
 * still has to read: Size bytes of the buffer from StartIndex, copied.
 */
public class TElDTLSServerObjBufferPair extends TSBBaseObject
{
	protected TObject FObj;
	protected byte[] FBuffer;

	public TElDTLSServerObjBufferPair(TObject Obj, byte[] Buffer, int StartIndex, int Size)
	{
		super();
		FObj = Obj;
		FBuffer = SBUtils.cloneArray(Buffer, StartIndex, Size);
	}

	public TObject getObj()
	{
		return FObj;
	}

	public byte[] getBuffer()
	{
		return FBuffer;
	}

	@Override
	public void Destroy()
	{
		byte[][] BufferRef = new byte[][] { FBuffer };
		SBUtils.releaseArray(BufferRef);
		FBuffer = BufferRef[0];
		super.Destroy();
	}
}
