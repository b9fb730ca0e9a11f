package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * One element of a DER/BER tree: its identifier octet (TagId, with the class and constructed bits, e.g.
 * 0x30 for SEQUENCE, 0xA0 for [0] constructed), and where it was read from (TagOffset and TagSize, the
 * whole element with its header). WriteHeader off writes the content only (content that already holds
 * encoded elements); UndefSize writes a constructed element with the indefinite length form.
 * Saving follows the library's two-pass rule: when Size is too small, only the needed size is reported.
 */
public abstract class TElASN1CustomTag extends TSBBaseObject
{
	protected byte FTagId;
	/** The identifier octets after the first one, for tag numbers above 30. */
	protected byte[] FTagNumBytes;
	protected boolean FUndefSize;
	protected boolean FWriteHeader = true;
	protected long FTagOffset;
	protected long FTagSize;
	protected int FHeaderSize;
	protected TElASN1ConstrainedTag FParent;

	public TElASN1CustomTag()
	{
		super();
	}

	public byte getTagId()
	{
		return FTagId;
	}

	public void setTagId(byte Value)
	{
		FTagId = Value;
		FTagNumBytes = null;
	}

	public abstract boolean getIsConstrained();

	/** True when the element has the identifier octet TagId and is (or is not) constructed. */
	public boolean checkType(byte TagId, boolean Constrained)
	{
		return FTagId == TagId && getIsConstrained() == Constrained;
	}

	public boolean getUndefSize()
	{
		return FUndefSize;
	}

	public void setUndefSize(boolean Value)
	{
		FUndefSize = Value;
	}

	public void setWriteHeader(boolean Value)
	{
		FWriteHeader = Value;
	}

	/** The offset of the element in the buffer it was loaded from. */
	public long getTagOffset()
	{
		return FTagOffset;
	}

	/** The size of the element as it was loaded, header included. */
	public long getTagSize()
	{
		return FTagSize;
	}

	public int getHeaderSize()
	{
		return FHeaderSize;
	}

	public TElASN1ConstrainedTag getParent()
	{
		return FParent;
	}

	/** Writes the content octets of the element. */
	protected abstract void writeContent(ByteArrayOutputStream Out);

	/** The encoded element. */
	public byte[] encode()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return out.toByteArray();
	}

	protected void writeTo(ByteArrayOutputStream Out)
	{
		if (!FWriteHeader)
		{
			writeContent(Out);
			return;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		writeContent(buf);
		byte[] content = buf.toByteArray();
		Out.write(FTagId);
		if (FTagNumBytes != null)
			Out.write(FTagNumBytes, 0, FTagNumBytes.length);
		if (FUndefSize && getIsConstrained())
		{
			Out.write(0x80);
			Out.write(content, 0, content.length);
			Out.write(0);
			Out.write(0);
		}
		else
		{
			writeLength(Out, content.length);
			Out.write(content, 0, content.length);
		}
	}

	/** DER length octets. */
	static void writeLength(ByteArrayOutputStream Out, long Len)
	{
		if (Len < 0x80)
		{
			Out.write((int) Len);
			return;
		}
		int n = 0;
		for (long l = Len; l != 0; l >>>= 8)
			n++;
		Out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			Out.write((int) (Len >>> (8 * i)) & 0xFF);
	}

	/**
	 * Writes the element to Buffer[0] at StartIndex when Size[0] (and the buffer) has room for it;
	 * Size[0] gets the size of the element either way.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		byte[] data = encode();
		boolean fits = Buffer[0] != null && Size[0] >= data.length && Buffer[0].length - StartIndex >= data.length;
		if (fits)
			System.arraycopy(data, 0, Buffer[0], StartIndex, data.length);
		Size[0] = data.length;
		return fits;
	}

	public boolean saveToBuffer(byte[][] Buffer, int[] Size)
	{
		return saveToBuffer(Buffer, 0, Size);
	}

	public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		byte[][] buf = new byte[][] { Buffer };
		int[] size = new int[] { Size.value };
		boolean result = saveToBuffer(buf, StartIndex, size);
		Size.value = size[0];
		return result;
	}

	public boolean saveToBuffer(byte[] Buffer, TSBInteger Size)
	{
		return saveToBuffer(Buffer, 0, Size);
	}

	// ---- reading

	/**
	 * Reads the element at Offset of Buffer (not beyond End) into a new tag; the tag and the offset after
	 * it are returned. Null when the bytes are not a whole element.
	 */
	static TElASN1CustomTag readElement(byte[] Buffer, int Offset, int End, int Depth, int[] Next)
	{
		if (Depth > SBASN1.SB_MAX_ASN1_DEPTH || Offset >= End)
			return null;
		int p = Offset;
		byte id = Buffer[p++];
		byte[] numBytes = null;
		if ((id & 0x1F) == 0x1F)
		{
			int s = p;
			while (p < End && (Buffer[p] & 0x80) != 0)
				p++;
			if (p >= End)
				return null;
			p++;
			numBytes = java.util.Arrays.copyOfRange(Buffer, s, p);
		}
		if (p >= End)
			return null;
		int l = Buffer[p++] & 0xFF;
		boolean constructed = (id & 0x20) != 0;
		long len = -1;
		if (l < 0x80)
			len = l;
		else if (l > 0x80)
		{
			int n = l & 0x7F;
			if (n > 8 || p + n > End)
				return null;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (Buffer[p++] & 0xFF);
			if (len < 0)
				return null;
		}
		else if (!constructed)
			return null;
		int headerSize = p - Offset;
		TElASN1CustomTag tag;
		if (constructed)
		{
			TElASN1ConstrainedTag c = new TElASN1ConstrainedTag();
			int contentEnd;
			if (len < 0)
			{
				c.FUndefSize = true;
				int q = p;
				while (true)
				{
					if (q + 1 < End && Buffer[q] == 0 && Buffer[q + 1] == 0)
					{
						contentEnd = q + 2;
						break;
					}
					int[] next = new int[1];
					TElASN1CustomTag child = readElement(Buffer, q, End, Depth + 1, next);
					if (child == null)
						return null;
					c.addTag(child);
					q = next[0];
				}
			}
			else
			{
				if (len > End - p)
					return null;
				contentEnd = p + (int) len;
				int q = p;
				while (q < contentEnd)
				{
					int[] next = new int[1];
					TElASN1CustomTag child = readElement(Buffer, q, contentEnd, Depth + 1, next);
					if (child == null)
						return null;
					c.addTag(child);
					q = next[0];
				}
			}
			tag = c;
			Next[0] = contentEnd;
		}
		else
		{
			if (len > End - p)
				return null;
			TElASN1SimpleTag s = new TElASN1SimpleTag();
			s.FContent = java.util.Arrays.copyOfRange(Buffer, p, p + (int) len);
			tag = s;
			Next[0] = p + (int) len;
		}
		tag.FTagId = id;
		tag.FTagNumBytes = numBytes;
		tag.FTagOffset = Offset;
		tag.FHeaderSize = headerSize;
		tag.FTagSize = Next[0] - Offset;
		return tag;
	}
}
