/*
 * Models the encrypted-content block shared by enveloped and encrypted messages. It keeps both the
 * whole encrypted byte array and a list of data sources, one per octet-string chunk.
 * setEncryptedContent replaces that list with a single part covering the whole array, while load
 * rebuilds it from the chunks found in the parsed tag, so the part count reflects how the content
 * was stored. The part objects are owned here and freed by clearParts, which runs before every
 * rebuild and on Destroy. encode always writes the content from the joined array.
 */
package ObnoRix.Base;

/**
 * The EncryptedContentInfo of CMS EnvelopedData/EncryptedData (RFC 5652, 6.1): the type of the
 * content, the content-encryption algorithm and the encrypted content (in parts as it was read).
 */
public class TElPKCS7EncryptedContent extends TSBBaseObject
{
	protected byte[] FContentType = new byte[0];
	protected byte[] FContentEncryptionAlgorithm = new byte[0];
	protected byte[] FContentEncryptionAlgorithmParams = new byte[0];
	protected byte[] FEncryptedContent = new byte[0];
	/**
	 * Each entry is owned by this object and freed by clearParts. Callers must not free parts
	 * obtained from getEncryptedContentPart.
	 */
	protected final java.util.ArrayList<TElASN1DataSource> FParts = new java.util.ArrayList<TElASN1DataSource>();

	public TElPKCS7EncryptedContent()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clearParts();
		super.Destroy();
	}

	void clearParts()
	{
		for (TElASN1DataSource s : FParts)
			s.Free();
		FParts.clear();
	}

	public byte[] getContentType()
	{
		return FContentType;
	}

	public void setContentType(byte[] Value)
	{
		FContentType = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getContentEncryptionAlgorithm()
	{
		return FContentEncryptionAlgorithm;
	}

	public void setContentEncryptionAlgorithm(byte[] Value)
	{
		FContentEncryptionAlgorithm = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getContentEncryptionAlgorithmParams()
	{
		return FContentEncryptionAlgorithmParams;
	}

	public void setContentEncryptionAlgorithmParams(byte[] Value)
	{
		FContentEncryptionAlgorithmParams = Value == null ? new byte[0] : Value.clone();
	}

	public byte[] getEncryptedContent()
	{
		return FEncryptedContent;
	}

	public void setEncryptedContent(byte[] Value)
	{
		FEncryptedContent = Value == null ? new byte[0] : Value.clone();
		// Clearing after the copy leaves exactly one part, and that part wraps the same array that
		// getEncryptedContent returns.
		clearParts();
		TElASN1DataSource s = new TElASN1DataSource();
		s.init(FEncryptedContent);
		FParts.add(s);
	}

	public int getEncryptedContentPartCount()
	{
		return FParts.size();
	}

	public TElASN1DataSource getEncryptedContentPart(int Index)
	{
		return FParts.get(Index);
	}

	byte[] encode(boolean UndefSize)
	{
		byte[] content;
		if (UndefSize)
		{
			// With undefined size, the octetsContent output has its first byte overwritten with
			// 0xA0, which turns it into a constructed context tag [0]. Otherwise 0x80 writes a
			// primitive [0] holding the bytes directly.
			byte[] chunks = SBPKCS7Utils.octetsContent(FEncryptedContent, true);
			chunks[0] = (byte)0xA0;
			content = chunks;
		}
		else
			content = SBPKCS7Utils.tlv(0x80, FEncryptedContent);
		return SBPKCS7Utils.constructed(0x30, UndefSize, SBASN1.writeOID(FContentType),
			SBPKCS7.encodeAlgorithm(FContentEncryptionAlgorithm, FContentEncryptionAlgorithmParams, false), content);
	}

	boolean load(TElASN1CustomTag Tag)
	{
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		// Field 0 must be an OID (tag 6), and fewer than two elements fails. The encrypted content
		// itself is optional.
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 2) || !seq.getField(0).checkType((byte)6, false))
			return false;
		FContentType = SBPKCS7Utils.content(seq.getField(0)).clone();
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(1), alg, par, false) != 0)
			return false;
		FContentEncryptionAlgorithm = alg[0];
		FContentEncryptionAlgorithmParams = par[0];
		clearParts();
		// Resetting before the optional field means a structure without encrypted content loads as
		// empty content with no parts.
		FEncryptedContent = new byte[0];
		if (seq.getCount() > 2)
		{
			TElASN1CustomTag c = seq.getField(2);
			// Only tag number 0 is accepted for the content field; the class bits of the tag are
			// not checked here.
			if ((c.getTagId() & 0x1F) != 0)
				return false;
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			java.util.List<byte[]> chunks = new java.util.ArrayList<byte[]>();
			if (!c.getIsConstrained())
				chunks.add(SBPKCS7Utils.content(c));
			else
			{
				TElASN1ConstrainedTag cc = (TElASN1ConstrainedTag)c;
				for (int i = 0; i < cc.getCount(); i++)
				{
					// A null chunk rejects the whole field. At that point nothing has been added
					// to FParts yet, and FEncryptedContent is already empty.
					byte[] b = SBPKCS7Utils.octets(cc.getField(i));
					if (b == null)
						return false;
					chunks.add(b);
				}
			}
			// For example, chunks of 16 and 8 bytes give two parts and a 24-byte
			// FEncryptedContent, with the bytes kept in order.
			for (byte[] b : chunks)
			{
				all.write(b, 0, b.length);
				TElASN1DataSource s = new TElASN1DataSource();
				s.init(b);
				FParts.add(s);
			}
			FEncryptedContent = all.toByteArray();
		}
		return true;
	}
}
