/*
 * Keeps the SRP user name and converts it to and from extension bytes: a length byte, then at most
 * 255 UTF-8 bytes of the name, with an empty name on short or missing data.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.SBStrUtils;

/**
 * The srp extension (type 12, RFC 5054 section 2.8.1): the client's SRP user name (UTF-8, after a
 * 1-byte length).
 */
public class TElSRPSSLExtension extends TElCustomSSLExtension
{
	protected String FName = "";

	public TElSRPSSLExtension()
	{
		super(12);
	}

	public void setName(String Value)
	{
		FName = Value == null ? "" : Value;
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] name = SBStrUtils.strToUTF8(FName);
		int n = name == null ? 0 : Math.min(name.length, 255);
		byte[] res = new byte[n + 1];
		res[0] = (byte) n;
		if (n > 0)
			System.arraycopy(name, 0, res, 1, n);
		return res;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		FName = "";
		// Bytes after the stated length are ignored; e.g. {2, 'a', 'b', 'c'} reads as "ab".
		if (Value != null && Value.length > 0 && Value.length >= (Value[0] & 0xFF) + 1)
			FName = SBStrUtils.utf8ToStr(java.util.Arrays.copyOfRange(Value, 1, 1 + (Value[0] & 0xFF)));
	}
}
