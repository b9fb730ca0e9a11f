package ObnoRix.LDAP;

/**
 * Reading the envelope of an LDAPMessage (RFC 4511, 4.1.1) as it comes in: the client reads the
 * identifier and first length octet, then the other length octets, then the rest of the message.
 * Buf is a one-element holder of the bytes read so far; Offset is how many there are.
 */
public final class SBLDAPSCore
{
	private SBLDAPSCore()
	{
	}

	/**
	 * The size of the length octets of the message: 1 for the short form, 1 + n for the long form
	 * with n octets after the first. Needs the first two bytes.
	 */
	public static int getMessageLenSize(byte[][] Buf, int Offset)
	{
		if ((Offset < 2) || (Buf[0] == null) || (Buf[0].length < 2) || (Buf[0][0] != 48))
			throw new EElLDAPSClientError("Wrong message content", 82);
		int b = Buf[0][1] & 255;
		if (b < 128)
			return 1;
		// the indefinite form (0x80) is not allowed in LDAP (RFC 4511, 5.1)
		if ((b == 128) || (b > 132))
			throw new EElLDAPSClientError("Wrong message content", 82);
		return 1 + (b & 127);
	}

	/**
	 * The size of the whole message, identifier and length octets included. Needs the length
	 * octets.
	 */
	public static int getMessageLen(byte[][] Buf, int Offset)
	{
		int LenSize = getMessageLenSize(Buf, Offset);
		if (Offset < 1 + LenSize)
			throw new EElLDAPSClientError("Wrong message content", 82);
		long Len = Buf[0][1] & 255;
		if (LenSize > 1)
		{
			Len = 0;
			for (int i = 2; i <= LenSize; i++)
				Len = (Len << 8) | (Buf[0][i] & 255);
		}
		Len = Len + 1 + LenSize;
		if (Len > Integer.MAX_VALUE)
			throw new EElLDAPSClientError("Wrong message content", 82);
		return (int) Len;
	}

	/**
	 * The identifier octet of the protocol operation, which follows the message ID, e.g. 97 for a
	 * BindResponse. Needs the message up to that octet.
	 */
	public static int getMessageType(byte[][] Buf, int Offset)
	{
		int p = 1 + getMessageLenSize(Buf, Offset);
		// messageID INTEGER (0 .. maxInt) takes at most five content octets
		if ((p + 2 > Offset) || (Buf[0][p] != 2) || ((Buf[0][p + 1] & 255) > 5))
			throw new EElLDAPSClientError("Wrong message content", 82);
		p = p + 2 + (Buf[0][p + 1] & 255);
		if (p >= Offset)
			throw new EElLDAPSClientError("Wrong message content", 82);
		return Buf[0][p] & 255;
	}
}
