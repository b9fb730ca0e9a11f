/*
 * Holds the fields of a time-stamp token and fills them in parseTSTInfo, which first calls reset
 * and then reads the TSTInfo SEQUENCE field by field into the protected fields that the getters
 * return. The getters return the stored arrays and the TSA name object themselves, not copies.
 * When parseTSTInfo returns false, fields read before the failure stay set.
 */
package ObnoRix.Base;

import java.util.Date;

/**
 * The content of a time-stamp token (TSTInfo, RFC 3161 2.4.2): policy, message imprint (hash
 * algorithm and hashed data), serial number, time, accuracy, nonce and the name of the TSA.
 */
public class TElTSPInfo extends TSBBaseObject
{
	protected byte[] FPolicy = new byte[0];
	public int FHashAlgorithm = 28929;
	protected byte[] FHashedData = new byte[0];
	protected byte[] FMessageImprint = new byte[0];
	protected byte[] FSerialNumber = new byte[0];
	protected Date FTime;
	protected boolean FAccuracySet;
	protected int FAccuracySec;
	protected int FAccuracyMilli;
	protected int FAccuracyMicro;
	protected boolean FOrdering;
	protected byte[] FNonce = new byte[0];
	protected TElGeneralName FTSAName = new TElGeneralName();
	protected boolean FTSANameSet;

	public TElTSPInfo()
	{
		super();
		FTime = SBUtils.dateTimeFromOADate(0.0);
	}

	@Override
	public void Destroy()
	{
		FTSAName.Free();
		super.Destroy();
	}

	public void reset()
	{
		FPolicy = new byte[0];
		FHashAlgorithm = 28929;
		FHashedData = new byte[0];
		FMessageImprint = new byte[0];
		FSerialNumber = new byte[0];
		FTime = SBUtils.dateTimeFromOADate(0.0);
		FAccuracySet = false;
		FAccuracySec = 0;
		FAccuracyMilli = 0;
		FAccuracyMicro = 0;
		FOrdering = false;
		FNonce = new byte[0];
		FTSANameSet = false;
	}

	public byte[] getPolicy()
	{
		return FPolicy;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public byte[] getHashedData()
	{
		return FHashedData;
	}

	/** The MessageImprint SEQUENCE as the token holds it. */
	public byte[] getMessageImprint()
	{
		return FMessageImprint;
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	public Date getTime()
	{
		return FTime;
	}

	public boolean getAccuracySet()
	{
		return FAccuracySet;
	}

	public int getAccuracySec()
	{
		return FAccuracySec;
	}

	public int getAccuracyMilli()
	{
		return FAccuracyMilli;
	}

	public int getAccuracyMicro()
	{
		return FAccuracyMicro;
	}

	public boolean getOrdering()
	{
		return FOrdering;
	}

	public byte[] getNonce()
	{
		return FNonce;
	}

	public TElGeneralName getTSAName()
	{
		return FTSAName;
	}

	public boolean getTSANameSet()
	{
		return FTSANameSet;
	}

	/** Reads a TSTInfo SEQUENCE; false when the data is not one. */
	boolean parseTSTInfo(byte[] Data)
	{
		// Clearing first stops values from an earlier token from leaking into this one, since the
		// optional fields are set only when present.
		reset();
		TElASN1CustomTag t = SBPKCS7Utils.parseSingle(Data);
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(t);
		// Field 0, the version, is not checked. Indices 1 to 4 must hold the policy OID, the
		// imprint SEQUENCE, the INTEGER serial number and the time.
		if (!SBPKCS7Utils.isSeq(t) || (seq.getCount() < 5) || !seq.getField(1).checkType((byte)6, false)
			|| !SBPKCS7Utils.isSeq(seq.getField(2)) || !seq.getField(3).checkType((byte)2, false))
			return false;
		FPolicy = SBPKCS7Utils.content(seq.getField(1)).clone();
		TElASN1ConstrainedTag imprint = (TElASN1ConstrainedTag)seq.getField(2);
		if ((imprint.getCount() != 2) || !imprint.getField(1).checkType((byte)4, false))
			return false;
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(imprint.getField(0), alg, par, false) != 0)
			return false;
		FHashAlgorithm = SBConstants.getHashAlgorithmByOID(alg[0]);
		FHashedData = SBPKCS7Utils.content(imprint.getField(1)).clone();
		// Keeps the DER encoding of the whole imprint alongside its two parts.
		FMessageImprint = imprint.encode();
		FSerialNumber = SBPKCS7Utils.content(seq.getField(3)).clone();
		FTime = SBPKCS7Utils.readTime(seq.getField(4));
		// readTime gives null for a time it cannot read, and that fails the parse.
		if (FTime == null)
			return false;
		// The optional fields after the time are told apart by tag, not by position. A field with
		// an unknown tag is skipped.
		for (int i = 5; i < seq.getCount(); i++)
		{
			TElASN1CustomTag f = seq.getField(i);
			if (SBPKCS7Utils.isSeq(f))
			{
				FAccuracySet = true;
				TElASN1ConstrainedTag acc = (TElASN1ConstrainedTag)f;
				for (int j = 0; j < acc.getCount(); j++)
				{
					TElASN1CustomTag a = acc.getField(j);
					byte[] c = SBPKCS7Utils.content(a);
					// The content is read as a signed big-endian integer and only its low 32 bits
					// are kept. For example, bytes 01 00 give 256, and empty content gives 0.
					int v = (c == null) || (c.length == 0) ? 0 : new java.math.BigInteger(c).intValue();
					// An INTEGER holds seconds, context tag [0] (0x80) holds milliseconds and [1]
					// (0x81) holds microseconds.
					if (a.checkType((byte)2, false))
						FAccuracySec = v;
					else if ((a.getTagId() & 0xFF) == 0x80)
						FAccuracyMilli = v;
					else if ((a.getTagId() & 0xFF) == 0x81)
						FAccuracyMicro = v;
				}
			}
			else if (f.checkType((byte)1, false))
				FOrdering = (SBPKCS7Utils.content(f).length > 0) && (SBPKCS7Utils.content(f)[0] != 0);
			else if (f.checkType((byte)2, false))
				FNonce = SBPKCS7Utils.content(f).clone();
			else if ((f.getTagId() & 0xFF) == 0xA0)
			{
				// The constructed [0] tag must wrap exactly one GeneralName. Any other count
				// leaves the name unset.
				TElASN1ConstrainedTag n = SBPKCS7Utils.cons(f);
				if ((n != null) && (n.getCount() == 1))
					FTSANameSet = FTSAName.loadFromTag(n.getField(0));
			}
		}
		return true;
	}
}
