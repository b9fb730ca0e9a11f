/*
 * Holds one ASN.1 DirectoryString value together with the string type used to carry it. encode
 * picks the tag and the byte conversion from the encoding field. decode reads a primitive element,
 * converts its contents according to the tag, and sets the encoding from that tag, so the five
 * tags encode writes all come back with their own encoding. The tag overload serializes the tag
 * and decodes the resulting bytes. UTF-32 is converted locally as big-endian, four bytes per code
 * point.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

public class TElASN1DirectoryString extends TObject
{
	protected String FValue;
	protected TSBASN1DirectoryStringEncoding FEncoding;

    public String getValue() {
        return this.FValue;
    }

    public void setValue(String FValue) {
        this.FValue = FValue;
    }

    public TSBASN1DirectoryStringEncoding getEncoding() {
        return this.FEncoding;
    }

    public void setEncoding(TSBASN1DirectoryStringEncoding FEncoding) {
        this.FEncoding = FEncoding;
    }
	/**
	 * An encoding whose ordinal falls outside 0 to 4 produces an empty array.
	 */
	protected final byte[] encode()
{
	byte[] result = null;
	result = new byte[0];
	switch (FEncoding.fpcOrdinal())
	{
		
		case 0:  {result = SBASN1.writePrimitive((byte)20,SBUtils.bytesOfString(FValue)); // TeletexString
			break;}
		case 1:  {result = SBASN1.writePrimitive((byte)19,SBUtils.bytesOfString(FValue)); // PrintableString
			break;}
		case 2:  {result = SBASN1.writePrimitive((byte)28,getBytesUTF32Str(FValue)); // UniversalString
			break;}
		case 3:  {result = SBASN1.writePrimitive((byte)12,SBStrUtils.strToUTF8(FValue)); // UTF8String
			break;}
		case 4:  {result = SBASN1.writePrimitive((byte)30,SBUtils.getBytesUTF16Str(FValue)); // BMPString
			break;}
	}
	return result;
}

	protected final void decode(byte[] Value)
{
	byte[] Decoded = null;
	int TagID = 0;
	Decoded = new byte[0];
	try
	{
		TagID = 0;
		int[] tagRef = new int[] { TagID };
		Decoded = SBASN1Tree.asn1ReadSimpleValue(Value,tagRef);
		TagID = tagRef[0];
		switch (TagID)
		{
			
			// Tag 28 is read as UTF-32, tag 30 as UTF-16 and tag 12 as UTF-8. Every other tag maps
			// bytes to characters one to one.
			case 28:  {FValue = getStringUTF32(Decoded);
				break;}
			case 30:  {FValue = SBUtils.getStringUTF16(Decoded,0,Decoded != null ? Decoded.length : 0);
				break;}
			case 12:  {FValue = SBStrUtils.utf8ToStr(Decoded);
				break;}
			default:  {FValue = SBUtils.stringOfBytes(Decoded);
				break;}
		}
		// Tags below 12, and unlisted tags from 12 up such as 19, fall through to PrintableString.
		if (TagID >= 12)
			switch (TagID)
			{
				
				case 12:  {FEncoding = TSBASN1DirectoryStringEncoding.dseUTF8String;
					return;
				}
				case 20:  {FEncoding = TSBASN1DirectoryStringEncoding.dseTeletexString;
					return;
				}
				case 28:  {FEncoding = TSBASN1DirectoryStringEncoding.dseUniversalString;
					return;
				}
				case 30:  {FEncoding = TSBASN1DirectoryStringEncoding.dseBMPString;
					return;
				}
			}
		FEncoding = TSBASN1DirectoryStringEncoding.dsePrintableString;
	}
	finally
	{
		// This runs on success and on failure alike, so the decoded contents buffer is always
		// released.
		byte[][] decodedRef = new byte[][] { Decoded };
		SBUtils.releaseArray(decodedRef);
		Decoded = decodedRef[0];
	}
}

	protected final void decode(TElASN1SimpleTag Tag)
{
	byte[] Buf = null;
	int Sz = 0;
	Buf = new byte[0];
	Sz = 0;
	byte[][] bufRef = new byte[][] { Buf };
	int[] szRef = new int[] { Sz };
	// the first call only reports the required size
	((TElASN1CustomTag)Tag).saveToBuffer(bufRef,szRef);
	Sz = szRef[0];
	// The buffer is sized to the reported length, filled by the second call, and trimmed to the
	// length that call reports.
	SBUtils.setLength(bufRef,Sz);
	((TElASN1CustomTag)Tag).saveToBuffer(bufRef,szRef);
	Sz = szRef[0];
	SBUtils.setLength(bufRef,Sz);
	Buf = bufRef[0];
	decode(Buf);
	SBUtils.releaseArray(bufRef);
	Buf = bufRef[0];
}

	/**
	 * Writes each code point as four big-endian bytes; write keeps only the low 8 bits of each
	 * shifted value. A surrogate pair counts as one code point, so "A" gives 00 00 00 41. Null
	 * gives an empty array.
	 */
	private static byte[] getBytesUTF32Str(String s)
{
	if (s == null)
		return new byte[0];
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	for (int i = 0; i < s.length(); )
	{
		int cp = s.codePointAt(i);
		out.write(cp >>> 24);
		out.write(cp >>> 16);
		out.write(cp >>> 8);
		out.write(cp);
		i += Character.charCount(cp);
	}
	return out.toByteArray();
}

	/**
	 * Reads four big-endian bytes per code point. A trailing group shorter than four bytes is
	 * dropped, and values outside the Unicode range become U+FFFD.
	 */
	private static String getStringUTF32(byte[] b)
{
	StringBuilder sb = new StringBuilder();
	if (b == null)
		return "";
	for (int i = 0; i + 3 < b.length; i += 4)
	{
		int cp = ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
		sb.appendCodePoint(Character.isValidCodePoint(cp) ? cp : 0xFFFD);
	}
	return sb.toString();
}

	/**
	 * New objects default to PrintableString, with no value set.
	 */
	public TElASN1DirectoryString()
{
	FEncoding = TSBASN1DirectoryStringEncoding.dsePrintableString;
}
}
