package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of distributed signing: booleans as parameter values, and the layout of the DC
 * messages and states: a sequence of fields, each a 4-byte big-endian length and its bytes.
 */
public final class SBDC
{
	public static byte[] dcBoolToByteArray(boolean Value)
	{
		return new byte[] { (byte)(Value ? 1 : 0) };
	}

	/**
	 * An empty value gives Default; any other is true unless its first byte is 0.
	 */
	public static boolean dcByteArrayToBool(byte[] Value, boolean Default)
	{
		if ((Value == null) || (Value.length == 0))
			return Default;
		return Value[0] != 0;
	}

	static void writeField(ByteArrayOutputStream Out, byte[] Value)
	{
		int Len = Value == null ? 0 : Value.length;
		Out.write(Len >>> 24);
		Out.write(Len >>> 16);
		Out.write(Len >>> 8);
		Out.write(Len);
		if (Len > 0)
			Out.write(Value, 0, Len);
	}

	static void writeString(ByteArrayOutputStream Out, String Value)
	{
		writeField(Out, (Value == null ? "" : Value).getBytes(StandardCharsets.UTF_8));
	}

	static void writeInt(ByteArrayOutputStream Out, int Value)
	{
		writeField(Out, new byte[] { (byte)(Value >>> 24), (byte)(Value >>> 16), (byte)(Value >>> 8), (byte)Value });
	}

	/**
	 * The number of pairs, then each OID and value.
	 */
	static void writeRDN(ByteArrayOutputStream Out, TElRelativeDistinguishedName Rdn)
	{
		writeInt(Out, Rdn.getCount());
		for (int I = 0; I < Rdn.getCount(); I++)
		{
			writeField(Out, Rdn.getOID(I));
			writeField(Out, Rdn.getValue(I));
		}
	}

	/**
	 * Reads the fields of a buffer in order; a field running past the end raises EObnoRixError.
	 */
	static final class TDCReader
	{
		final byte[] Buf;
		int Pos;

		TDCReader(byte[] Buffer)
		{
			Buf = Buffer == null ? new byte[0] : Buffer;
		}

		byte[] field()
		{
			if (Pos + 4 > Buf.length)
				throw new EObnoRixError("Invalid distributed signing data");
			int Len = ((Buf[Pos] & 0xff) << 24) | ((Buf[Pos + 1] & 0xff) << 16) | ((Buf[Pos + 2] & 0xff) << 8) | (Buf[Pos + 3] & 0xff);
			Pos += 4;
			if ((Len < 0) || (Len > Buf.length - Pos))
				throw new EObnoRixError("Invalid distributed signing data");
			byte[] Result = java.util.Arrays.copyOfRange(Buf, Pos, Pos + Len);
			Pos += Len;
			return Result;
		}

		String string()
		{
			return new String(field(), StandardCharsets.UTF_8);
		}

		int integer()
		{
			byte[] F = field();
			if (F.length != 4)
				throw new EObnoRixError("Invalid distributed signing data");
			return ((F[0] & 0xff) << 24) | ((F[1] & 0xff) << 16) | ((F[2] & 0xff) << 8) | (F[3] & 0xff);
		}

		void rdn(TElRelativeDistinguishedName Rdn)
		{
			for (int I = integer(); I > 0; I--)
				Rdn.add(field(), field(), (byte)0);
		}
	}
}
