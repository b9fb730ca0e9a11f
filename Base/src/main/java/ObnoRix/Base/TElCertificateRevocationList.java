package ObnoRix.Base;

import java.util.Arrays;
import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * A certificate revocation list (RFC 5280, 5): issuer, this and next update, the revoked serial
 * numbers with their dates and extensions, the CRL extensions and the issuer's signature, which
 * validate checks. Methods return 0 or an error code (SB_CRL_ERROR_...).
 */
public class TElCertificateRevocationList extends TSBBaseObject
{
	public static final int SB_CRL_ERROR_INVALID_FORMAT = 8705;
	public static final int SB_CRL_ERROR_INVALID_SIGNATURE = 8707;
	public static final int SB_CRL_ERROR_INVALID_ISSUER = 8708;
	public static final int SB_CRL_ERROR_BUFFER_TOO_SMALL = 8717;

	protected byte[] FCRLBinary = new byte[0];
	protected byte[] FTBS = new byte[0];
	protected byte[] FSignature = new byte[0];
	protected TElAlgorithmIdentifier FSignatureAlgorithm;
	protected int FVersion = 1;
	protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
	protected Date FThisUpdate = new Date(0);
	protected Date FNextUpdate = new Date(0);
	protected final java.util.ArrayList<TElRevocationItem> FItems = new java.util.ArrayList<TElRevocationItem>();
	protected TElCRLExtensions FExtensions = new TElCRLExtensions();

	public TElCertificateRevocationList(TObject Owner)
	{
		super();
	}

	public TElCertificateRevocationList()
	{
		this(null);
	}

	// ---- loading and saving

	/** Reads a DER (or PEM) CRL; returns 0 or SB_CRL_ERROR_INVALID_FORMAT. */
	public int loadFromBuffer(byte[] Buffer)
	{
		byte[] data = Buffer;
		if (SBPEM.isPEM(data))
		{
			// the decoded data is shorter than its PEM text
			byte[][] out = new byte[][] { new byte[data.length] };
			int[] size = new int[] { data.length };
			if (SBPEM.decode(data, out, "", size, new String[1]) != 0)
				return SB_CRL_ERROR_INVALID_FORMAT;
			data = Arrays.copyOf(out[0], size[0]);
		}
		TElASN1ConstrainedTag root = new TElASN1ConstrainedTag();
		try
		{
			int len = root.loadFromBufferSingle(data);
			if (len < 0 || !root.getField(0).checkType((byte) 0x30, true))
				return SB_CRL_ERROR_INVALID_FORMAT;
			parse((TElASN1ConstrainedTag) root.getField(0), Arrays.copyOf(data, len));
			return 0;
		}
		catch (EObnoRixError | ClassCastException | IndexOutOfBoundsException | NullPointerException e)
		{
			return SB_CRL_ERROR_INVALID_FORMAT;
		}
		finally
		{
			root.Free();
		}
	}

	public int loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		return loadFromBuffer(Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size));
	}

	protected void parse(TElASN1ConstrainedTag CRL, byte[] Binary)
	{
		if (CRL.getCount() != 3 || !CRL.getField(0).checkType((byte) 0x30, true) || !CRL.getField(1).checkType((byte) 0x30, true)
			|| !CRL.getField(2).checkType((byte) 3, false))
			throw new EElCRLError("Invalid CRL");
		TElASN1ConstrainedTag tbs = (TElASN1ConstrainedTag) CRL.getField(0);
		int p = 0;
		int version = 1;
		if (tbs.getField(p).checkType((byte) 2, false))
			version = (int) SBX509Ext.readInteger(tbs.getField(p++)) + 1;
		p++; // the signature algorithm inside TBSCertList
		TElRelativeDistinguishedName issuer = new TElRelativeDistinguishedName();
		if (!issuer.loadFromTag((TElASN1ConstrainedTag) tbs.getField(p++), false))
			throw new EElCRLError("Invalid CRL");
		Date thisUpdate = SBASN1Tree.readTime(tbs.getField(p++));
		Date nextUpdate = null;
		if (p < tbs.getCount())
		{
			nextUpdate = SBASN1Tree.readTime(tbs.getField(p));
			if (nextUpdate != null)
				p++;
		}
		if (thisUpdate == null)
			throw new EElCRLError("Invalid CRL");
		java.util.ArrayList<TElRevocationItem> items = new java.util.ArrayList<TElRevocationItem>();
		TElCRLExtensions exts = new TElCRLExtensions();
		for (; p < tbs.getCount(); p++)
		{
			TElASN1CustomTag f = tbs.getField(p);
			if (f.checkType((byte) 0x30, true))
				for (int i = 0; i < ((TElASN1ConstrainedTag) f).getCount(); i++)
				{
					TElASN1ConstrainedTag e = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) f).getField(i);
					TElRevocationItem item = new TElRevocationItem();
					item.FSerialNumber = SBX509Ext.content(e.getField(0));
					item.FRevocationDate = SBASN1Tree.readTime(e.getField(1));
					if (item.FRevocationDate == null)
						throw new EElCRLError("Invalid CRL");
					if (e.getCount() > 2)
						item.FExtensions.load((TElASN1ConstrainedTag) e.getField(2));
					items.add(item);
				}
			else if (f.checkType((byte) 0xA0, true) && ((TElASN1ConstrainedTag) f).getCount() == 1)
				exts.load((TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) f).getField(0));
		}
		byte[] sig = SBX509Ext.content(CRL.getField(2));
		FSignatureAlgorithm = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class,
			(TElASN1ConstrainedTag) CRL.getField(1));
		FCRLBinary = Binary;
		FTBS = Arrays.copyOfRange(Binary, (int) tbs.getTagOffset(), (int) (tbs.getTagOffset() + tbs.getTagSize()));
		FSignature = sig.length > 0 ? Arrays.copyOfRange(sig, 1, sig.length) : sig;
		FVersion = version;
		FIssuer = issuer;
		FThisUpdate = thisUpdate;
		FNextUpdate = nextUpdate == null ? new Date(0) : nextUpdate;
		FItems.clear();
		FItems.addAll(items);
		FExtensions = exts;
	}

	/**
	 * Writes the CRL as loaded to Buffer when Size has room for it (Size gets its size either way);
	 * returns 0 or SB_CRL_ERROR_BUFFER_TOO_SMALL.
	 */
	public int saveToBuffer(byte[] Buffer, TSBInteger Size)
	{
		return TElPublicKeyMaterial.writeOut(FCRLBinary, Buffer, 0, Size) ? 0 : SB_CRL_ERROR_BUFFER_TOO_SMALL;
	}

	public int saveToBuffer(byte[] Buffer, int[] Size)
	{
		return TElPublicKeyMaterial.writeOut(FCRLBinary, new byte[][] { Buffer }, 0, Size) ? 0 : SB_CRL_ERROR_BUFFER_TOO_SMALL;
	}

	/** Writes TBSCertList (version 2, the signature algorithm, issuer, times, entries, extensions) into Tag. */
	protected void saveCertList(TElASN1ConstrainedTag Tag, TElX509Certificate Certificate)
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(1, (byte) 2));
		items.add(FSignatureAlgorithm.encode());
		items.add(FIssuer.saveToBuffer());
		items.add(time(FThisUpdate));
		if (FNextUpdate.getTime() != 0)
			items.add(time(FNextUpdate));
		if (!FItems.isEmpty())
		{
			byte[][] entries = new byte[FItems.size()][];
			for (int i = 0; i < entries.length; i++)
			{
				TElRevocationItem item = FItems.get(i);
				byte[] ext = item.FExtensions.encode();
				entries[i] = SBASN1.writeArraySequence(ext.length == 0
					? new byte[][] { SBASN1.writePrimitive((byte) 2, item.FSerialNumber), time(item.FRevocationDate) }
					: new byte[][] { SBASN1.writePrimitive((byte) 2, item.FSerialNumber), time(item.FRevocationDate), ext });
			}
			items.add(SBASN1.writeArraySequence(entries));
		}
		byte[] ext = FExtensions.encode();
		if (ext.length > 0)
			items.add(SBASN1.writeExplicit(ext));
		TElASN1ConstrainedTag tbs = new TElASN1ConstrainedTag();
		try
		{
			tbs.loadFromBufferSingle(SBASN1.writeArraySequence(items.toArray(new byte[0][])));
			TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) tbs.getField(0);
			Tag.clear();
			Tag.setTagId((byte) 0x30);
			while (seq.getCount() > 0)
			{
				TElASN1CustomTag f = seq.FList.remove(0);
				Tag.addTag(f);
			}
		}
		finally
		{
			tbs.Free();
		}
	}

	private static byte[] time(Date Value)
	{
		TElASN1SimpleTag t = new TElASN1SimpleTag();
		SBASN1Tree.writeTime(t, Value);
		return t.encode();
	}

	public int getCRLSize()
	{
		return FCRLBinary.length;
	}

	/** The DER encoding of the CRL as loaded. */
	public byte[] getCRLBinary()
	{
		return FCRLBinary;
	}

	public void assign(TElCertificateRevocationList Source)
	{
		if (Source.FCRLBinary.length > 0 && loadFromBuffer(Source.FCRLBinary) == 0)
			return;
		FCRLBinary = SBUtils.cloneArray(Source.FCRLBinary);
		FTBS = SBUtils.cloneArray(Source.FTBS);
		FSignature = SBUtils.cloneArray(Source.FSignature);
		FSignatureAlgorithm = Source.FSignatureAlgorithm == null ? null : Source.FSignatureAlgorithm.clone();
		FVersion = Source.FVersion;
		FIssuer.assign(Source.FIssuer);
		FThisUpdate = Source.FThisUpdate;
		FNextUpdate = Source.FNextUpdate;
		FItems.clear();
		FItems.addAll(Source.FItems);
		FExtensions = Source.FExtensions;
	}

	/**
	 * True when Other is a CRL of the same issuer with the same number (when both have one) and, with
	 * CheckUpdateTime, the same this and next update.
	 */
	public boolean sameCRL(TElCertificateRevocationList Other, boolean CheckUpdateTime)
	{
		if (Other == null || !SBRDN.compareRDN(FIssuer, Other.FIssuer))
			return false;
		byte[] n1 = FExtensions.getCRLNumber(), n2 = Other.FExtensions.getCRLNumber();
		if (n1.length > 0 && n2.length > 0 && !Arrays.equals(n1, n2))
			return false;
		return !CheckUpdateTime || (FThisUpdate.equals(Other.FThisUpdate) && FNextUpdate.equals(Other.FNextUpdate));
	}

	// ---- fields

	public int getVersion()
	{
		return FVersion;
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		return FIssuer;
	}

	public Date getThisUpdate()
	{
		return FThisUpdate;
	}

	public void setThisUpdate(Date Value)
	{
		FThisUpdate = Value;
	}

	public Date getNextUpdate()
	{
		return FNextUpdate;
	}

	/** Sets the next update; Date(0) for none. */
	public void setNextUpdate(Date Value)
	{
		FNextUpdate = Value;
	}

	public TElCRLExtensions getExtensions()
	{
		return FExtensions;
	}

	public TElAlgorithmIdentifier getSignatureAlgorithm()
	{
		return FSignatureAlgorithm;
	}

	public int getCount()
	{
		return FItems.size();
	}

	/** The entry Index (the Items property). */
	public TElRevocationItem getItems(int Index)
	{
		return FItems.get(Index);
	}

	/**
	 * Lists Certificate as revoked on RevocationDate for Reason (a set, as TElReasonCodeExtension's
	 * Reason; 0 for no reason code); returns the index of its entry.
	 */
	public int add(TElX509Certificate Certificate, Date RevocationDate, int Reason)
	{
		TElRevocationItem item = new TElRevocationItem();
		item.FSerialNumber = SBUtils.cloneArray(Certificate.getSerialNumber());
		item.FRevocationDate = RevocationDate;
		if (Reason != 0)
		{
			item.FExtensions.FReasonCode.setReason(Reason);
			item.FExtensions.FIncluded |= 1;
		}
		return add(item);
	}

	/** Lists Item (such as an entry of another CRL) with its serial number, date and reason; returns its index. */
	public int add(TElRevocationItem Item)
	{
		FItems.add(Item);
		return FItems.size() - 1;
	}

	public void remove(int Index)
	{
		FItems.remove(Index);
	}

	public void clear()
	{
		FItems.clear();
	}

	/** The index of the entry revoking Certificate (its issuer is the CRL's, its serial listed); -1 if none. */
	public int indexOf(TElX509Certificate Certificate)
	{
		if (!SBRDN.compareRDN(FIssuer, Certificate.getIssuerRDN()))
			return -1;
		byte[] serial = SBOCSPCommon.readAsnInteger(Certificate.getSerialNumber());
		for (int i = 0; i < FItems.size(); i++)
			if (Arrays.equals(SBOCSPCommon.readAsnInteger(FItems.get(i).FSerialNumber), serial))
				return i;
		return -1;
	}

	public boolean isPresent(TElX509Certificate Certificate)
	{
		return indexOf(Certificate) >= 0;
	}

	/** Checks the CRL's signature with the key of Certificate, its issuer; returns 0 or an error code. */
	public int validate(TElX509Certificate Certificate)
	{
		if (!SBRDN.compareRDN(FIssuer, Certificate.getSubjectRDN()))
			return SB_CRL_ERROR_INVALID_ISSUER;
		return TElX509Certificate.checkSignature(Certificate.getKeyMaterial(), FSignatureAlgorithm, FTBS, FSignature) ? 0
			: SB_CRL_ERROR_INVALID_SIGNATURE;
	}
}
