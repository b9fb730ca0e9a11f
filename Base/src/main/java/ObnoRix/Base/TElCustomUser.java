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
		SBUtils.getByteArrayFromDWordLE(Value, Buffer[0], Offset[0]);
		Offset[0] += 4;
	}

	protected static void writeStr(byte[][] Buffer, int[] Offset, String Value)
	{
		if (Value == null)
			Value = "";
		writeInt(Buffer, Offset, Value.length());
		for (int I = 0; I < Value.length(); I++)
		{
			SBUtils.getByteArrayFromWordLE((short) Value.charAt(I), Buffer[0], Offset[0]);
			Offset[0] += 2;
		}
	}

	protected static int readInt(byte[] Buffer, int[] Offset)
	{
		int Result = SBUtils.getDWordLEFromByteArray(Buffer, Offset[0]);
		Offset[0] += 4;
		return Result;
	}

	protected static String readStr(byte[] Buffer, int[] Offset)
	{
		int Len = readInt(Buffer, Offset);
		char[] C = new char[Len];
		for (int I = 0; I < Len; I++)
		{
			C[I] = (char) SBUtils.getWordLEFromByteArray(Buffer, Offset[0]);
			Offset[0] += 2;
		}
		return new String(C);
	}
}
