package ObnoRix.Base;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers of the certificate extensions: IP addresses of GeneralNames (RFC 5280, 4.2.1.6) between
 * their text and their octets (4 or 16, and with a mask 8 or 32 in name constraints).
 */
public final class SBX509Ext
{
	private SBX509Ext()
	{
	}

	/** The octets of an IPv4 or IPv6 address written as text, with "/mask" for a subnet; empty for other text. */
	public static byte[] ipAddressToOctets(String IPAddress)
	{
		if (IPAddress == null || IPAddress.isEmpty())
			return new byte[0];
		int slash = IPAddress.indexOf('/');
		if (slash >= 0)
		{
			byte[] a = ipAddressToOctets(IPAddress.substring(0, slash));
			byte[] m = ipAddressToOctets(IPAddress.substring(slash + 1));
			if (a.length == 0 || a.length != m.length)
				return new byte[0];
			byte[] r = new byte[a.length * 2];
			System.arraycopy(a, 0, r, 0, a.length);
			System.arraycopy(m, 0, r, a.length, m.length);
			return r;
		}
		boolean v4 = IPAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}");
		boolean v6 = IPAddress.indexOf(':') >= 0 && IPAddress.matches("[0-9A-Fa-f:.]+");
		if (!v4 && !v6)
			return new byte[0];
		try
		{
			return InetAddress.getByName(IPAddress).getAddress();
		}
		catch (UnknownHostException | SecurityException e)
		{
			return new byte[0];
		}
	}

	/** The text of the octets of an IP address (address/mask for 8 or 32 octets). */
	static String octetsToIPAddress(byte[] Octets)
	{
		if (Octets == null)
			return "";
		if (Octets.length == 8 || Octets.length == 32)
		{
			int half = Octets.length / 2;
			return octetsToIPAddress(java.util.Arrays.copyOfRange(Octets, 0, half)) + "/"
				+ octetsToIPAddress(java.util.Arrays.copyOfRange(Octets, half, Octets.length));
		}
		if (Octets.length != 4 && Octets.length != 16)
			return "";
		try
		{
			return InetAddress.getByAddress(Octets).getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return "";
		}
	}

	// ---- helpers of the extension classes

	/** The single element of an extension value; null when Value is not one whole element. */
	static TElASN1CustomTag parseValue(byte[] Value)
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		if (!tag.loadFromBuffer(Value) || tag.getCount() != 1)
			return null;
		return tag.getField(0);
	}

	/** The bits of a BIT STRING element as a set (bit 0 is the first bit); -1 when Tag is not a BIT STRING. */
	static int readBits(TElASN1CustomTag Tag)
	{
		if (Tag == null || Tag.getIsConstrained())
			return -1;
		byte[] c = ((TElASN1SimpleTag) Tag).getContent();
		int r = 0;
		for (int i = 1; i < c.length && i <= 4; i++)
			for (int b = 0; b < 8; b++)
				if ((c[i] & (0x80 >> b)) != 0)
					r |= 1 << ((i - 1) * 8 + b);
		return r;
	}

	/** The content of a BIT STRING of the set Bits, without trailing zero bits (DER). */
	static byte[] writeBits(int Bits)
	{
		int n = 32;
		while (n > 0 && (Bits & (1 << (n - 1))) == 0)
			n--;
		int bytes = (n + 7) / 8;
		byte[] r = new byte[bytes + 1];
		r[0] = (byte) (bytes * 8 - n);
		for (int i = 0; i < n; i++)
			if ((Bits & (1 << i)) != 0)
				r[1 + i / 8] |= (byte) (0x80 >> (i % 8));
		return r;
	}

	/** The unsigned value of an INTEGER element. */
	static long readInteger(TElASN1CustomTag Tag)
	{
		if (!(Tag instanceof TElASN1SimpleTag))
			throw new EElCertificateError("Invalid extension value");
		return SBASN1Tree.readContent(((TElASN1SimpleTag) Tag).getContent());
	}

	static byte[] content(TElASN1CustomTag Tag)
	{
		if (!(Tag instanceof TElASN1SimpleTag))
			throw new EElCertificateError("Invalid extension value");
		return ((TElASN1SimpleTag) Tag).getContent();
	}
}
