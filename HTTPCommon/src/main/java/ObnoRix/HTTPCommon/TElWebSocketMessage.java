package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;
import java.nio.charset.StandardCharsets;

/**
 * A WebSocket frame as read from the peer (RFC 6455 5.2): its opcode, whether it was the final
 * fragment, whether it came masked, and its payload (unmasked). A message in several fragments is
 * handed on as one, with the opcode of its first frame.
 */
public class TElWebSocketMessage extends TSBBaseObject
{
	protected int FOpcode;
	protected boolean FFin;
	protected boolean FMask;
	protected byte[] FData = new byte[0];

	public TElWebSocketMessage(int Opcode, boolean Fin, boolean Mask, byte[] Data)
	{
		super();
		FOpcode = Opcode;
		FFin = Fin;
		FMask = Mask;
		FData = Data == null ? new byte[0] : Data;
	}

	/** 0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong. */
	public int getOpcode()
	{
		return FOpcode;
	}

	public boolean getFin()
	{
		return FFin;
	}

	/** Whether the frame came masked, as every frame from a client must. */
	public boolean getMask()
	{
		return FMask;
	}

	public byte[] getData()
	{
		return FData;
	}

	/** The payload of a text message, read as UTF-8. */
	public String getText()
	{
		return new String(FData, StandardCharsets.UTF_8);
	}
}
