package ObnoRix.SSLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

/**
 * A TLS hello extension: its type (RFC 5246 section 7.4.1.4), whether it is sent (Enabled), and its
 * data. Server tells which side's form the data has (a server's answer often differs from the
 * client's request). This class keeps the data as it is; the subclasses of the extensions that the
 * components read and write encode and parse it.
 */
public class TElCustomSSLExtension extends TSBBaseObject
{
	protected boolean FEnabled;
	protected boolean FServer;
	protected int FExtensionType;
	protected byte[] FData = new byte[0];

	public TElCustomSSLExtension()
	{
		super();
	}

	public TElCustomSSLExtension(int ExtensionType)
	{
		super();
		FExtensionType = ExtensionType;
	}

	public boolean getEnabled()
	{
		return FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	public int getExtensionType()
	{
		return FExtensionType;
	}

	public void setExtensionType(int Value)
	{
		FExtensionType = Value;
	}

	public void setServer(boolean Value)
	{
		FServer = Value;
	}

	/** The extension_data as it is sent. */
	public byte[] getExtensionData()
	{
		return SBUtils.cloneArray(FData);
	}

	/** Takes the extension_data as it was received. */
	public void setExtensionData(byte[] Value)
	{
		FData = SBUtils.cloneArray(Value);
	}

	/** Copies the type, the state and (through its encoding) the data of Source. */
	public void assign(TElCustomSSLExtension Source)
	{
		FEnabled = Source.FEnabled;
		FExtensionType = Source.FExtensionType;
		setServer(Source.FServer);
		setExtensionData(Source.getExtensionData());
	}

	/** Empties the data; the extension is then not sent. */
	public void clear()
	{
		FData = new byte[0];
		FEnabled = false;
	}

	/** The length of a 2-byte big-endian prefix at Data[Index], or -1 when Data has no 2 bytes there. */
	static int readWord(byte[] Data, int Index)
	{
		if (Data == null || Data.length < Index + 2)
			return -1;
		return ((Data[Index] & 0xFF) << 8) | (Data[Index + 1] & 0xFF);
	}

	static void writeWord(byte[] Data, int Index, int Value)
	{
		Data[Index] = (byte) (Value >>> 8);
		Data[Index + 1] = (byte) Value;
	}
}
