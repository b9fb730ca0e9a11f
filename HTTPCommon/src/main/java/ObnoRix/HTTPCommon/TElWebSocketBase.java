package ObnoRix.HTTPCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.freepascal.rtl.TObject;

/**
 * The WebSocket protocol (RFC 6455) over a connection that has done its opening handshake: it
 * takes the connection's data (the OnData of Control, which it takes over), reads the frames,
 * answers pings and the closing handshake, and hands on whole text and binary messages through
 * OnMessage. Mode 1 is the server's side (frames from the peer must be masked, frames sent aren't),
 * mode 0 the client's. Subclasses send through intDoSend and end the connection through
 * intCloseControl.
 */
public abstract class TElWebSocketBase extends TSBBaseObject
{
	public static final int WS_OPCODE_CONTINUATION = 0;
	public static final int WS_OPCODE_TEXT = 1;
	public static final int WS_OPCODE_BINARY = 2;
	public static final int WS_OPCODE_CLOSE = 8;
	public static final int WS_OPCODE_PING = 9;
	public static final int WS_OPCODE_PONG = 10;

	/** The GUID that the accept key is made with (RFC 6455 1.3). */
	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	protected TElSSLClass FControl;
	protected int FMode;
	protected boolean FOwnControl;
	protected boolean FActive;
	protected boolean FCloseSent;
	/** Received bytes that don't make a whole frame yet. */
	protected byte[] FInput = new byte[0];
	/** The opcode and data of a fragmented message in progress (opcode -1 when there is none). */
	protected int FFragOpcode = -1;
	protected ByteArrayOutputStream FFragData = new ByteArrayOutputStream();
	protected TElStringList FSubProtocols = new TElStringList();
	protected String FPeerSubProtocolStr = "";
	protected String FPeerExtensionsStr = "";
	protected TSBWebSocketMessageEvent FOnMessage = new TSBWebSocketMessageEvent();

	public TElWebSocketBase()
	{
		super();
	}

	/** Works over Control, whose received data it takes from here on. */
	public TElWebSocketBase(TElSSLClass Control)
	{
		super();
		FControl = Control;
		if (Control != null)
		{
			Control.setOnData(new TSBDataEvent(this, "handleControlData", new Class[] { TObject.class, byte[].class }));
			FActive = true;
		}
	}

	@Override
	public void Destroy()
	{
		if (FOwnControl && (FControl != null))
			FControl.Free();
		FControl = null;
		super.Destroy();
	}

	/** Sends a frame (or the bytes of several) over the connection. */
	protected abstract void intDoSend(byte[] Buffer);

	/** Ends the connection under the WebSocket. */
	protected abstract void intCloseControl(boolean Silent);

	/** The Sec-WebSocket-Accept value for a client's Sec-WebSocket-Key. */
	public static String createWebSocketAccept(Class<? extends TElWebSocketBase> Self, String Key)
	{
		byte[] Data = SBUtils.getBytesASCIIStr(Key.trim() + WS_GUID);
		return SBEncoding.base64EncodeArray(TElHashFunction.hash(TElHashFunction.class, 28929, Data, 0, Data.length), false);
	}

	public void handleControlData(TObject Sender, byte[] Buffer)
	{
		processData(Buffer);
	}

	/**
	 * Takes received bytes: each whole frame goes to processMsg, the rest waits for more. A frame
	 * with reserved bits set (no extension is agreed) fails the connection with 1002.
	 */
	protected void processData(byte[] Buffer)
	{
		byte[] In = new byte[FInput.length + (Buffer == null ? 0 : Buffer.length)];
		System.arraycopy(FInput, 0, In, 0, FInput.length);
		if (Buffer != null)
			System.arraycopy(Buffer, 0, In, FInput.length, Buffer.length);
		int p = 0;
		while (FActive)
		{
			if (In.length - p < 2)
				break;
			int b0 = In[p] & 0xFF;
			int b1 = In[p + 1] & 0xFF;
			boolean Masked = (b1 & 0x80) != 0;
			long Len = b1 & 0x7F;
			int h = 2;
			if (Len == 126)
			{
				if (In.length - p < 4)
					break;
				Len = ((In[p + 2] & 0xFF) << 8) | (In[p + 3] & 0xFF);
				h = 4;
			}
			else if (Len == 127)
			{
				if (In.length - p < 10)
					break;
				Len = 0;
				for (int i = 0; i < 8; i++)
					Len = (Len << 8) | (In[p + 2 + i] & 0xFF);
				h = 10;
			}
			if ((Len < 0) || (Len > Integer.MAX_VALUE - 16))
			{
				doCloseConnection(false, 1009);
				break;
			}
			int MaskAt = p + h;
			if (Masked)
				h += 4;
			if (In.length - p - h < Len)
				break;
			byte[] Data = new byte[(int) Len];
			System.arraycopy(In, p + h, Data, 0, (int) Len);
			if (Masked)
				for (int i = 0; i < Data.length; i++)
					Data[i] ^= In[MaskAt + (i & 3)];
			p += h + (int) Len;
			if ((b0 & 0x70) != 0)
			{
				doCloseConnection(false, 1002);
				break;
			}
			processMsg(new TElWebSocketMessage(b0 & 0x0F, (b0 & 0x80) != 0, Masked, Data));
		}
		FInput = java.util.Arrays.copyOfRange(In, p, In.length);
	}

	/**
	 * Acts on a frame: answers a ping with a pong and a close with a close (or, after our own
	 * close, ends the connection), joins fragments and hands on whole messages. A control frame in
	 * fragments, a continuation without a start or an unknown opcode fail the connection with 1002.
	 */
	protected void processMsg(TElWebSocketMessage Msg)
	{
		int Op = Msg.getOpcode();
		if ((Op >= 8) && !Msg.getFin())
		{
			doCloseConnection(false, 1002);
			return;
		}
		switch (Op)
		{
			case WS_OPCODE_CLOSE:
			{
				if (FCloseSent)
				{
					FActive = false;
					FCloseSent = false;
					intCloseControl(false);
				}
				else
				{
					byte[] D = Msg.getData();
					doCloseConnection(false, D.length >= 2 ? ((D[0] & 0xFF) << 8) | (D[1] & 0xFF) : 1000);
				}
				break;
			}
			case WS_OPCODE_PING:
				sendFrame(WS_OPCODE_PONG, Msg.getData());
				break;
			case WS_OPCODE_PONG:
				break;
			case WS_OPCODE_TEXT:
			case WS_OPCODE_BINARY:
			case WS_OPCODE_CONTINUATION:
			{
				if ((Op == WS_OPCODE_CONTINUATION) == (FFragOpcode < 0))
				{
					doCloseConnection(false, 1002);
					return;
				}
				if (Op != WS_OPCODE_CONTINUATION)
				{
					FFragOpcode = Op;
					FFragData.reset();
				}
				FFragData.write(Msg.getData(), 0, Msg.getData().length);
				if (Msg.getFin())
				{
					TElWebSocketMessage Whole = new TElWebSocketMessage(FFragOpcode, true, Msg.getMask(), FFragData.toByteArray());
					FFragOpcode = -1;
					FFragData.reset();
					if (FOnMessage.method.code != null)
						FOnMessage.invoke(this, Whole);
				}
				break;
			}
			default:
				doCloseConnection(false, 1002);
		}
	}

	/** Sends one whole frame; a client's frames are masked with a fresh random key. */
	protected void sendFrame(int Opcode, byte[] Payload)
	{
		int Len = Payload == null ? 0 : Payload.length;
		ByteArrayOutputStream Out = new ByteArrayOutputStream(Len + 14);
		boolean Masked = FMode == 0;
		Out.write(0x80 | Opcode);
		int MaskBit = Masked ? 0x80 : 0;
		if (Len < 126)
			Out.write(MaskBit | Len);
		else if (Len < 65536)
		{
			Out.write(MaskBit | 126);
			Out.write(Len >>> 8);
			Out.write(Len & 0xFF);
		}
		else
		{
			Out.write(MaskBit | 127);
			for (int i = 7; i >= 0; i--)
				Out.write(i >= 4 ? 0 : (Len >>> (8 * i)) & 0xFF);
		}
		byte[] Data = Len == 0 ? new byte[0] : Payload.clone();
		if (Masked)
		{
			byte[] Key = new byte[4];
			SBRandom.sbRndGenerate(Key, 0, 4);
			Out.write(Key, 0, 4);
			for (int i = 0; i < Len; i++)
				Data[i] ^= Key[i & 3];
		}
		Out.write(Data, 0, Len);
		intDoSend(Out.toByteArray());
	}

	/** Sends a text message (as UTF-8). */
	public void sendText(String Text)
	{
		sendFrame(WS_OPCODE_TEXT, (Text == null ? "" : Text).getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a binary message. */
	public void sendData(byte[] Buffer)
	{
		sendFrame(WS_OPCODE_BINARY, Buffer);
	}

	/**
	 * Fails or ends the connection: sends a close frame with StatusCode (unless Silent or one was
	 * sent already) and ends the connection underneath.
	 */
	protected void doCloseConnection(boolean Silent, int StatusCode)
	{
		if (!Silent && FActive && !FCloseSent)
			sendFrame(WS_OPCODE_CLOSE, new byte[] { (byte) (StatusCode >>> 8), (byte) StatusCode });
		FCloseSent = false;
		FActive = false;
		intCloseControl(Silent);
	}

	/**
	 * Starts the closing handshake (status 1000); the WebSocket stays active until the peer's close
	 * comes. With Silent it is inactive at once and sends nothing.
	 */
	public void close(boolean Silent)
	{
		if (!FActive)
			return;
		if (Silent)
		{
			FActive = false;
			FCloseSent = false;
			return;
		}
		if (!FCloseSent)
		{
			sendFrame(WS_OPCODE_CLOSE, new byte[] { (byte) (1000 >>> 8), (byte) (1000 & 0xFF) });
			FCloseSent = true;
		}
	}

	public boolean getActive()
	{
		return FActive;
	}

	public int getMode()
	{
		return FMode;
	}

	public void setMode(int Value)
	{
		FMode = Value;
	}

	/** With OwnControl the control is freed with this object. */
	public void setOwnControl(boolean Value)
	{
		FOwnControl = Value;
	}

	/** The subprotocols this side speaks, in the order of preference. */
	public TElStringList getSubProtocols()
	{
		return FSubProtocols;
	}

	/** The peer's Sec-WebSocket-Protocol list. */
	public void setPeerSubProtocolStr(String Value)
	{
		FPeerSubProtocolStr = Value == null ? "" : Value;
	}

	/** The peer's Sec-WebSocket-Extensions list. */
	public void setPeerExtensionsStr(String Value)
	{
		FPeerExtensionsStr = Value == null ? "" : Value;
	}

	/** The subprotocol agreed: the first of SubProtocols that the peer offers, or "". */
	public String getProtocolStr()
	{
		for (int i = 0; i < FSubProtocols.getCount(); i++)
			for (String P : FPeerSubProtocolStr.split(","))
				if (P.trim().equals(FSubProtocols.getString(i)))
					return FSubProtocols.getString(i);
		return "";
	}

	/** The extensions agreed: none is spoken here, so always "". */
	public String getExtensionsStr()
	{
		return "";
	}

	public void setOnMessage(TSBWebSocketMessageEvent Value)
	{
		Value.fpcDeepCopy(FOnMessage);
	}
}
