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
		Out.writeBytes(SBUtils.getByteArrayFromDWordBE(Len));
		if (Len > 0)
			Out.write(Value, 0, Len);
	}

	static void writeString(ByteArrayOutputStream Out, String Value)
	{
		writeField(Out, (Value == null ? "" : Value).getBytes(StandardCharsets.UTF_8));
	}

	static void writeInt(ByteArrayOutputStream Out, int Value)
	{
		writeField(Out, SBUtils.getByteArrayFromDWordBE(Value));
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
			int Len = SBUtils.getUInt32(Buf, Pos);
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
			return SBUtils.getUInt32(F, 0);
		}

		void rdn(TElRelativeDistinguishedName Rdn)
		{
			for (int I = integer(); I > 0; I--)
				Rdn.add(field(), field(), (byte)0);
		}
	}
}
