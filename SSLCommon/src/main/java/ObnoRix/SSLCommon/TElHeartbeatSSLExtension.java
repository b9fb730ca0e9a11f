package ObnoRix.SSLCommon;

/**
 * The heartbeat extension (type 15, RFC 6520): one byte, the mode, 1 (peer_allowed_to_send: this side
 * answers heartbeat requests) or 2 (peer_not_allowed_to_send).
 */
public class TElHeartbeatSSLExtension extends TElCustomSSLExtension
{
	protected byte FMode = 1;

	public TElHeartbeatSSLExtension()
	{
		super(15);
	}

	public byte getMode()
	{
		return FMode;
	}

	@Override
	public byte[] getExtensionData()
	{
		return new byte[] { FMode };
	}

	/** Empty data leaves the mode unchanged. */
	@Override
	public void setExtensionData(byte[] Value)
	{
		if (Value != null && Value.length > 0)
			FMode = Value[0];
	}
}
