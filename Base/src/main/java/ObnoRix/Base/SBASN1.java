package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 basics: the settings of the callback parser (TElASN1Parser) and writers that give whole DER
 * elements (identifier, length and content) as byte arrays.
 */
public final class SBASN1
{
	private SBASN1()
	{
	}

	/** The deepest nesting the readers accept. */
	public static int SB_MAX_ASN1_DEPTH = 256;
	/** Whether the parser reports the octets of a long tag number least significant first. */
	public static boolean asn1RevertTagBytes = false;
	/** Whether the parser reports INTEGER content least significant byte first. */
	public static boolean asn1RevertReadInts = false;

	/** True for a universal (class 0) tag whose one-octet number is Value. */
	public static boolean isUniType(short TagType, byte[] Tag, int TagSize, byte Value)
	{
		return TagType == 0 && TagSize == 1 && Tag != null && Tag.length > 0 && Tag[0] == Value;
	}

	/** The element with identifier octet Tag and the content Data. */
	public static byte[] writePrimitive(byte Tag, byte[] Data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = Data == null ? 0 : Data.length;
		out.write(Tag);
		TElASN1CustomTag.writeLength(out, len);
		if (len > 0)
			out.write(Data, 0, len);
		return out.toByteArray();
	}

	/** The element with identifier octet Tag holding the encoded elements Items. */
	public static byte[] writePrimitiveArraySeq(byte Tag, byte[][] Items)
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (Items != null)
			for (byte[] item : Items)
				if (item != null)
					content.write(item, 0, item.length);
		return writePrimitive(Tag, content.toByteArray());
	}

	public static byte[] writeArraySequence(byte[][] Items)
	{
		return writePrimitiveArraySeq((byte) 0x30, Items);
	}

	public static byte[] writeListSequence(TElByteArrayList Items)
	{
		byte[][] items = new byte[Items.getCount()][];
		for (int i = 0; i < items.length; i++)
			items[i] = Items.getItem(i);
		return writeArraySequence(items);
	}

	public static byte[] writeSet(byte[][] Items)
	{
		return writePrimitiveArraySeq((byte) 0x31, Items);
	}

	/** [0] IMPLICIT, constructed, holding Items. */
	public static byte[] writeA0(byte[][] Items)
	{
		return writePrimitiveArraySeq((byte) 0xA0, Items);
	}

	/** [0] EXPLICIT around the encoded element Data. */
	public static byte[] writeExplicit(byte[] Data)
	{
		return writePrimitive((byte) 0xA0, Data);
	}

	/** An INTEGER (or Tag) of the unsigned big-endian number Data, a sign octet added where needed. */
	public static byte[] writeInteger(byte[] Data, byte Tag)
	{
		int i = 0;
		int len = Data == null ? 0 : Data.length;
		while (i < len - 1 && Data[i] == 0 && (Data[i + 1] & 0x80) == 0)
			i++;
		byte[] content;
		if (len == 0)
			content = new byte[1];
		else if ((Data[i] & 0x80) != 0)
		{
			content = new byte[len - i + 1];
			System.arraycopy(Data, i, content, 1, len - i);
		}
		else
			content = java.util.Arrays.copyOfRange(Data, i, len);
		return writePrimitive(Tag, content);
	}

	public static byte[] writeInteger(int Value, byte Tag)
	{
		return writePrimitive(Tag, SBASN1Tree.integerContent(Value));
	}

	public static byte[] writeOID(byte[] OID)
	{
		return writePrimitive((byte) 6, OID);
	}

	public static byte[] writeOctetString(byte[] Data)
	{
		return writePrimitive((byte) 4, Data);
	}

	/** A BIT STRING of whole octets (no unused bits). */
	public static byte[] writeBitString(byte[] Data)
	{
		int len = Data == null ? 0 : Data.length;
		byte[] content = new byte[len + 1];
		if (len > 0)
			System.arraycopy(Data, 0, content, 1, len);
		return writePrimitive((byte) 3, content);
	}

	public static byte[] writeNULL()
	{
		return new byte[] { 5, 0 };
	}

	public static byte[] writeUTF8String(String Value)
	{
		return writePrimitive((byte) 12, Value == null ? new byte[0] : Value.getBytes(StandardCharsets.UTF_8));
	}

	/** A UTCTime of its text form (YYMMDDHHMMSSZ). */
	public static byte[] writeUTCTime(String Value)
	{
		return writePrimitive((byte) 23, Value == null ? new byte[0] : Value.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A GeneralizedTime (YYYYMMDDHHMMSSZ, in UTC). */
	public static byte[] writeGeneralizedTime(Date Value)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return writePrimitive((byte) 24, f.format(Value).getBytes(StandardCharsets.ISO_8859_1));
	}
}
