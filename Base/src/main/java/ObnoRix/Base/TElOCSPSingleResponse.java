/*
 * Holds one certificate's entry from an OCSP response and tests whether it matches a given
 * certificate. load fills the fields from a parsed SingleResponse, checking the structure as it
 * goes and returning false at the first mismatch. isFor then recomputes the CertID hashes with the
 * algorithm named in FHashAlgorithm and compares them with the stored ones. assign takes over the
 * field values of another entry.
 */
package ObnoRix.Base;

import java.util.Date;

/**
 * A SingleResponse of an OCSP response (RFC 6960, 4.2.1): the CertID of a certificate, its status
 * (0 good, 1 revoked, 2 unknown) with the revocation time and reason, and the validity window.
 */
public class TElOCSPSingleResponse extends TSBBaseObject
{
	protected byte[] FHashAlgorithm = new byte[0];
	protected byte[] FIssuerNameHash = new byte[0];
	protected byte[] FIssuerKeyHash = new byte[0];
	protected byte[] FSerialNumber = new byte[0];
	/**
	 * Stays 2 (unknown) until load reads a status.
	 */
	protected int FCertStatus = 2;
	protected Date FRevocationTime;
	protected int FRevocationReasons;
	protected Date FThisUpdate;
	protected Date FNextUpdate;

	public TElOCSPSingleResponse()
	{
		super();
		// The three dates start as the date for OA value 0.0. A nextUpdate that load does not find
		// leaves its date at this value.
		FRevocationTime = SBUtils.dateTimeFromOADate(0.0);
		FThisUpdate = SBUtils.dateTimeFromOADate(0.0);
		FNextUpdate = SBUtils.dateTimeFromOADate(0.0);
	}

	/** The OID of the hash of the CertID. */
	public byte[] getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public byte[] getIssuerNameHash()
	{
		return FIssuerNameHash;
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	/** 0 good, 1 revoked, 2 unknown. */
	public int getCertStatus()
	{
		return FCertStatus;
	}

	public Date getRevocationTime()
	{
		return FRevocationTime;
	}

	/** The revocation reason as a flag (1 shl CRLReason); 0 when none is given. */
	public int getRevocationReasons()
	{
		return FRevocationReasons;
	}

	public Date getThisUpdate()
	{
		return FThisUpdate;
	}

	/** The end of the validity window; the empty date when the response gives none. */
	public Date getNextUpdate()
	{
		return FNextUpdate;
	}

	/** True when this response is about Certificate, issued by Issuer (null: only the serial number is compared). */
	public boolean isFor(TElX509Certificate Certificate, TElX509Certificate Issuer)
	{
		// Checks run cheapest first: the serial number, then the hash algorithm, then the issuer
		// name hash. The issuer key hash is checked last, and only when Issuer is given.
		if (!SBPKCS7.sameSerial(Certificate.getSerialNumber(), FSerialNumber))
			return false;
		int alg = SBConstants.getHashAlgorithmByOID(FHashAlgorithm);
		// An OID that getHashAlgorithmByOID maps to 32767 gives no hash to compare, so the entry
		// does not match.
		if (alg == 32767)
			return false;
		byte[] name = Certificate.writeIssuer();
		if (!java.util.Arrays.equals(TElHashFunction.hash(TElHashFunction.class, alg, name, 0, name.length), FIssuerNameHash))
			return false;
		if (Issuer == null)
			return true;
		// getPublicKeyBlob fills key[0], and its hash is compared with the stored issuer key hash.
		byte[][] key = new byte[1][];
		Issuer.getPublicKeyBlob(key);
		return java.util.Arrays.equals(TElHashFunction.hash(TElHashFunction.class, alg, key[0], 0, SBUtils.getArraySize(key[0])), FIssuerKeyHash);
	}

	boolean load(TElASN1CustomTag Tag)
	{
		// Fields are replaced as they are read, so a false return can leave a mix of old and new
		// values.
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(Tag);
		if (!SBPKCS7Utils.isSeq(Tag) || (seq.getCount() < 3))
			return false;
		TElASN1ConstrainedTag id = SBPKCS7Utils.cons(seq.getField(0));
		if (!SBPKCS7Utils.isSeq(id) || (id.getCount() != 4))
			return false;
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(id.getField(0), alg, par, false) != 0)
			return false;
		FHashAlgorithm = alg[0];
		FIssuerNameHash = SBPKCS7Utils.octets(id.getField(1));
		FIssuerKeyHash = SBPKCS7Utils.octets(id.getField(2));
		FSerialNumber = SBPKCS7Utils.content(id.getField(3));
		if ((FIssuerNameHash == null) || (FIssuerKeyHash == null) || (FSerialNumber == null))
			return false;
		TElASN1CustomTag status = seq.getField(1);
		// The certStatus choice must be context-specific, with the top two bits 10. A revoked
		// entry is constructed [1], tag id 0xA1: 0xA1 & 0xC0 = 0x80 passes this check, and 0xA1 &
		// 0x1F = 1.
		if ((status.getTagId() & 0xC0) != 0x80)
			return false;
		FCertStatus = status.getTagId() & 0x1F;
		if (FCertStatus == 1)
		{
			TElASN1ConstrainedTag info = SBPKCS7Utils.cons(status);
			if ((info == null) || (info.getCount() < 1))
				return false;
			FRevocationTime = SBPKCS7Utils.readTime(info.getField(0));
			if (FRevocationTime == null)
				return false;
			// The optional revocationReason sits in an explicit [0]. When it is absent,
			// FRevocationReasons is left unchanged.
			TElASN1ConstrainedTag reason = SBPKCS7Utils.cons(SBPKCS7.findImplicit(info, 0));
			if ((reason != null) && (reason.getCount() == 1))
				FRevocationReasons = SBOCSPCommon.enumToReasonFlag(SBPKCS7Utils.readInteger(reason.getField(0)));
		}
		else if (FCertStatus > 2)
			return false;
		FThisUpdate = SBPKCS7Utils.readTime(seq.getField(2));
		if (FThisUpdate == null)
			return false;
		// nextUpdate is optional. Without an explicit [0] holding one element, FNextUpdate keeps
		// its current value. Only a present one that fails to read makes it null, which fails the
		// load.
		TElASN1ConstrainedTag next = SBPKCS7Utils.cons(SBPKCS7.findImplicit(seq, 0, 3));
		if ((next != null) && (next.getCount() == 1))
			FNextUpdate = SBPKCS7Utils.readTime(next.getField(0));
		if (FNextUpdate == null)
			return false;
		return true;
	}

	void assign(TElOCSPSingleResponse Source)
	{
		// The arrays and dates are taken by reference, so this entry and Source then share them.
		FHashAlgorithm = Source.FHashAlgorithm;
		FIssuerNameHash = Source.FIssuerNameHash;
		FIssuerKeyHash = Source.FIssuerKeyHash;
		FSerialNumber = Source.FSerialNumber;
		FCertStatus = Source.FCertStatus;
		FRevocationTime = Source.FRevocationTime;
		FRevocationReasons = Source.FRevocationReasons;
		FThisUpdate = Source.FThisUpdate;
		FNextUpdate = Source.FNextUpdate;
	}
}
