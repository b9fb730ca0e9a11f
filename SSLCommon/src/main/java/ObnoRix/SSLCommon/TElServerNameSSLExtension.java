/*
 * Builds and reads the host name list of server_name: on the client each name is written as type
 * byte 0, a two-byte length and its bytes; a server sends and keeps no names.
 */
package ObnoRix.SSLCommon;

import java.util.ArrayList;

import ObnoRix.Base.SBUtils;

/**
 * The server_name extension (type 0, RFC 6066 section 3): the client's list of host names; the
 * server answers with empty data.
 */
public class TElServerNameSSLExtension extends TElCustomSSLExtension
{
	protected ArrayList<byte[]> FNames = new ArrayList<byte[]>();

	public TElServerNameSSLExtension()
	{
		super(0);
	}

	/** The number of host names. */
	public int getCount()
	{
		return FNames.size();
	}

	@Override
	public byte[] getExtensionData()
	{
		if (FServer)
			return new byte[0];
		int len = 0;
		for (byte[] n : FNames)
			len += 3 + n.length;
		// With names of 3 and 2 bytes, len is 6 + 5 = 11 and the array is 13 bytes long.
		byte[] res = new byte[len + 2];
		writeWord(res, 0, len);
		int p = 2;
		for (byte[] n : FNames)
		{
			res[p] = 0; // host_name
			writeWord(res, p + 1, n.length);
			System.arraycopy(n, 0, res, p + 3, n.length);
			p += 3 + n.length;
		}
		return res;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		FNames.clear();
		int len = readWord(Value, 0);
		if (FServer || len < 0)
			return;
		int p = 2;
		// Clamping to the array length stops a declared length that runs past the data; an entry
		// that overruns end ends parsing, and entries of another type are skipped.
		int end = Math.min(Value.length, len + 2);
		while (p + 3 <= end)
		{
			int n = readWord(Value, p + 1);
			if (p + 3 + n > end)
				break;
			if (Value[p] == 0)
				FNames.add(SBUtils.cloneArray(Value, p + 3, n));
			p += 3 + n;
		}
	}

	@Override
	public void clear()
	{
		super.clear();
		FNames.clear();
	}
}
