/*
 * Reads an OCSP response, either the full OCSPResponse wrapper or a bare BasicOCSPResponse, into
 * fields, and writes it back from stored bytes. Besides the parsed values, loadBasic keeps the raw
 * BasicOCSPResponse and the raw ResponseData. encodeFull re-emits the former unchanged, and
 * validate checks the signature over the latter. Every load starts from clear, which frees the
 * owned single responses. The parsed responder ID lets isSignerCertificate and
 * getSignerCertificate pick the signer among the included certificates.
 */
package ObnoRix.Base;

import java.util.Date;

/**
 * An OCSP response (RFC 6960, 4.2): the responder's status, and for a successful basic response the
 * responder ID, the production time, the single responses, the certificates and the signature.
 */
public class TElOCSPResponse extends TSBBaseObject
{
	protected int FResponseStatus;
	protected TElRelativeDistinguishedName FResponderName = new TElRelativeDistinguishedName();
	protected byte[] FResponderKeyHash = new byte[0];
	/**
	 * When true, only FResponderKeyHash was read. Otherwise only FResponderName was read.
	 */
	protected boolean FResponderByKey;
	/**
	 * Holds dateTimeFromOADate(0.0) until a response is read and again after clear.
	 */
	protected Date FProducedAt;
	protected final java.util.ArrayList<TElOCSPSingleResponse> FResponses = new java.util.ArrayList<TElOCSPSingleResponse>();
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected byte[] FSignatureAlgorithm = new byte[0];
	protected byte[] FSignatureAlgorithmParams = new byte[0];
	/**
	 * The BIT STRING content without its leading unused-bits octet.
	 */
	protected byte[] FSignature = new byte[0];
	/**
	 * The ResponseData exactly as encoded, since the signature covers those bytes; it is empty for
	 * a status-only response.
	 */
	protected byte[] FTBS = new byte[0];
	/**
	 * The nonce extension's value, empty when the response has none.
	 */
	protected byte[] FNonce = new byte[0];
	/** The BasicOCSPResponse as it was read. */
	protected byte[] FBasicResponse = new byte[0];

	public TElOCSPResponse()
	{
		super();
		FProducedAt = SBUtils.dateTimeFromOADate(0.0);
	}

	@Override
	public void Destroy()
	{
		clear();
		FResponderName.Free();
		FCertificates.Free();
		super.Destroy();
	}

	void clear()
	{
		// The single responses are owned and freed here, while the certificates and responder name
		// are only emptied, since Destroy frees them after this call.
		for (TElOCSPSingleResponse r : FResponses)
			r.Free();
		FResponses.clear();
		FCertificates.clear();
		FResponderName.clear();
		FResponderKeyHash = new byte[0];
		FResponderByKey = false;
		FProducedAt = SBUtils.dateTimeFromOADate(0.0);
		FSignatureAlgorithm = new byte[0];
		FSignatureAlgorithmParams = new byte[0];
		FSignature = new byte[0];
		FTBS = new byte[0];
		FNonce = new byte[0];
		FBasicResponse = new byte[0];
		FResponseStatus = 0;
	}

	/** The OCSPResponseStatus: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
	public int getResponseStatus()
	{
		return FResponseStatus;
	}

	public Date getProducedAt()
	{
		return FProducedAt;
	}

	public TElRelativeDistinguishedName getResponderName()
	{
		return FResponderName;
	}

	public byte[] getResponderKeyHash()
	{
		return FResponderKeyHash;
	}

	public byte[] getNonce()
	{
		return FNonce;
	}

	public TElOCSPSingleResponse getResponse(int Index)
	{
		return FResponses.get(Index);
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	public byte[] getSignatureAlgorithm()
	{
		return FSignatureAlgorithm;
	}

	/**
	 * Reads an OCSPResponse, or a BasicOCSPResponse. Raises EElOCSPError when the data is not one.
	 */
	public void load(byte[] Buffer, int StartIndex, int Size)
	{
		clear();
		// A null buffer, a non-positive Size or a range past the end of Buffer is rejected before
		// any parsing.
		if ((Buffer == null) || (Size <= 0) || (StartIndex < 0) || (StartIndex + Size > Buffer.length))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP response");
		byte[] src = java.util.Arrays.copyOfRange(Buffer, StartIndex, StartIndex + Size);
		TElASN1ConstrainedTag root = SBPKCS7Utils.parse(src);
		if ((root == null) || (root.getCount() != 1) || !SBPKCS7Utils.isSeq(root.getField(0)))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP response");
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)root.getField(0);
		// An ENUMERATED first field (tag 10) marks the OCSPResponse wrapper, and any other first
		// field is taken as a BasicOCSPResponse itself.
		if ((seq.getCount() >= 1) && seq.getField(0).checkType((byte)10, false))
		{
			// OCSPResponse
			FResponseStatus = SBPKCS7Utils.readInteger(seq.getField(0));
			// A response carrying only its status has no data, and FBasicResponse stays empty.
			if (seq.getCount() == 1)
				return;
			// responseBytes is the [0] field, a SEQUENCE of the response type OID and an OCTET
			// STRING, and only the basic type is accepted.
			TElASN1ConstrainedTag bytes = SBPKCS7Utils.cons(SBPKCS7.findImplicit(seq, 0, 1));
			TElASN1ConstrainedTag rb = (bytes == null) || (bytes.getCount() != 1) ? null : SBPKCS7Utils.cons(bytes.getField(0));
			if (!SBPKCS7Utils.isSeq(rb) || (rb.getCount() != 2)
				|| !java.util.Arrays.equals(SBPKCS7Utils.content(rb.getField(0)), TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_BASIC_RESPONSE)))
				throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Unsupported OCSP response type");
			byte[] basic = SBPKCS7Utils.octets(rb.getField(1));
			loadBasic(basic);
		}
		else
			loadBasic(src);
	}

	void loadBasic(byte[] Basic)
	{
		TElASN1CustomTag t = Basic == null ? null : SBPKCS7Utils.parseSingle(Basic);
		TElASN1ConstrainedTag seq = SBPKCS7Utils.cons(t);
		// A BasicOCSPResponse is tbsResponseData, signatureAlgorithm, signature and an optional
		// [0] certificate list, so fewer than three fields is rejected.
		if (!SBPKCS7Utils.isSeq(t) || (seq.getCount() < 3))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid basic OCSP response");
		FBasicResponse = SBPKCS7Utils.raw(Basic, t);
		TElASN1ConstrainedTag tbs = SBPKCS7Utils.cons(seq.getField(0));
		if (!SBPKCS7Utils.isSeq(tbs))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP response data");
		FTBS = SBPKCS7Utils.raw(Basic, tbs);
		byte[][] alg = new byte[1][];
		byte[][] par = new byte[1][];
		if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(1), alg, par, false) != 0)
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP signature algorithm");
		FSignatureAlgorithm = alg[0];
		FSignatureAlgorithmParams = par[0];
		byte[] sig = SBPKCS7Utils.content(seq.getField(2));
		// The signature must be a BIT STRING holding at least its unused-bits octet, which is
		// dropped below.
		if ((sig == null) || (sig.length < 1) || !seq.getField(2).checkType((byte)3, false))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP signature");
		FSignature = java.util.Arrays.copyOfRange(sig, 1, sig.length);
		TElASN1ConstrainedTag certs = SBPKCS7Utils.cons(SBPKCS7.findImplicit(seq, 0, 3));
		if ((certs != null) && (certs.getCount() == 1))
			SBPKCS7.loadCertificates(Basic, certs.getField(0), FCertificates);
		// ResponseData
		int idx = 0;
		// A [0] first field is the optional version, so idx moves responderID, producedAt and
		// responses one place on.
		if ((tbs.getCount() > 0) && ((tbs.getField(0).getTagId() & 0xFF) == 0xA0))
			idx++;
		if (tbs.getCount() < idx + 3)
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP response data");
		TElASN1ConstrainedTag responder = SBPKCS7Utils.cons(tbs.getField(idx));
		if ((responder == null) || (responder.getCount() != 1))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP responder ID");
		// A [1] responder ID is byName, holding a Name, and any other tag is read as byKey, an
		// OCTET STRING with the key hash.
		if ((responder.getTagId() & 0x1F) == 1)
		{
			if (!FResponderName.loadFromTag(SBPKCS7Utils.cons(responder.getField(0))))
				throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP responder name");
			FResponderByKey = false;
		}
		else
		{
			FResponderKeyHash = SBPKCS7Utils.octets(responder.getField(0));
			FResponderByKey = true;
		}
		FProducedAt = SBPKCS7Utils.readTime(tbs.getField(idx + 1));
		TElASN1ConstrainedTag responses = SBPKCS7Utils.cons(tbs.getField(idx + 2));
		// producedAt must be a readable time and responses a SEQUENCE, and one single response
		// that fails to load rejects the whole response.
		if ((FProducedAt == null) || !SBPKCS7Utils.isSeq(responses))
			throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid OCSP response data");
		for (int i = 0; i < responses.getCount(); i++)
		{
			TElOCSPSingleResponse r = new TElOCSPSingleResponse();
			if (!r.load(responses.getField(i)))
				throw new EElOCSPError(SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE, "Invalid single OCSP response");
			FResponses.add(r);
		}
		// Extensions are the [1] field after the responses, and only the nonce is read. Its value
		// comes from the last field, so an optional critical flag before it is skipped.
		TElASN1ConstrainedTag ext = SBPKCS7Utils.cons(SBPKCS7.findImplicit(tbs, 1, idx + 3));
		TElASN1ConstrainedTag exts = (ext != null) && (ext.getCount() == 1) ? SBPKCS7Utils.cons(ext.getField(0)) : null;
		for (int i = 0; (exts != null) && (i < exts.getCount()); i++)
		{
			TElASN1ConstrainedTag e = SBPKCS7Utils.cons(exts.getField(i));
			if ((e != null) && (e.getCount() >= 2) && java.util.Arrays.equals(SBPKCS7Utils.content(e.getField(0)), TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE)))
			{
				byte[] v = SBPKCS7Utils.octets(e.getField(e.getCount() - 1));
				TElASN1CustomTag inner = v == null ? null : SBPKCS7Utils.parseSingle(v);
				// When the extension value holds a nested OCTET STRING, as createRequest writes
				// it, the nonce is that string's content. Otherwise the whole value is used.
				FNonce = (inner != null) && inner.checkType((byte)4, false) ? SBPKCS7Utils.content(inner) : (v == null ? new byte[0] : v);
			}
		}
	}

	/** The OCSPResponse encoding: the status and, for a response with data, the basic response. */
	byte[] encodeFull()
	{
		// With no basic response only the status is written, as a one-octet ENUMERATED, so a
		// status-only response round-trips.
		if (FBasicResponse.length == 0)
			return SBPKCS7Utils.seq(SBPKCS7Utils.tlv(10, new byte[]{(byte)FResponseStatus}));
		// The stored BasicOCSPResponse is wrapped unchanged, so its signature still verifies after
		// saving.
		return SBPKCS7Utils.seq(SBPKCS7Utils.tlv(10, new byte[]{(byte)FResponseStatus}),
			SBPKCS7Utils.tlv(0xA0, SBPKCS7Utils.seq(SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_BASIC_RESPONSE)),
				SBASN1.writeOctetString(FBasicResponse))));
	}

	/** Writes the OCSPResponse to Buffer at StartIndex when Size has room for it; Size gets its size. */
	public boolean save(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		return TElPublicKeyMaterial.writeOut(encodeFull(), Buffer, StartIndex, Size);
	}

	public boolean saveFull(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		return save(Buffer, StartIndex, Size);
	}

	/** Writes the BasicOCSPResponse alone. */
	public boolean saveBasic(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		// FBasicResponse is empty for a status-only response.
		return TElPublicKeyMaterial.writeOut(FBasicResponse, Buffer, StartIndex, Size);
	}

	public void assign(TElOCSPResponse Source)
	{
		if (Source == this)
			return;
		clear();
		FResponseStatus = Source.FResponseStatus;
		FResponderName.assign(Source.FResponderName);
		// These byte arrays are shared with Source, while each single response gets its own copy
		// through assign.
		FResponderKeyHash = Source.FResponderKeyHash;
		FResponderByKey = Source.FResponderByKey;
		FProducedAt = Source.FProducedAt;
		for (TElOCSPSingleResponse r : Source.FResponses)
		{
			TElOCSPSingleResponse c = new TElOCSPSingleResponse();
			c.assign(r);
			FResponses.add(c);
		}
		Source.FCertificates.exportTo(FCertificates);
		FSignatureAlgorithm = Source.FSignatureAlgorithm;
		FSignatureAlgorithmParams = Source.FSignatureAlgorithmParams;
		FSignature = Source.FSignature;
		FTBS = Source.FTBS;
		FNonce = Source.FNonce;
		FBasicResponse = Source.FBasicResponse;
	}

	/** True when both hold the same response. */
	public boolean equalsTo(TElOCSPResponse Other)
	{
		// Only the status and the raw basic response bytes are compared, so two status-only
		// responses with the same status are equal.
		return (Other != null) && (FResponseStatus == Other.FResponseStatus) && java.util.Arrays.equals(FBasicResponse, Other.FBasicResponse);
	}

	/** The index of the single response about Certificate (issued by Issuer), -1 when there is none. */
	public int findResponse(TElX509Certificate Certificate, TElX509Certificate Issuer)
	{
		// The first single response that matches wins.
		for (int i = 0; i < FResponses.size(); i++)
			if (FResponses.get(i).isFor(Certificate, Issuer))
				return i;
		return -1;
	}

	/** True when the responder ID names Certificate (by subject, or by the SHA-1 hash of its public key). */
	public boolean isSignerCertificate(TElX509Certificate Certificate)
	{
		if (Certificate == null)
			return false;
		// A byKey ID needs the hash of the certificate's public key blob to equal the stored hash,
		// and a byName ID needs the certificate's subject to equal the responder name.
		if (FResponderByKey)
		{
			byte[][] key = new byte[1][];
			Certificate.getPublicKeyBlob(key);
			return java.util.Arrays.equals(TElHashFunction.hash(TElHashFunction.class, 28929, key[0], 0, SBUtils.getArraySize(key[0])), FResponderKeyHash);
		}
		return SBRDN.compareRDN(Certificate.getSubjectRDN(), FResponderName);
	}

	/** The certificate of the response that the responder ID names; null when it is not included. */
	public TElX509Certificate getSignerCertificate()
	{
		// Only certificates carried in the response are searched.
		for (int i = 0; i < FCertificates.getCount(); i++)
			if (isSignerCertificate(FCertificates.getCertificate(i)))
				return FCertificates.getCertificate(i);
		return null;
	}

	/** Checks the signature of the response with the public key of Certificate. */
	public TSBCMSSignatureValidity validate(TElX509Certificate Certificate)
	{
		// Certificate is not matched against the responder ID here, since isSignerCertificate or
		// getSignerCertificate does that.
		if (Certificate == null)
			return TSBCMSSignatureValidity.csvSignerNotFound;
		// No ResponseData means there is nothing signed, as with a status-only or never-loaded
		// response.
		if (FTBS.length == 0)
			return TSBCMSSignatureValidity.csvGeneralFailure;
		return SBPKCS7Utils.verifySignature(Certificate, FSignatureAlgorithm, FSignatureAlgorithmParams, FTBS, FSignature)
			? TSBCMSSignatureValidity.csvValid : TSBCMSSignatureValidity.csvInvalid;
	}
}
