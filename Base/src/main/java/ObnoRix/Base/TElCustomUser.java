package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A user of a server's user storage (TElUsers): a name and a password, to which descendants add
 * what their server needs. While a user belongs to a storage, it is changed only by the thread
 * that holds the storage's lock (checkLocked). The write and read helpers lay out fields for the
 * descendants' getData and setData: a string as its length in characters (4 bytes, little endian)
 * and its UTF-16LE characters, an integer as 4 bytes little endian.
 */
public class TElCustomUser extends TObject
{
	protected String FName = "";
	protected String FPassword = "";
	protected TElUsers FUsers;

	public TElCustomUser()
	{
		super();
	}

	public TElCustomUser(String UserName)
	{
		super();
		FName = UserName == null ? "" : UserName;
	}

	/**
	 * Raises EElUserStorageError when the user belongs to a storage that the calling thread hasn't
	 * locked.
	 */
	protected final void checkLocked()
	{
		if ((FUsers != null) && !FUsers.isLockedByCurrentThread())
			throw new EElUserStorageError("User storage is not locked");
	}

	public String getName()
	{
		return FName;
	}

	public void setPassword(String Value)
	{
		checkLocked();
		FPassword = Value == null ? "" : Value;
	}

	public boolean isValidPassword(String Password)
	{
		return FPassword.equals(Password == null ? "" : Password);
	}

	protected static void writeInt(byte[][] Buffer, int[] Offset, int Value)
	{
		byte[] B = Buffer[0];
		B[Offset[0]] = (byte) Value;
		B[Offset[0] + 1] = (byte) (Value >>> 8);
		B[Offset[0] + 2] = (byte) (Value >>> 16);
		B[Offset[0] + 3] = (byte) (Value >>> 24);
		Offset[0] += 4;
	}

	protected static void writeStr(byte[][] Buffer, int[] Offset, String Value)
	{
		if (Value == null)
			Value = "";
		writeInt(Buffer, Offset, Value.length());
		byte[] B = Buffer[0];
		for (int I = 0; I < Value.length(); I++)
		{
			B[Offset[0]++] = (byte) Value.charAt(I);
			B[Offset[0]++] = (byte) (Value.charAt(I) >>> 8);
		}
	}

	protected static int readInt(byte[] Buffer, int[] Offset)
	{
		int P = Offset[0];
		Offset[0] += 4;
		return (Buffer[P] & 0xff) | ((Buffer[P + 1] & 0xff) << 8) | ((Buffer[P + 2] & 0xff) << 16) | ((Buffer[P + 3] & 0xff) << 24);
	}

	protected static String readStr(byte[] Buffer, int[] Offset)
	{
		int Len = readInt(Buffer, Offset);
		char[] C = new char[Len];
		for (int I = 0; I < Len; I++)
		{
			C[I] = (char) ((Buffer[Offset[0]] & 0xff) | ((Buffer[Offset[0] + 1] & 0xff) << 8));
			Offset[0] += 2;
		}
		return new String(C);
	}
}
