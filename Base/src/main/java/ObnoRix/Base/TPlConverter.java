package ObnoRix.Base;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;

/**
 * Converts text from the source charset to the destination charset, character by character
 * through Unicode. A character the destination can't encode, or bytes the source can't decode,
 * become the destination's default character; with the option 4 they raise EObnoRixError
 * instead (the character is taken from the source all the same). The charsets are looked up
 * by name on the first conversion, so an unknown name raises EObnoRixError there.
 */
public class TPlConverter extends TObject
{
	/** option: raise on a character that can't be converted */
	private static final int coRaiseOnInvalidChar = 4;

	protected String FSrcCharsetName = "";

	protected String FDstCharsetName = "";

	protected IPlCharset FSrcCharset;

	protected IPlCharset FDstCharset;

	public TPlConverter()
	{
	}

	public TPlConverter(String SrcCharset, String DstCharset)
	{
		setSrcCharsetName(SrcCharset);
		setDstCharsetName(DstCharset);
	}

	public TPlConverter(IPlCharset SrcCharset, IPlCharset DstCharset)
	{
		FSrcCharset = SrcCharset;
		FSrcCharsetName = SrcCharset.getName();
		FDstCharset = DstCharset;
		FDstCharsetName = DstCharset.getName();
	}

	public String getSrcCharsetName()
	{
		return FSrcCharsetName;
	}

	public void setSrcCharsetName(String Value)
	{
		FSrcCharsetName = Value == null ? "" : Value;
		FSrcCharset = null;
	}

	public String getDstCharsetName()
	{
		return FDstCharsetName;
	}

	public void setDstCharsetName(String Value)
	{
		FDstCharsetName = Value == null ? "" : Value;
		FDstCharset = null;
	}

	private IPlCharset srcCharset()
	{
		if (FSrcCharset == null)
			FSrcCharset = SBChSConv.createCharset(FSrcCharsetName);
		return FSrcCharset;
	}

	private IPlCharset dstCharset()
	{
		if (FDstCharset == null)
			FDstCharset = SBChSConv.createCharset(FDstCharsetName);
		return FDstCharset;
	}

	/**
	 * Converts the bytes of Source from the position on (at most MaxChars characters, 0: all)
	 * and writes the result to Dest.
	 */
	public void convert(TElStream Source, TElStream Dest, short Options, int MaxChars)
	{
		IPlCharset src = srcCharset();
		TPlConvBuffer buffer = new TPlConvBuffer();
		IPlCharset dst = startOutput(buffer);
		try
		{
			int[] ch = new int[1];
			for (int count = 0; (MaxChars <= 0 || count < MaxChars) && Source.getPosition() < Source.getLength();)
			{
				long pos = Source.getPosition();
				if (src.convertToUCS(Source, ch) == 0)
				{
					Source.setPosition(pos + 1);
					ch[0] = -1;
				}
				if (ch[0] == 65535)
					continue;
				count++;
				writeChar(dst, ch[0], Options);
				buffer.flush(Dest);
			}
			dst.finish();
		}
		finally
		{
			buffer.flush(Dest);
		}
	}

	/**
	 * Converts the bytes of Source into Dest[0].
	 */
	public void convert(AnsistringClass Source, AnsistringClass[] Dest, short Options)
	{
		Dest[0] = SBUtils.ansiStringOfBytes(convertBytes(srcCharset(), SBUtils.bytesOfAnsiString(Source), Options));
	}

	/**
	 * Converts the bytes of Source, read in the source charset, into the string Dest[0].
	 */
	public void convertToUnicode(AnsistringClass Source, String[] Dest, short Options)
	{
		TPlConverter toUnicode = new TPlConverter(srcCharset(), new TPlUTF16());
		Dest[0] = SBUtils.wideStringOf(toUnicode.convertBytes(toUnicode.FSrcCharset, SBUtils.bytesOfAnsiString(Source), Options));
	}

	/**
	 * Converts the string Source into Dest[0], in the destination charset.
	 */
	public void convertFromUnicode(String Source, AnsistringClass[] Dest, short Options)
	{
		Dest[0] = SBUtils.ansiStringOfBytes(convertBytes(new TPlUTF16(), SBUtils.wideBytesOf(Source), Options));
	}

	private byte[] convertBytes(IPlCharset src, byte[] Source, short Options)
	{
		TPlConvBuffer buffer = new TPlConvBuffer();
		IPlCharset dst = startOutput(buffer);
		src.reset();
		int[] ch = new int[1];
		for (int pos = 0; pos < Source.length;)
		{
			int k = src.convertBufferToUCS(Source, pos, Source.length - pos, true, ch);
			if (k == 0)
			{
				k = 1;
				ch[0] = -1;
			}
			pos += k;
			if (ch[0] != 65535)
				writeChar(dst, ch[0], Options);
		}
		dst.finish();
		return buffer.toBytes();
	}

	private IPlCharset startOutput(TPlConvBuffer Buffer)
	{
		IPlCharset dst = dstCharset();
		dst.setBuffer(Buffer);
		dst.reset();
		return dst;
	}

	/**
	 * Writes the code point Char (-1: bytes that weren't a character) in the charset dst.
	 */
	private static void writeChar(IPlCharset dst, int Char, short Options)
	{
		if (Char >= 0 && dst.convertFromUCS(Char) >= 0)
			return;
		if ((Options & coRaiseOnInvalidChar) != 0)
			throw new EObnoRixError(Char < 0 ? "Invalid character in the source" : "Character U+" + Integer.toHexString(Char).toUpperCase() + " can't be converted");
		dst.writeDefaultChar();
	}
}
