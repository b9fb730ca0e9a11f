/*
 * Helpers for FTP server output: a byte whitespace test, a compact timestamp built from a Date,
 * and Unix permission bits shown either as an rwx listing string or as four octal digits. The rwx
 * form builds each of its three groups with the shared 3-bit helper.
 */
package ObnoRix.FTPSServer;

public final class SBFTPSCommon
{
	/**
	 *   Checks if the byte passed is a whitespace one.
	 */
	public final static boolean isWhitespace(byte b)
	{
		boolean result = false;
		// Masking to 0..255 makes negative bytes compare as unsigned. Only CR, LF, tab and space
		// count as whitespace, not form feed or vertical tab.
		short   bs = (short)(((short)((short)b & (short)0xFF)) & 0xFF);
		result = (bs == (short)'\r') || (bs == (short)'\n') || (bs == (short)'\t') || (bs == (short)0x20);
		return result;
	}
	
	/**
	 *   Converts a date/time value to a string formatted in 'ftp' way,
	 *   i.e. YYYYMMDDHHNNSS
	 */
	public final static String dateTimeToFTPTimeVal(java.util.Date DateTime)
	{
		String result = "";
		String part = "";
		// The Date's local-time fields are used. getYear counts from 1900 and getMonth starts at
		// zero, hence the corrections. The year is not padded, but each later part is padded to
		// two digits, so month index 2 becomes "03".
		result = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getYear()+1900);
		part = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getMonth()+1);
		while (((part == null) ? 0 : part.length()) < 2)
			part = "0" + part;
		result = result + part;
		part = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getDate());
		while (((part == null) ? 0 : part.length()) < 2)
			part = "0" + part;
		result = result + part;
		part = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getHours());
		while (((part == null) ? 0 : part.length()) < 2)
			part = "0" + part;
		result = result + part;
		part = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getMinutes());
		while (((part == null) ? 0 : part.length()) < 2)
			part = "0" + part;
		result = result + part;
		part = ObnoRix.Base.SBStrUtils.intToStr(DateTime.getSeconds());
		while (((part == null) ? 0 : part.length()) < 2)
			part = "0" + part;
		result = result + part;
		return result;
	}
	
	/**
	 *   Converts Unix permissions to one-string formatted in rwxrwxrwx way
	 */
	public final static String unixPermissionsToStringRwx(int Permissions)
	{
		String result = "";
		result = "";
		// Shifts of 6 and 3 bring the owner and group triples down to the low bits. The helper
		// ignores all higher bits, so 0x1ED yields "rwxr-xr-x".
		result = result + unixPermissionFor3Bits(Permissions >>> 6) + unixPermissionFor3Bits(Permissions >>> 3) + unixPermissionFor3Bits(Permissions);
		// Only bit 0x200 picks the leading character, so 0x3ED gives "drwxr-xr-x".
		if ((Permissions & 0x200) == 0)
			result = "-" + result;
		else
			result = "d" + result;
		return result;
	}
	
	/**
	 *   Converts Unix permissions to one-string formatted in 0XXX octal way
	 */
	public final static String unixPermissionsToStringOct(int Permissions)
	{
		String result = "";
		byte[] Buf = new byte[0];
		Buf = new byte[4];
		// Each digit takes three bits, from bits 9-11 down to bits 0-2. Bits above 11 are dropped,
		// so 0x1ED gives "0755" and 0x3ED gives "1755".
		Buf[0] = (byte)('0' + ((Permissions >>> 9) & 7));
		Buf[1] = (byte)('0' + ((Permissions >>> 6) & 7));
		Buf[2] = (byte)('0' + ((Permissions >>> 3) & 7));
		Buf[3] = (byte)('0' + (Permissions & 7));
		result = ObnoRix.Base.SBUtils.stringOfBytes(Buf);
		return result;
	}
	
	/**
	 * Only the 4, 2 and 1 bits are tested, so callers may pass an unmasked shifted value.
	 */
	static final String unixPermissionFor3Bits(int Permission)
	{
		String result = "";
		if ((Permission & 0x4) == 0)
			result = "-";
		else
			result = "r";
		if ((Permission & 0x2) == 0)
			result = result + "-";
		else
			result = result + "w";
		if ((Permission & 0x1) == 0)
			result = result + "-";
		else
			result = result + "x";
		return result;
	}

	public SBFTPSCommon() {}

}
